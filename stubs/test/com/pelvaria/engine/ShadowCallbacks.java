/*
 * Each nested class shadows one class whose natives call back into the core, and its
 * @Implementation methods journal the call through CadCore.Record under "Class.method", with every
 * argument in declaration order. CFxCommandBar.SetRelative is the one exception: it only
 * increments a shared static counter that tests read. CFxAction.onItemSelected and
 * CFxPushButton.onClicked also pass the address to DialogCommands.OnClicked. CFxJavaDialog's
 * setupUI, help queries, accepted and rejected also go to DialogCommands, and the help queries
 * return its answer. In each of these the entry is journalled before DialogCommands runs. The
 * widget shadows extend Robolectric's shadow of the matching Android view, so those views keep
 * Robolectric's usual handling.
 */
package com.pelvaria.engine;

import android.view.View;
import android.widget.TabHost;

import com.pelvaria.ares.CFxCloudReferenceResolveListener;
import com.pelvaria.ares.CFxCommandBar;
import com.pelvaria.ares.CFxGPS;
import com.pelvaria.ares.CFxHttpsRequest;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.SimpleCTimer;
import com.pelvaria.network.CFxNetworkReply;
import com.pelvaria.network.CFxWebSocket;
import com.pelvaria.smtouch.CSmJNIEntryPoint;
import com.pelvaria.ui.CFxAction;
import com.pelvaria.ui.CFxCheckBox;
import com.pelvaria.ui.CFxComboBox;
import com.pelvaria.ui.CFxDockWidgetFrame;
import com.pelvaria.ui.CFxGroupBox;
import com.pelvaria.ui.CFxListBox;
import com.pelvaria.ui.CFxPushButton;
import com.pelvaria.ui.CFxRadioButton;
import com.pelvaria.ui.CFxSegmentedControl;
import com.pelvaria.ui.CFxSlider;
import com.pelvaria.ui.CFxStackedWidget;
import com.pelvaria.ui.CFxSwitchButton;
import com.pelvaria.ui.CFxTextEdit;
import com.pelvaria.ui.CFxTextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native CAD core: the callbacks that Java objects send to their native peers
 * (a user's change of a dialog widget, a dialog accepted or rejected, a network reply finished or
 * failed, a web socket event, a GPS update, a measured distance, a cloud reference found or
 * downloaded, an HTTPS response). The core is not there to act on them, so each call is journalled
 * in CadCore as "Class.method arg ..." (e.g. "CFxCheckBox.onToggled 0x10 true") for tests to
 * assert. Callbacks no test asserts (paint and size notifications, focus, editing, timer ticks,
 * command bar coordinates, ...) have no @Implementation: an instrumented native does nothing. A class keeps its shadow
 * even when empty, since the shadow is what gets it instrumented (see robolectric.properties).
 */
public final class ShadowCallbacks
{
    private ShadowCallbacks()
    {
    }

    @Implements(CFxSwitchButton.class)
    public static class ShadowCFxSwitchButton extends org.robolectric.shadows.ShadowCompoundButton
    {
        @Implementation
        protected void onToggled(long iAddress, boolean bIsChecked)
        {
            CadCore.Record("CFxSwitchButton.onToggled", iAddress, bIsChecked);
        }
    }

