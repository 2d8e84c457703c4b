// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the base of the
// device-specific converters (MeasurementConverterYeti). A subclass rewrites a MeasuredValue for
// area, volume and display in the unit that its unit code names; the base does the fractional
// inch display for the imperial codes.
package ch.leica.sdk.commands;

public abstract class MeasurementConverter
{
    private static final double MM_PER_INCH = 25.4;

    protected abstract MeasuredValue setAreaValue(MeasuredValue value);

    protected abstract MeasuredValue setValueAccordingToUnit(MeasuredValue value);

    protected abstract void setVolumeValue(MeasuredValue value);

    /**
     * A length in millimetres as fractional inches, rounded to the nearest step of the code:
     * codes 5 to 8 give feet and inches ("3' 3 3/8 in"), codes 10 to 13 inches only ("39 3/8 in"),
     * each group in steps of 1/32, 1/16, 1/8 and 1/4 inch. The fraction is reduced and left out
     * when it is zero, and zero whole inches are left out before a fraction ("1/2 in").
     */
    protected String getFractioned(double valueMm, int unit)
    {
        int denominator;
        switch (unit)
        {
            case 5:
            case 10:
                denominator = 32;
                break;
            case 6:
            case 11:
                denominator = 16;
                break;
            case 7:
            case 12:
                denominator = 8;
                break;
            default:
                denominator = 4;
                break;
        }

        long steps = Math.round(Math.abs(valueMm) / MM_PER_INCH * denominator);
        String sign = (valueMm < 0 && steps != 0) ? "-" : "";
        long inches = steps / denominator;
        long numerator = steps % denominator;

        boolean bFeet = unit >= 5 && unit <= 8;
        long wholeInches = bFeet ? inches % 12 : inches;
        String text = String.valueOf(wholeInches);
        if (numerator != 0)
        {
            long divisor = gcd(numerator, denominator);
            String fraction = (numerator / divisor) + "/" + (denominator / divisor);
            text = wholeInches == 0 ? fraction : text + " " + fraction;
        }

        if (bFeet)
            return sign + (inches / 12) + "' " + text + " in";
        return sign + text + " in";
    }

    private static long gcd(long a, long b)
    {
        while (b != 0)
        {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
