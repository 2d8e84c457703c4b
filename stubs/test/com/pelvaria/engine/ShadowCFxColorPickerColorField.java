package com.pelvaria.engine;

import com.pelvaria.ui.CFxColorPickerColorField;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native CAD core: GetTrueColor, the opaque RGB of an index color. 1..9 are the
 * basic colors, 10..249 a hue wheel in 24 steps of 15 degrees with five shades (even: full
 * saturation, odd: half), 250..255 a grey ramp, 0 (by block) black and 256 (by layer) white.
 */
@Implements(CFxColorPickerColorField.class)
public class ShadowCFxColorPickerColorField
{
    private static final int[] BASIC = { 0x000000, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF,
            0xFFFFFF, 0x808080, 0xC0C0C0 };
    private static final int[] GREYS = { 0x333333, 0x505050, 0x696969, 0x828282, 0xBEBEBE, 0xFFFFFF };
    private static final double[] VALUES = { 1.0, 0.8, 0.6, 0.5, 0.3 };

    @Implementation
    protected static int GetTrueColor(int iColorIndex)
    {
        int rgb;
        if (iColorIndex >= 0 && iColorIndex <= 9)
            rgb = BASIC[iColorIndex];
        else if (iColorIndex >= 250 && iColorIndex <= 255)
            rgb = GREYS[iColorIndex - 250];
        else if (iColorIndex >= 10 && iColorIndex <= 249)
        {
            double hue = (iColorIndex / 10 - 1) * 15.0;
            int shade = iColorIndex % 10;
            double saturation = shade % 2 == 0 ? 1.0 : 0.5;
            rgb = Hsv(hue, saturation, VALUES[shade / 2]);
        }
        else
            rgb = 0xFFFFFF;
        return 0xFF000000 | rgb;
    }

    private static int Hsv(double h, double s, double v)
    {
        double c = v * s;
        double x = c * (1 - Math.abs((h / 60.0) % 2 - 1));
        double m = v - c;
        double r, g, b;
        if (h < 60)       { r = c; g = x; b = 0; }
        else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; }
        else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; }
        else              { r = c; g = 0; b = x; }
        return ((int) Math.round((r + m) * 255) << 16) | ((int) Math.round((g + m) * 255) << 8) | (int) Math.round((b + m) * 255);
    }
}
