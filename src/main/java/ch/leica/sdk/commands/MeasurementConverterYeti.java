/*
 * Rescales and formats MeasuredValue readings by their integer unit code, overriding three hooks
 * of MeasurementConverter. setAreaValue and setVolumeValue rewrite the unit code and original
 * value in place, folding a group of codes into code 4 and scaling by the ft factor.
 * setValueAccordingToUnit scales the converted value for the chosen code and stores a display
 * string, the same number without its suffix, and a unit label on the same object. The two
 * returning methods hand back the object they were given.
 */
package ch.leica.sdk.commands;

import java.util.Locale;

public class MeasurementConverterYeti extends MeasurementConverter {

    /**
     * Codes 4 to 13 and 20 to 22 all become code 4, with the original value multiplied once by the
     * ft factor; for example, code 9 with 2.0 becomes code 4 with about 6.5617. Codes 14, 17 and
     * 18 keep their code but are rescaled, and any other code is returned unchanged.
     */
    @Override
    protected MeasuredValue setAreaValue(MeasuredValue value) {

        if ((value.getUnit() == 9) || (value.getUnit() == 13) ||
                (value.getUnit() == 12) || (value.getUnit() == 11) ||
                (value.getUnit() == 10) || (value.getUnit() == 4) ||
                (value.getUnit() == 8) || (value.getUnit() == 7) ||
                (value.getUnit() == 6) || (value.getUnit() == 5) ||
                (value.getUnit() == 20) || (value.getUnit() == 21) || (value.getUnit() == 22)) {
            value.setUnit(4);
            value.setOriginalValue(value.getOriginalValue() * 3.28083989501312);
        } else if (value.getUnit() == 3) {
            // Code 3 is only relabelled to 0; its original value is not scaled.
            value.setUnit(0);
            return value;
        } else if (value.getUnit() == 14) {
            // Code 14 uses the ft factor divided by 3, matching the "yd" formatting of that code
            // below.
            value.setOriginalValue((value.getOriginalValue() * 3.28083989501312) / 3.0d);
        } else if ((value.getUnit() == 17) || (value.getUnit() == 18)) {
            value.setOriginalValue(value.getOriginalValue() * 3.28083989501312);
        }
        return value;
    }

