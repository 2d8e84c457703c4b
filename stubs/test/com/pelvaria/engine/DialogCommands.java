package com.pelvaria.engine;

import android.view.View;

import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageBox;
import com.pelvaria.ares.CFxProgressor;
import com.pelvaria.ui.CFxAction;
import com.pelvaria.ui.CFxCheckBox;
import com.pelvaria.ui.CFxColorPickerColorField;
import com.pelvaria.ui.CFxComboBox;
import com.pelvaria.ui.CFxDockWidgetFrame;
import com.pelvaria.ui.CFxGroupBox;
import com.pelvaria.ui.CFxHorizontalGroupBox;
import com.pelvaria.ui.CFxImageView;
import com.pelvaria.ui.CFxLabel;
import com.pelvaria.ui.CFxListBox;
import com.pelvaria.ui.CFxMenu;
import com.pelvaria.ui.CFxPushButton;
import com.pelvaria.ui.CFxRadioButton;
import com.pelvaria.ui.CFxRadioGroup;
import com.pelvaria.ui.CFxScrollView;
import com.pelvaria.ui.CFxSegmentedControl;
import com.pelvaria.ui.CFxSlider;
import com.pelvaria.ui.CFxSpinner;
import com.pelvaria.ui.CFxStackedWidget;
import com.pelvaria.ui.CFxSwitchButton;
import com.pelvaria.ui.CFxTextEdit;
import com.pelvaria.ui.CFxTextView;
import com.pelvaria.ui.CFxVerticalGroupBox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the native CAD core: the dialogs and widgets that the core builds, as
 * the core would. The core's DOCINIT command (the drawing setup; it is on the simple-mode
 * whitelist, so it runs while the licence has expired) opens its native dialog (CFxJavaDialog.CreateDialog, Exec) on the
 * message-loop thread and waits with it; setupUI builds the widgets into the dialog's view, each
 * made by its constructor and SetThis. The core answers what the user does there:
 * <ul>
 * <li>OK, Cancel: accepted/rejected end the dialog; OK applies the On switch and the Frozen check box
 *     to the layer (as _-LAYER ON/OFF, FREEZE/THAW do) and reports "Layer NAME updated" (PrintMessage).
 *     Help: getHelpId gives IDH_SETTINGS (1002); the notes dialog has no help id (-1) and a help URL;</li>
 * <li>"Color": CFxColorPickerColorField.Exec, the chosen index;</li>
 * <li>"Delete": doChoiceMessageBox (Delete/Keep); deleting layer "0" is refused with doMessageBox;</li>
 * <li>"More": a popup menu (CFxMenu of CFxActions): "Copy name" (CopyToClipboard), "Show in panel"
 *     (a dock panel in the left area), "Regenerate" (CFxProgressor to 100), "Notes" (a second
 *     native dialog over the first), "About" (CFxJNIEntryPoint.ShowAbout).</li>
 * </ul>
 * Every callback and result goes to the journal ("SETUP color ...", "SETUP delete ...").
 */
final class DialogCommands
{
    private DialogCommands()
    {
    }

    public static final int IDH_SETTINGS = 1002;
    public static final String NOTES_HELP_URL = "https://localhost/help/layers.htm";

    /** A native dialog: its Java peer and what the core answers for it. */
    private static final class CFxNativeDialog
    {
        CFxJavaDialog m_Dialog;
        int m_iHelpId = -1;
        String m_sHelpUrl = "";
        boolean m_bNotes;
        /** The layer the setup dialog shows, and its widgets that OK applies. */
        String m_sLayer;
        CFxSwitchButton m_On;
        CFxCheckBox m_Frozen;
    }

    private static final Map<Long, CFxNativeDialog> s_Dialogs = new HashMap<Long, CFxNativeDialog>();
    /** What the core does when a push button or a menu action is clicked, by its address. */
    private static final Map<Long, Runnable> s_Clicks = new HashMap<Long, Runnable>();
    /** The dock panels shown with "Show in panel", for their titles. */
    private static int s_iPanels = 0;

    static void Register()
    {
        CadCore.AddCommand("DOCINIT", true, DialogCommands::SetupCommand);
    }

    static void Reset()
    {
        synchronized (DialogCommands.class)
        {
            s_Dialogs.clear();
            s_Clicks.clear();
            s_iPanels = 0;
        }
    }

    // ---- the native dialogs ----

