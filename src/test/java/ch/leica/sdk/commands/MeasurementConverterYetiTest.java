/*
 * Checks MeasurementConverterYeti against fixed outputs. The area and volume setters rewrite a
 * value's unit code and scale it, and setValueAccordingToUnit formats a metre value by unit group,
 * so a changed factor, rounding or unit text fails here.
 */
package ch.leica.sdk.commands;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The unit rules of the Yeti converter: area and volume codes, and the display of each unit group. */
public class MeasurementConverterYetiTest
{
    private final MeasurementConverterYeti m_Converter = new MeasurementConverterYeti();

    private MeasuredValue Shown(double metres, int unit)
    {
        return m_Converter.setValueAccordingToUnit(new MeasuredValue(metres, unit));
    }

    @Test
    public void areaAndVolumeMapImperialCodesToFeetAndMillimetresToMetres()
    {
        // Code 9 becomes code 4, which shows as ft below: 2.0 × 3.28085 = 6.5617.
        MeasuredValue area = m_Converter.setAreaValue(new MeasuredValue(2.0, 9));
        assertEquals(4, area.getUnit());
        assertEquals(6.5617, area.getOriginalValue(), 1e-4);

        MeasuredValue mm = m_Converter.setAreaValue(new MeasuredValue(2.0, 3));
        assertEquals(0, mm.getUnit());
        assertEquals(2.0, mm.getOriginalValue(), 0);

        // Code 14 is kept, yet the value is scaled: 3.0 × 1.0936 = 3.2808.
        MeasuredValue yards = m_Converter.setAreaValue(new MeasuredValue(3.0, 14));
        assertEquals(14, yards.getUnit());
        assertEquals(3.2808, yards.getOriginalValue(), 1e-4);

        MeasuredValue volume = new MeasuredValue(1.0, 22);
        // The result is read back from the same object, so setVolumeValue changes it in place;
        // 10.7639 is the number of square feet in one square metre.
        m_Converter.setVolumeValue(volume);
        assertEquals(4, volume.getUnit());
        assertEquals(10.7639, volume.getOriginalValue(), 1e-4);
    }

    @Test
    public void displayGivesTextNumberAndUnitPerGroup()
    {
        MeasuredValue m = Shown(1.0, 0);
        assertEquals("1.000 m", m.getConvertedValueStr());
        assertEquals("1.000", m.getConvertedValueStrNoUnit());
        assertEquals("m", m.getUnitStr());

        // 0.1234 m shows as 123.4 with one decimal; ft keeps two decimals, and m, in and yd keep
        // three.
        assertEquals("123.4 mm", Shown(0.1234, 3).getConvertedValueStr());
        assertEquals("3.28 ft", Shown(1.0, 4).getConvertedValueStr());
        assertEquals("19.685 in", Shown(0.5, 9).getConvertedValueStr());
        assertEquals("1.094 yd", Shown(1.0, 14).getConvertedValueStr());

        MeasuredValue feetInches = Shown(1.0, 5);
        // 1 m = 3.28084 ft, that is 3 ft plus 0.28084 × 12 = 3.370 in, and 0.370 × 8 = 2.96 rounds
        // to 3/8.
        assertEquals("3' 3 3/8 in", feetInches.getConvertedValueStr());
        assertEquals("3' 3 3/8", feetInches.getConvertedValueStrNoUnit());
        assertEquals("ft", feetInches.getUnitStr());
        // The same 1 m gives 1000.0 here but 1.0 in the inch group below.
        assertEquals(1000.0, feetInches.getConvertedValue(), 1e-9);

        MeasuredValue inches = Shown(1.0, 10);
        assertEquals("39 3/8 in", inches.getConvertedValueStr());
        assertEquals("in", inches.getUnitStr());
        assertEquals(1.0, inches.getConvertedValue(), 1e-9);

        MeasuredValue unknown = Shown(2.5, 99);
        assertEquals("2.500 unknown", unknown.getConvertedValueStr());
        assertEquals("unknown", unknown.getUnitStr());
    }
}
