/*
 * Checks that every shown text in the sample drawing's panels can be read against the background
 * behind it. The test opens the layer list, the command list, the setup dialog, its drop-down list
 * and its popup menu in turn. After each step it hands the window's view tree to Unreadable, which
 * walks the tree depth first and adds a line for each text whose contrast falls under 3:1. The
 * collected lines become the assertion's message, so one run reports every failing text at once.
 */
package com.pelvaria.ares;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaria.FromStart;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentPanelsReadableTest
{
    /**
     * The panels' texts stand out from the dark backgrounds that the widgets set: the layer list, the command
     * list, the setup dialog, its drop-down list and its popup menu (contrast of at least 3:1).
     */
    @Test
    public void textsOnTheDrawingsPanelsCanBeRead()
    {
        AppHost host = FromStart.toSampleDrawing();
        List<String> unreadable = new ArrayList<>();
        host.step("tap Layers");
        // getRootView takes the whole window holding the found text, so every text in that panel
        // is checked, not just the one found.
        Unreadable(host.find("Construction").getRootView(), unreadable);
        host.step("tap Layers").step("tap Run command");
        Unreadable(host.find("DOCINIT").getRootView(), unreadable);
        host.step("tap DOCINIT");
        Unreadable(host.find("native_dialog"), unreadable);
        host.step("tap Open list");
        Unreadable(host.find("Dashed").getRootView(), unreadable);
        host.step("pick Dashed").step("tap More");
        Unreadable(host.find("Copy name").getRootView(), unreadable);
        assertTrue(String.join("\n", unreadable), unreadable.isEmpty());
    }

    /** Shown texts whose colour, over the nearest solid background behind them, gives a contrast under 3:1. */
    private static void Unreadable(View v, List<String> out)
    {
        // A hidden view is skipped together with its whole subtree, so closed panels left in the
        // hierarchy never count.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            // White is assumed when no ancestor has an opaque background.
            int back = Color.WHITE;
            float alpha = 1;
            // Alphas multiply up the parent chain: a text at alpha 1 inside a parent at 0.5 is
            // drawn at 0.5.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                alpha *= p.getAlpha();
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            {
                Drawable d = p.getBackground();
                // Only a ColorDrawable or a GradientDrawable with a colour yields a colour; any
                // other background is passed over and the search goes on upward.
                Integer c = d instanceof ColorDrawable ? (Integer) ((ColorDrawable) d).getColor()
                        : d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null ? (Integer) ((GradientDrawable) d).getColor().getDefaultColor() : null;
                // A background that is not fully opaque shows what lies behind it, so the search
                // keeps going past it.
                if (c != null && Color.alpha(c) == 255)
                {
                    back = c;
                    break;
                }
            }
            int text = ((TextView) v).getCurrentTextColor();
            float a = alpha * Color.alpha(text) / 255f;
            // Blends text over background per channel: white text at effective alpha 0.5 on black
            // gives round(0.5*255 + 0.5*0) = 128.
            int shown = Color.rgb(Math.round(a * Color.red(text) + (1 - a) * Color.red(back)),
                    Math.round(a * Color.green(text) + (1 - a) * Color.green(back)), Math.round(a * Color.blue(text) + (1 - a) * Color.blue(back)));
            double l1 = Color.luminance(shown), l2 = Color.luminance(back);
            // Contrast ratio of relative luminances: white on black gives (1 + 0.05) / (0 + 0.05)
            // = 21, and equal colours give 1.
            double ratio = (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
            if (ratio < 3)
                out.add(String.format("\"%s\" #%06X on #%06X", ((TextView) v).getText(), shown & 0xFFFFFF, back & 0xFFFFFF));
        }
        // Children are checked after the view itself, so a text view that is also a group is
        // covered both ways.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                Unreadable(((ViewGroup) v).getChildAt(i), out);
    }
}
