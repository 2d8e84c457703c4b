/*
 * Builds licence strings in the product's text format and feeds them to the licensing code,
 * showing that the format and device checks are separate from the signature check. A string for
 * this device parses but fails verification, while one for another host id does not parse at all.
 * setLicenseString accepts neither a wrong nor an undecodable signature. The app therefore stays
 * expired, with license type NONE, zero remaining days and nothing stored under the "license" key
 * in the package's ".LICENSE" preferences.
 */
package com.pelvaria.licensing;

import android.content.Context;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.model.LicensingInformationModel;
import com.pelvaria.licensing.utils.LicensingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A licence string for this product, version and device counts only with a valid signature. */
@RunWith(RobolectricTestRunner.class)
public class LicenceSignatureTest
{
    private static String licence(String hostId, String sig)
    {
        // The product field is "gde_" followed by the app's id_gde_touch resource value written in
        // octal.
        String gde = "gde_" + Integer.toOctalString(CFxApplication.GetApplication().getResources().getInteger(R.integer.id_gde_touch));
        return "LICENSE pelvaria " + gde + " 11.0 31-dec-2099 SUB=31-dec-2099 1 HOSTID=" + hostId
                + " android OPTIONS=FULL DISABLE=none SIG=\"" + sig + "\"";
    }

    @Test
    public void aBadSignatureIsRefusedAndTheAppStaysExpired()
    {
        CFxApplication app = CFxApplication.GetApplication();
        String hostId = app.hostUtils().getHostId();
        String forged = licence(hostId, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");

        LicensingInformationModel model = LicensingUtils.getInstance().analyse(forged);
        assertNotNull("well formed for this device", model);
        assertFalse(LicensingUtils.getInstance().verifySignature(model));
        // analyse returns null rather than a model when HOSTID does not match this device,
        // whatever the signature.
        assertNull("another device's licence", LicensingUtils.getInstance().analyse(licence("0123456789abcdef", "AAAA")));

        LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
        assertFalse(licensing.setLicenseString(forged));
        assertFalse(licensing.setLicenseString(licence(hostId, "not base 64!")));
        assertTrue(licensing.isExpired());
        assertEquals(LicensingAndroidUtils.LicenseType.NONE, licensing.getLicenseType());
        assertEquals(0, licensing.GetRemainingDays());
        assertFalse(app.getSharedPreferences(app.getPackageName() + ".LICENSE", Context.MODE_PRIVATE).contains("license"));
    }
}
