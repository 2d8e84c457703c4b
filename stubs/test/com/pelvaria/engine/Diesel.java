package com.pelvaria.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the native CAD core: the DIESEL string evaluator behind CFxJNIEntryPoint.ParseDIESEL.
 * Text outside "$(...)" is copied as it is (so a leading "$M=" or "~" stays for the caller); each
 * "$(function,arg,...)" is replaced by its result, inner calls first. Quoted text is taken literally.
 * The functions are the plain DIESEL set that menu and caption expressions use: getvar (read from
 * CadCore's system variables), if, eq, =, !=, <, >, <=, >=, and, or, xor, +, -, *, /, upper,
 * strlen, substr, nth. An unknown function gives "$(name)??", as DIESEL reports errors.
 */
final class Diesel
{
    private final String m_sText;
    private int m_iPos;

    private Diesel(String text)
    {
        m_sText = text;
        m_iPos = 0;
    }

    static String Evaluate(String text)
    {
        if (text == null)
            return "";
        Diesel d = new Diesel(text);
        StringBuilder out = new StringBuilder();
        while (d.m_iPos < text.length())
        {
            if (text.startsWith("$(", d.m_iPos))
                out.append(d.Call());
            else
                out.append(text.charAt(d.m_iPos++));
        }
        return out.toString();
    }

    /**
     * Reads one "$(...)" starting at m_iPos and returns its value. An unclosed call takes the rest
     * of the text as its arguments.
     */
    private String Call()
    {
        m_iPos += 2;
        List<String> args = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        while (m_iPos < m_sText.length())
        {
            char c = m_sText.charAt(m_iPos);
            if (m_sText.startsWith("$(", m_iPos))
            {
                cur.append(Call());
            }
            else if (c == '"')
            {
                int end = m_sText.indexOf('"', m_iPos + 1);
                if (end < 0)
                    end = m_sText.length();
                cur.append(m_sText, m_iPos + 1, end);
                m_iPos = Math.min(end + 1, m_sText.length());
            }
            else if (c == ',')
            {
                args.add(cur.toString());
                cur.setLength(0);
                m_iPos++;
            }
            else if (c == ')')
            {
                m_iPos++;
                break;
            }
            else
            {
                cur.append(c);
                m_iPos++;
            }
        }
        args.add(cur.toString());
        return Apply(args);
    }

    private static String Apply(List<String> args)
    {
        String name = args.get(0).trim().toLowerCase(Locale.ROOT);
        List<String> a = args.subList(1, args.size());
        switch (name)
        {
            case "getvar":
                return CadCore.GetVariable(Arg(a, 0).trim());
            case "if":
                return Number(Arg(a, 0)) != 0 ? Arg(a, 1) : Arg(a, 2);
            case "eq":
                return Bool(Arg(a, 0).equals(Arg(a, 1)));
            case "=":
                return Bool(Number(Arg(a, 0)) == Number(Arg(a, 1)));
            case "!=":
                return Bool(Number(Arg(a, 0)) != Number(Arg(a, 1)));
            case "<":
                return Bool(Number(Arg(a, 0)) < Number(Arg(a, 1)));
            case ">":
                return Bool(Number(Arg(a, 0)) > Number(Arg(a, 1)));
            case "<=":
                return Bool(Number(Arg(a, 0)) <= Number(Arg(a, 1)));
            case ">=":
                return Bool(Number(Arg(a, 0)) >= Number(Arg(a, 1)));
            case "and":
            case "or":
            case "xor":
            {
                long r = (long) Number(Arg(a, 0));
                for (int i = 1; i < a.size(); i++)
                {
                    long v = (long) Number(a.get(i));
                    r = name.equals("and") ? (r & v) : name.equals("or") ? (r | v) : (r ^ v);
                }
                return Long.toString(r);
            }
            case "+":
            case "-":
            case "*":
            case "/":
            {
                double r = Number(Arg(a, 0));
                for (int i = 1; i < a.size(); i++)
                {
                    double v = Number(a.get(i));
                    switch (name)
                    {
                        case "+": r += v; break;
                        case "-": r -= v; break;
                        case "*": r *= v; break;
                        default:
                            if (v == 0)
                                return "$(/)??";
                            r /= v;
                    }
                }
                return Format(r);
            }
            case "upper":
                return Arg(a, 0).toUpperCase(Locale.ROOT);
            case "strlen":
                return Integer.toString(Arg(a, 0).length());
            case "substr":
            {
                String s = Arg(a, 0);
                int start = Math.max(1, (int) Number(Arg(a, 1))) - 1;
                if (start >= s.length())
                    return "";
                int end = a.size() > 2 ? Math.min(s.length(), start + (int) Number(Arg(a, 2))) : s.length();
                return end <= start ? "" : s.substring(start, end);
            }
            case "nth":
            {
                int n = (int) Number(Arg(a, 0));
                return n >= 0 && n + 1 < a.size() ? a.get(n + 1) : "";
            }
            default:
                return "$(" + name + ")??";
        }
    }

    private static String Arg(List<String> a, int i)
    {
        return i < a.size() ? a.get(i) : "";
    }

    private static String Bool(boolean b)
    {
        return b ? "1" : "0";
    }

    private static double Number(String s)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static String Format(double d)
    {
        if (d == Math.rint(d) && !Double.isInfinite(d))
            return Long.toString((long) d);
        return Double.toString(d);
    }
}
