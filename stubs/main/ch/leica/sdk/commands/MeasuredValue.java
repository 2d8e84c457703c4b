// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a measured value.
// The original value is in the device's base unit (metres, square metres, cubic metres); unit is
// the device's int unit code, and the converted value and texts are what a converter makes of it.
package ch.leica.sdk.commands;

public class MeasuredValue
{
    private int m_Unit;
    private double m_OriginalValue;
    private double m_ConvertedValue;
    private String m_ConvertedValueStr = "";
    private String m_ConvertedValueStrNoUnit = "";
    private String m_UnitStr = "";

    /** A value as measured: the converted value starts equal to the original one. */
    public MeasuredValue(double originalValue, int unit)
    {
        m_OriginalValue = originalValue;
        m_ConvertedValue = originalValue;
        m_Unit = unit;
    }

    public int getUnit()
    {
        return m_Unit;
    }

    public void setUnit(int unit)
    {
        m_Unit = unit;
    }

    public double getOriginalValue()
    {
        return m_OriginalValue;
    }

    public void setOriginalValue(double originalValue)
    {
        m_OriginalValue = originalValue;
    }

    public double getConvertedValue()
    {
        return m_ConvertedValue;
    }

    public void setConvertedValue(double convertedValue)
    {
        m_ConvertedValue = convertedValue;
    }

    public String getConvertedValueStr()
    {
        return m_ConvertedValueStr;
    }

    public void setConvertedValueStr(String convertedValueStr)
    {
        m_ConvertedValueStr = convertedValueStr;
    }

    public String getConvertedValueStrNoUnit()
    {
        return m_ConvertedValueStrNoUnit;
    }

    public void setConvertedValueStrNoUnit(String convertedValueStrNoUnit)
    {
        m_ConvertedValueStrNoUnit = convertedValueStrNoUnit;
    }

    public String getUnitStr()
    {
        return m_UnitStr;
    }

    public void setUnitStr(String unitStr)
    {
        m_UnitStr = unitStr;
    }
}