    /**
     * Each case picks a scale factor and a decimal count. Scaled cases overwrite convertedValue,
     * so a second call on the same object scales it again. For example, code 4 with 1.5 becomes
     * 4.9213, shown as "4.92 ft" with "4.92" as the unsuffixed text.
     */
    @Override
    protected MeasuredValue setValueAccordingToUnit(MeasuredValue value) {
        String unit = "";
        String unitValue = "";
        switch (value.getUnit()) {
            // Codes -1 and 0 share three-decimal metre output without scaling.
            case -1:
            case 0:
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.3f m", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.3f", value.getConvertedValue());
                unit = "m";
                break;
            case 1:
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.4f m", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.4f", value.getConvertedValue());
                unit = "m";
                break;
            case 2:
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.2f m", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.2f", value.getConvertedValue());
                unit = "m";
                break;
            case 3:
                // The value is multiplied by 1000 and shown with one decimal; for example, 0.1234
                // becomes "123.4 mm".
                value.setConvertedValue(value.getConvertedValue() * 1000.0);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.1f mm", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.1f", value.getConvertedValue());
                unit = "mm";
                break;
            case 4:
                value.setConvertedValue(value.getConvertedValue() * 3.28083989501312);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.2f ft", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.2f", value.getConvertedValue());
                unit = "ft";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // The value is scaled by 1000 before being passed to getFractioned along with the
                // unit code. The unsuffixed text is derived by stripping " in" from that string
                // rather than by formatting again.
                value.setConvertedValue(value.getConvertedValue() * 1000.0);
                value.setConvertedValueStr(getFractioned(value.getConvertedValue(), value.getUnit()));
                unitValue = value.getConvertedValueStr().replace(" in", "");
                unit = "ft";
                break;
            case 9:
                // The inch factor is applied with three decimals; for example, 0.5 becomes "19.685
                // in". Codes 20 to 22 use the same factor with 2, 1 and 0 decimals.
                value.setConvertedValue(value.getConvertedValue() * 39.370079040527344);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.3f in", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.3f", value.getConvertedValue());
                unit = "in";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                // the converted value itself stays unscaled here
                value.setConvertedValueStr(getFractioned(value.getConvertedValue() * 1000.0, value.getUnit()));
                unitValue = value.getConvertedValueStr().replace(" in", "");
                unit = "in";
                break;
            case 14:
                // For example, 3.0 becomes 3.0 × 3.2808 / 3 ≈ 3.281, shown as "3.281 yd".
                value.setConvertedValue(value.getConvertedValue() * 3.28083989501312 / 3.0);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.3f yd", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.3f", value.getConvertedValue());
                unit = "yd";
                break;
            case 15:
                // Codes 15, 16 and 19 only change precision and suffix; the value itself is left
                // untouched.
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.1f m", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.1f", value.getConvertedValue());
                unit = "m";
                break;
            case 16:
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.0f m", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.0f", value.getConvertedValue());
                unit = "m";
                break;
            case 17:
                // Codes 17 and 18 share the ft factor and differ only in decimals: one for 17,
                // none for 18.
                value.setConvertedValue(value.getConvertedValue() * 3.28083989501312);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.1f ft", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.1f", value.getConvertedValue());
                unit = "ft";
                break;
            case 18:
                value.setConvertedValue(value.getConvertedValue() * 3.28083989501312);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.0f ft", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.0f", value.getConvertedValue());
                unit = "ft";
                break;
            case 19:
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.0f mm", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.0f", value.getConvertedValue());
                unit = "mm";
                break;
            case 20:
                value.setConvertedValue(value.getConvertedValue() * 39.370079040527344);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.2f in", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.2f", value.getConvertedValue());
                unit = "in";
                break;
            case 21:
                value.setConvertedValue(value.getConvertedValue() * 39.370079040527344);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.1f in", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.1f", value.getConvertedValue());
                unit = "in";
                break;
            case 22:
                value.setConvertedValue(value.getConvertedValue() * 39.370079040527344);
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.0f in", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.0f", value.getConvertedValue());
                unit = "in";
                break;
            default:
                // Any code not listed keeps its value and is labelled "unknown" with three
                // decimals.
                value.setConvertedValueStr(String.format(Locale.ENGLISH, "%.3f unknown", value.getConvertedValue()));
                unitValue = String.format(Locale.ENGLISH, "%.3f", value.getConvertedValue());
                unit = "unknown";
                break;
        }
        // Every branch, including the default, fills unitValue and unit, so both fields are always
        // set after the switch.
        value.setConvertedValueStrNoUnit(unitValue);
        value.setUnitStr(unit);
        return value;
    }

    /**
     * Uses the same code groups as setAreaValue but multiplies by the ft factor twice and returns
     * nothing, working only in place. For example, code 5 with 1.0 becomes code 4 with about
     * 10.7639.
     */
    @Override
    protected void setVolumeValue(MeasuredValue value) {

        if ((value.getUnit() == 9) || (value.getUnit() == 13) ||
                (value.getUnit() == 12) || (value.getUnit() == 11) ||
                (value.getUnit() == 10) || (value.getUnit() == 4) ||
                (value.getUnit() == 8) || (value.getUnit() == 7) ||
                (value.getUnit() == 6) || (value.getUnit() == 5) ||
                (value.getUnit() == 20) || (value.getUnit() == 21) || (value.getUnit() == 22)) {
            value.setUnit(4);
            value.setOriginalValue(value.getOriginalValue() * 3.28083989501312 * 3.28083989501312);
        } else if (value.getUnit() == 3) {
            // As in setAreaValue, code 3 becomes 0 without scaling.
            value.setUnit(0);
        } else if (value.getUnit() == 14) {
            // Code 14 applies the ft-over-3 factor twice: x × (3.2808 / 3)², so 9.0 becomes about
            // 10.764.
            value.setOriginalValue(((value.getOriginalValue() * 3.28083989501312) / 3.0d) * 3.28083989501312 / 3.0);
        } else if ((value.getUnit() == 17) || (value.getUnit() == 18)) {
            value.setOriginalValue(value.getOriginalValue() * 3.28083989501312 * 3.28083989501312);
        }
    }
}