    private static void SetupCommand(CadCore.CFxCommand cmd)
    {
        if (!CadCore.IsDrawingOpen())
            return;
        ExecDialog("Drawing setup", IDH_SETTINGS, "", false);
    }

    /** Creates a native dialog and runs it until the user closes it (Exec blocks this thread). */
    private static void ExecDialog(String title, int helpId, String helpUrl, boolean bNotes)
    {
        CFxNativeDialog d = new CFxNativeDialog();
        d.m_iHelpId = helpId;
        d.m_sHelpUrl = helpUrl;
        d.m_bNotes = bNotes;
        long address = CadCore.NewAddress();
        synchronized (DialogCommands.class)
        {
            s_Dialogs.put(address, d);
        }
        CadCore.Record("CFxJavaDialog.CreateDialog", address, title);
        d.m_Dialog = (CFxJavaDialog) CFxJavaDialog.CreateDialog(address, title);
        d.m_Dialog.SetWindowTitle(title);
        d.m_Dialog.Exec(false);
        synchronized (DialogCommands.class)
        {
            s_Dialogs.remove(address);
        }
    }

    private static synchronized CFxNativeDialog Dialog(long address)
    {
        return s_Dialogs.get(address);
    }

    /** setupUI: the core builds the dialog's widgets into its root box. */
    static void SetupUI(long address, View root)
    {
        CFxNativeDialog d = Dialog(address);
        CFxVerticalGroupBox box = (CFxVerticalGroupBox) root;
        if (d != null && d.m_bNotes)
        {
            CFxTextView notes = New(CFxTextView.class, "notes");
            notes.SetText("No notes");
            CFxJavaDialog.AddView(box, notes, 0);
            return;
        }
        String layer = CadCore.GetCurrentLayer();

        CFxLabel label = New(CFxLabel.class, "label");
        CadCore.CallMethod(label, "SetText", new Class<?>[] { String.class }, "Name");
        CFxJavaDialog.AddView(box, label, 0);

        CFxTextEdit name = New(CFxTextEdit.class, "textedit");
        name.SetText(layer);
        CFxJavaDialog.AddView(box, name, 0);

        CFxHorizontalGroupBox row = New(CFxHorizontalGroupBox.class, "row");
        CFxCheckBox frozen = New(CFxCheckBox.class, "checkbox");
        CadCore.CallMethod(frozen, "SetText", new Class<?>[] { String.class }, "Frozen");
        CadCore.CallMethod(frozen, "SetChecked", new Class<?>[] { boolean.class }, CadCore.GetLayerFrozen(CadCore.GetLayerIndex(layer)));
        row.AddView(frozen, 1);
        CFxSwitchButton on = New(CFxSwitchButton.class, "switch");
        CadCore.CallMethod(on, "SetText", new Class<?>[] { String.class }, "On");
        CadCore.CallMethod(on, "SetChecked", new Class<?>[] { boolean.class }, CadCore.GetLayerState(CadCore.GetLayerIndex(layer)));
        row.AddView(on, 1);
        CFxJavaDialog.AddView(box, row, 0);
        if (d != null)
        {
            d.m_sLayer = layer;
            d.m_On = on;
            d.m_Frozen = frozen;
        }

        CFxRadioGroup plot = New(CFxRadioGroup.class, "radiogroup");
        for (String text : new String[] { "Plot", "No plot" })
        {
            CFxRadioButton radio = New(CFxRadioButton.class, "radio " + text);
            radio.SetText(text);
            plot.AddRadioButton(radio);
        }
        CFxJavaDialog.AddView(box, plot, 0);

        CFxComboBox linetype = New(CFxComboBox.class, "combobox");
        for (String text : new String[] { "Continuous", "Dashed", "Hidden" })
            CadCore.CallMethod(linetype, "AddItem", new Class<?>[] { String.class }, text);
        linetype.SetCurrentIndex(0);
        CFxJavaDialog.AddView(box, linetype, 0);

        // transparency in percent
        CFxSlider transparency = New(CFxSlider.class, "slider");
        CadCore.CallMethod(transparency, "SetMinimum", new Class<?>[] { int.class }, 10);
        CadCore.CallMethod(transparency, "SetMaximum", new Class<?>[] { int.class }, 90);
        CadCore.CallMethod(transparency, "SetValue", new Class<?>[] { int.class }, 30);
        CFxJavaDialog.AddView(box, transparency, 0);

        CFxListBox layers = New(CFxListBox.class, "listbox");
        for (int i = 0; i < CadCore.GetLayerCount(); i++)
        {
            layers.AddItem(CadCore.GetLayerName(i));
            layers.SetItemSelected(i, CadCore.GetLayerState(i));
        }
        layers.SetPreferableSize(200, 150);
        CFxJavaDialog.AddView(box, layers, 0);

        CFxSegmentedControl sheets = New(CFxSegmentedControl.class, "segmented");
        String[] names = new String[CadCore.GetSheetCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = CadCore.GetSheetName(i);
        CadCore.CallMethod(sheets, "AddItems", new Class<?>[] { String[].class }, (Object) names);
        CFxJavaDialog.AddView(box, sheets, 0);

        CFxStackedWidget pages = New(CFxStackedWidget.class, "stacked");
        for (String text : new String[] { "General", "Display" })
        {
            CFxVerticalGroupBox page = New(CFxVerticalGroupBox.class, "page " + text);
            CFxLabel caption = New(CFxLabel.class, "pagelabel " + text);
            CadCore.CallMethod(caption, "SetText", new Class<?>[] { String.class }, text + " options");
            page.AddView(caption, 0);
            pages.AddTab(page, text);
        }
        CFxJavaDialog.AddView(box, pages, 0);

        CFxGroupBox group = New(CFxGroupBox.class, "groupbox");
        group.SetTitle("Description");
        CFxTextView description = New(CFxTextView.class, "textview");
        description.SetText("Layer " + layer);
        group.AddView(description, 0);
        CFxJavaDialog.AddView(box, group, 0);

        CFxScrollView scroll = New(CFxScrollView.class, "scrollview");
        CFxImageView preview = New(CFxImageView.class, "imageview");
        int[] pixels = new int[16 * 16];
        Arrays.fill(pixels, 0xFF3366CC);
        CadCore.CallMethod(preview, "SetPixmap", new Class<?>[] { int.class, int.class, int[].class }, 16, 16, pixels);
        scroll.AddView(preview, 0);
        CFxSpinner busy = New(CFxSpinner.class, "spinner");
        scroll.AddView(busy, 0);
        scroll.SetPreferableSize(200, 60);
        CFxJavaDialog.AddView(box, scroll, 0);

        CFxHorizontalGroupBox buttons = New(CFxHorizontalGroupBox.class, "buttons");
        final CFxPushButton more = Button(buttons, "More", null);
        Button(buttons, "Color", DialogCommands::PickColor);
        Button(buttons, "Delete", () -> DeleteLayer(name.GetText()));
        OnClick(more, () -> Menu(more));
        CFxJavaDialog.AddView(box, buttons, 0);
    }

    private static CFxPushButton Button(CFxHorizontalGroupBox row, String text, Runnable onClick)
    {
        CFxPushButton button = New(CFxPushButton.class, "button " + text);
        button.SetText(text);
        row.AddView(button, 1);
        if (onClick != null)
            OnClick(button, onClick);
        return button;
    }

    private static void OnClick(Object widget, Runnable onClick)
    {
        long address = (Long) CadCore.CallMethod(widget, "GetThis", new Class<?>[0]);
        synchronized (DialogCommands.class)
        {
            s_Clicks.put(address, onClick);
        }
    }

    /** onClicked of a push button, onItemSelected of a menu action: the core's answer. */
    static void OnClicked(long address)
    {
        Runnable r;
        synchronized (DialogCommands.class)
        {
            r = s_Clicks.get(address);
        }
        if (r != null)
            r.run();
    }

    /** A widget made as the core makes it: its constructor, then SetThis with a fresh address. */
    private static <T> T New(Class<T> cls, String name)
    {
        try
        {
            T widget = cls.getConstructor().newInstance();
            long address = CadCore.NewAddress();
            CadCore.CallMethod(widget, "SetThis", new Class<?>[] { long.class }, address);
            CadCore.Record(cls.getSimpleName() + ".SetThis", name, address);
            return widget;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** accepted/rejected: the core ends the dialog's loop; OK applies the layer settings. */
    static void OnClosed(long address, boolean bAccepted)
    {
        CFxNativeDialog d = Dialog(address);
        if (d == null)
            return;
        d.m_Dialog.Stop();
        if (!bAccepted || d.m_bNotes || d.m_sLayer == null)
            return;
        int index = CadCore.GetLayerIndex(d.m_sLayer);
        boolean bOn = d.m_On.IsChecked();
        if (bOn != CadCore.GetLayerState(index))
            CadCore.LayerOption(bOn ? "ON" : "OFF", d.m_sLayer);
        boolean bFrozen = d.m_Frozen.IsChecked();
        if (bFrozen != CadCore.GetLayerFrozen(index))
            CadCore.LayerOption(bFrozen ? "FREEZE" : "THAW", d.m_sLayer);
        CadCore.PrintMessage("Layer " + d.m_sLayer + " updated");
    }

    static int GetHelpId(long address)
    {
        CFxNativeDialog d = Dialog(address);
        return d == null ? -1 : d.m_iHelpId;
    }

    static String GetHelpURL(long address)
    {
        CFxNativeDialog d = Dialog(address);
        return d == null ? "" : d.m_sHelpUrl;
    }

    // ---- what the dialog's buttons do ----

    private static void PickColor()
    {
        CFxColorPickerColorField field = new CFxColorPickerColorField();
        field.SetThis(CadCore.NewAddress());
        CadCore.Record("CFxColorPickerColorField.Exec", 0);
        boolean selected = field.Exec(0);
        CadCore.Record("SETUP color", selected, field.GetSelectedColor());
    }

    private static void DeleteLayer(String layer)
    {
        CadCore.Record("CFxJNIEntryPoint.doChoiceMessageBox", layer);
        int answer = CFxJNIEntryPoint.doChoiceMessageBox(CFxJNIEntryPoint.GetAppName(), "Delete layer " + layer + "?",
                CFxMessageBox.MBButtonYesNo | CFxMessageBox.MBIconQuestion, "Delete", "Keep", null);
        CadCore.Record("SETUP delete", layer, answer);
        if (answer == CFxMessageBox.IDYES && layer.equals("0"))
        {
            int ok = CadCore.MessageBox("Layer 0 cannot be deleted.", CFxMessageBox.MBIconExclamation);
            CadCore.Record("SETUP refused", ok);
        }
    }

    private static void Menu(CFxPushButton anchor)
    {
        CFxMenu menu = new CFxMenu();
        menu.SetThis(CadCore.NewAddress());
        Action(menu, "Copy name", () -> CFxJNIEntryPoint.CopyToClipboard(CadCore.GetCurrentLayer()));
        Action(menu, "Show in panel", DialogCommands::DockPanel);
        Action(menu, "Regenerate", DialogCommands::Regenerate);
        menu.AddSeparator();
        Action(menu, "Notes", () -> ExecDialog("Notes", -1, NOTES_HELP_URL, true));
        Action(menu, "About", CFxJNIEntryPoint::ShowAbout);
        CadCore.Record("CFxMenu.Popup");
        menu.Popup(anchor);
    }

    private static void Action(CFxMenu menu, String text, Runnable onSelected)
    {
        CFxAction action = new CFxAction();
        long address = CadCore.NewAddress();
        action.SetThis(address);
        action.SetText(text);
        CadCore.Record("CFxAction.SetThis", text, address);
        synchronized (DialogCommands.class)
        {
            s_Clicks.put(address, onSelected);
        }
        menu.AddAction(action);
    }

    /** The layer list in a dock panel of the left area; each call adds a tab. */
    private static void DockPanel()
    {
        int n;
        synchronized (DialogCommands.class)
        {
            n = ++s_iPanels;
        }
        String title = "Layers " + n;
        CFxDockWidgetFrame frame = New(CFxDockWidgetFrame.class, "dock " + title);
        CFxLabel content = New(CFxLabel.class, "docklabel " + title);
        CadCore.CallMethod(content, "SetText", new Class<?>[] { String.class }, CadCore.GetLayerCount() + " layers");
        frame.SetContainer(content);
        frame.SetArea(CFxDockWidgetFrame.LEFT);
        frame.SetTitle(title);
        CFxJavaDialog.SetVisible(frame, true);
    }

    private static void Regenerate()
    {
        CFxProgressor.StartProgressor("Regenerating");
        for (int i = 0; i <= 100; i += 25)
        {
            CadCore.Record("CFxProgressor.MeterProgress", i);
            CFxProgressor.MeterProgress(i);
        }
        CFxProgressor.StopProgressor();
        CadCore.PrintMessage("Regenerated");
    }
}