    @Implements(CFxDockWidgetFrame.class)
    public static class ShadowCFxDockWidgetFrame extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void OnVisibilityChanged(long id, boolean isVisible)
        {
            CadCore.Record("CFxDockWidgetFrame.OnVisibilityChanged", id, isVisible);
        }
    }

    @Implements(CFxSlider.class)
    public static class ShadowCFxSlider extends org.robolectric.shadows.ShadowSeekBar
    {
        @Implementation
        protected void onValueChanged(long iAddress, int value)
        {
            CadCore.Record("CFxSlider.onValueChanged", iAddress, value);
        }
    }

    @Implements(CFxGroupBox.class)
    public static class ShadowCFxGroupBox extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void OnCollapsedStateChanged(long iAddress, boolean newValue)
        {
            CadCore.Record("CFxGroupBox.OnCollapsedStateChanged", iAddress, newValue);
        }
    }

    @Implements(CFxAction.class)
    public static class ShadowCFxAction
    {
        @Implementation
        protected void onItemSelected(long pThis, boolean bChecked)
        {
            CadCore.Record("CFxAction.onItemSelected", pThis, bChecked);
            DialogCommands.OnClicked(pThis);
        }
    }

    @Implements(CFxStackedWidget.class)
    public static class ShadowCFxStackedWidget extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void onTabChanged(long iAddress, int nTab)
        {
            CadCore.Record("CFxStackedWidget.onTabChanged", iAddress, nTab);
        }
    }

    /**
     * Robolectric's own TabHost shadow keeps the tabs in a list of its own and makes no tab views,
     * so a CFxStackedWidget would show no tab to tap; with these the framework's TabHost and TabSpec run.
     */
    @Implements(TabHost.class)
    public static class ShadowFrameworkTabHost extends org.robolectric.shadows.ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class ShadowFrameworkTabSpec
    {
    }

    @Implements(CFxTextEdit.class)
    public static class ShadowCFxTextEdit extends org.robolectric.shadows.ShadowTextView
    {
        @Implementation
        protected void textChanged(long iThis, String text)
        {
            CadCore.Record("CFxTextEdit.textChanged", iThis, text);
        }
    }

    @Implements(CFxTextView.class)
    public static class ShadowCFxTextView extends org.robolectric.shadows.ShadowTextView
    {
        @Implementation
        protected void textChanged(long a_iAddress, String newValue)
        {
            CadCore.Record("CFxTextView.textChanged", a_iAddress, newValue);
        }
    }

    @Implements(CFxComboBox.class)
    public static class ShadowCFxComboBox extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void onCurrentIndexChanged(long iAddress, int m_iCurrentIndex, String sItemText2)
        {
            CadCore.Record("CFxComboBox.onCurrentIndexChanged", iAddress, m_iCurrentIndex, sItemText2);
        }
    }

    @Implements(CFxCheckBox.class)
    public static class ShadowCFxCheckBox extends org.robolectric.shadows.ShadowCompoundButton
    {
        @Implementation
        protected void onToggled(long pThis, boolean bChecked)
        {
            CadCore.Record("CFxCheckBox.onToggled", pThis, bChecked);
        }
    }

    @Implements(CFxRadioButton.class)
    public static class ShadowCFxRadioButton extends org.robolectric.shadows.ShadowCompoundButton
    {
        @Implementation
        protected void onClicked(long iObject)
        {
            CadCore.Record("CFxRadioButton.onClicked", iObject);
        }
    }

    @Implements(CFxPushButton.class)
    public static class ShadowCFxPushButton extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void onClicked(long iAddress)
        {
            CadCore.Record("CFxPushButton.onClicked", iAddress);
            DialogCommands.OnClicked(iAddress);
        }
    }

    @Implements(CFxSegmentedControl.class)
    public static class ShadowCFxSegmentedControl extends org.robolectric.shadows.ShadowLinearLayout
    {
        @Implementation
        protected void onCurrentIndexChanged(long iAddress, int index)
        {
            CadCore.Record("CFxSegmentedControl.onCurrentIndexChanged", iAddress, index);
        }
    }

    @Implements(CFxListBox.class)
    public static class ShadowCFxListBox extends org.robolectric.shadows.ShadowListView
    {
        @Implementation
        protected void onSelectionChanged(long lAddress, int Index, boolean bState)
        {
            CadCore.Record("CFxListBox.onSelectionChanged", lAddress, Index, bState);
        }
    }

    @Implements(CFxJavaDialog.class)
    public static class ShadowCFxJavaDialog
    {
        @Implementation
        protected void setupUI(long dlg, View view)
        {
            CadCore.Record("CFxJavaDialog.setupUI", dlg, view);
            DialogCommands.SetupUI(dlg, view);
        }

        @Implementation
        protected int getHelpId(long dlg)
        {
            CadCore.Record("CFxJavaDialog.getHelpId", dlg);
            return DialogCommands.GetHelpId(dlg);
        }

        @Implementation
        protected String getHelpURL(long dlg)
        {
            CadCore.Record("CFxJavaDialog.getHelpURL", dlg);
            return DialogCommands.GetHelpURL(dlg);
        }

        @Implementation
        protected void accepted(long dlg)
        {
            CadCore.Record("CFxJavaDialog.accepted", dlg);
            DialogCommands.OnClosed(dlg, true);
        }

        @Implementation
        protected void rejected(long dlg)
        {
            CadCore.Record("CFxJavaDialog.rejected", dlg);
            DialogCommands.OnClosed(dlg, false);
        }

        @Implementation
        protected void showEvent(long dlg)
        {
            CadCore.Record("CFxJavaDialog.showEvent", dlg);
        }
    }

    @Implements(CFxCommandBar.class)
    public static class ShadowCFxCommandBar
    {
        /** How often the bar set relative input (counted, not journalled: a toggle that flips by itself would fill the journal). */
        public static final AtomicInteger s_SetRelativeCalls = new AtomicInteger();

        @Implementation
        protected void SetRelative(int i)
        {
            s_SetRelativeCalls.incrementAndGet();
        }
    }

    @Implements(CFxHttpsRequest.class)
    public static class ShadowCFxHttpsRequest
    {
        @Implementation
        protected void response(String jsonData)
        {
            CadCore.Record("CFxHttpsRequest.response", jsonData);
        }
    }

    @Implements(CFxCloudReferenceResolveListener.class)
    public static class ShadowCFxCloudReferenceResolveListener
    {
        @Implementation
        protected void onSearchDone(long iReferenceAddress, boolean bFound)
        {
            CadCore.Record("CFxCloudReferenceResolveListener.onSearchDone", iReferenceAddress, bFound);
        }

        @Implementation
        protected void onDownloadDone(long iReferenceAddress, boolean bDownloaded)
        {
            CadCore.Record("CFxCloudReferenceResolveListener.onDownloadDone", iReferenceAddress, bDownloaded);
        }
    }

    @Implements(CFxNetworkReply.class)
    public static class ShadowCFxNetworkReply
    {
        @Implementation
        protected void OnFinished(long iAddress, int iStatusCode, String[] headerNames, String[] headerValues, byte[] data)
        {
            CadCore.Record("CFxNetworkReply.OnFinished", iAddress, iStatusCode, headerNames, headerValues, data);
        }

        @Implementation
        protected void OnError(long iAddress, int iErrorCode, String sErrorMessage, String[] headerNames, String[] headerValues, byte[] data)
        {
            CadCore.Record("CFxNetworkReply.OnError", iAddress, iErrorCode, sErrorMessage, headerNames, headerValues, data);
        }
    }

    @Implements(CFxWebSocket.class)
    public static class ShadowCFxWebSocket
    {
        @Implementation
        protected void OnTextMessageReceived(long addr, String text)
        {
            CadCore.Record("CFxWebSocket.OnTextMessageReceived", addr, text);
        }

        @Implementation
        protected void OnConnected(long addr)
        {
            CadCore.Record("CFxWebSocket.OnConnected", addr);
        }

        @Implementation
        protected void OnDisconnected(long addr)
        {
            CadCore.Record("CFxWebSocket.OnDisconnected", addr);
        }

        @Implementation
        protected void OnError(long addr, int errorCode)
        {
            CadCore.Record("CFxWebSocket.OnError", addr, errorCode);
        }
    }

    @Implements(CFxGPS.NativeUpdateListender.class)
    public static class ShadowCFxGPSNativeUpdateListender
    {
        @Implementation
        protected static void nativeOnUpdate(double[] data)
        {
            CadCore.Record("CFxGPS.nativeOnUpdate", data);
        }
    }

    @Implements(SimpleCTimer.class)
    public static class ShadowSimpleCTimer
    {
    }

    @Implements(CSmJNIEntryPoint.class)
    public static class ShadowCSmJNIEntryPoint
    {
        @Implementation
        protected static void OnDistanceReceived(double distance)
        {
            CadCore.Record("CSmJNIEntryPoint.OnDistanceReceived", distance);
        }
    }
}
