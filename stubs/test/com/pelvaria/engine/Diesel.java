package com.pelvaria.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the native CAD core: the DIESEL string evaluator behind CFxJNIEntryPoint.ParseDIESEL.
 * Text outside "$(...)" is copied as it is (so a leading "$M=" or "~" stays for the caller); each
 * "$(function,arg,...)" is replaced by its result, inner calls first. Quoted text is taken literally.
 * The functions are those the app's expressions use: getvar (read from CadCore's system variables;
 * "$(getvar,OSMODE)" of the snap chooser) and if (the menu's "$(if,$(getvar,DBMOD),,~)"). Any other
 * function gives "$(name)??", as DIESEL reports errors.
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
            default:
                return "$(" + name + ")??";
        }
    }

    private static String Arg(List<String> a, int i)
    {
        return i < a.size() ? a.get(i) : "";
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
}
