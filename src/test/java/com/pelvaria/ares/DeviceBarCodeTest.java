/*
 * Opens the sample drawing and shows that the BARCODE tap stops before the core. It then posts the
 * command directly to open the scanner twice: once typing a code and confirming, once cancelling.
 */
package com.pelvaria.ares;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceBarCodeTest
{
    /** A scan returns its result; a cancelled scan after it returns nothing, not the earlier code. */
    @Test
    public void scanReturnsItsResultAndACancelledScanNothing()
    {
        AppHost host = FromStart.toSampleDrawing();
        host.step("tap Run command").step("type cmd_search BARC").step("tap BARCODE");
        assertNull(CadCore.GetLastCall("OnCommand _BARCODE\\n"));   // free mode: refused before the core

        // PostBehindCheck opens the scanner, which the tap above did not.
        CadCore.PostBehindCheck("_BARCODE\n");
        host.settle();
        FromStart.expect(host, CFxBarCodeScanner.class);
        host.step("type barcode_text 4006381333931").step("tap barcode_ok");
        // The typed digits are passed unchanged to ScanBarCode.
        assertEquals("CFxJNIEntryPoint.ScanBarCode 4006381333931", CadCore.GetLastCall("CFxJNIEntryPoint.ScanBarCode"));

        CadCore.PostBehindCheck("_BARCODE\n");
        host.settle();
        host.step("tap barcode_cancel");
        FromStart.expect(host, CFxDocumentActivity.class);
        // The recorded call ends in a space, because the code passed on cancel is empty.
        assertEquals("CFxJNIEntryPoint.ScanBarCode ", CadCore.GetLastCall("CFxJNIEntryPoint.ScanBarCode"));
    }
}
