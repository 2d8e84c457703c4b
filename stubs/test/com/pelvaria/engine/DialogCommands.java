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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * <li>OK, Cancel: accepted/rejected end the dialog; OK reports "Layer NAME updated" (PrintMessage).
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
    }

    private static final Map<Long, CFxNativeDialog> s_Dialogs = new HashMap<Long, CFxNativeDialog>();
    private static final Map<String, View> s_Widgets = new HashMap<String, View>();
    /** What the core does when a push button or a menu action is clicked, by its address. */
    private static final Map<Long, Runnable> s_Clicks = new HashMap<Long, Runnable>();

    static void Register()
    {
        CadCore.AddCommand("DOCINIT", true, DialogCommands::SetupCommand);
    }

    /** A widget of the open dialogs, panels and menus by its name, e.g. "slider" (for tests). */
    public static synchronized View GetWidget(String name)
    {
        return s_Widgets.get(name);
    }

    static void Reset()
    {
        synchronized (DialogCommands.class)
        {
            s_Dialogs.clear();
            s_Widgets.clear();
            s_Clicks.clear();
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
        Call(label, "SetText", String.class, "Name");
        CFxJavaDialog.AddView(box, label, 0);

        CFxTextEdit name = New(CFxTextEdit.class, "textedit");
        name.SetText(layer);
        CFxJavaDialog.AddView(box, name, 0);

        CFxHorizontalGroupBox row = New(CFxHorizontalGroupBox.class, "row");
        CFxCheckBox frozen = New(CFxCheckBox.class, "checkbox");
        Call(frozen, "SetText", String.class, "Frozen");
        row.AddView(frozen, 1);
        CFxSwitchButton on = New(CFxSwitchButton.class, "switch");
        Call(on, "SetText", String.class, "On");
        Call(on, "SetChecked", boolean.class, CadCore.GetLayerState(CadCore.GetLayerIndex(layer)));
        row.AddView(on, 1);
        CFxJavaDialog.AddView(box, row, 0);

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
            Call(linetype, "AddItem", String.class, text);
        linetype.SetCurrentIndex(0);
        CFxJavaDialog.AddView(box, linetype, 0);

        // transparency in percent
        CFxSlider transparency = New(CFxSlider.class, "slider");
        Call(transparency, "SetMinimum", int.class, 10);
        Call(transparency, "SetMaximum", int.class, 90);
        Call(transparency, "SetValue", int.class, 30);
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
        Call(sheets, "AddItems", String[].class, (Object) names);
        CFxJavaDialog.AddView(box, sheets, 0);

        CFxStackedWidget pages = New(CFxStackedWidget.class, "stacked");
        for (String text : new String[] { "General", "Display" })
        {
            CFxVerticalGroupBox page = New(CFxVerticalGroupBox.class, "page " + text);
            CFxLabel caption = New(CFxLabel.class, "pagelabel " + text);
            Call(caption, "SetText", String.class, text + " options");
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
        Call(preview, "SetPixmap", new Class<?>[] { int.class, int.class, int[].class }, 16, 16, pixels);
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
        long address = (Long) Call(widget, "GetThis", new Class<?>[0]);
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
            Call(widget, "SetThis", long.class, address);
            CadCore.Record(cls.getSimpleName() + ".SetThis", name, address);
            if (widget instanceof View)
            {
                synchronized (DialogCommands.class)
                {
                    s_Widgets.put(name, (View) widget);
                }
            }
            return widget;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Object Call(Object target, String name, Class<?> type, Object arg)
    {
        return Call(target, name, new Class<?>[] { type }, arg);
    }

    /** Calls a method of the widget's class or one of its bases, whatever its access, as JNI does. */
    private static Object Call(Object target, String name, Class<?>[] types, Object... args)
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            Method m;
            try
            {
                m = c.getDeclaredMethod(name, types);
            }
            catch (NoSuchMethodException e)
            {
                continue;
            }
            try
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getCause();
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no method " + name + " in " + target.getClass());
    }

    /** accepted/rejected: the core ends the dialog's loop; OK applies the layer settings. */
    static void OnClosed(long address, boolean bAccepted)
    {
        CFxNativeDialog d = Dialog(address);
        if (d == null)
            return;
        d.m_Dialog.Stop();
        if (bAccepted && !d.m_bNotes)
            CadCore.PrintMessage("Layer " + CadCore.GetCurrentLayer() + " updated");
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
        int n = CadCore.GetCalls("CFxDockWidgetFrame.SetThis").size() + 1;
        String title = "Layers " + n;
        CFxDockWidgetFrame frame = New(CFxDockWidgetFrame.class, "dock " + title);
        CFxLabel content = New(CFxLabel.class, "docklabel " + title);
        Call(content, "SetText", String.class, CadCore.GetLayerCount() + " layers");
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
