package com.pelvaria;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxStartupActivity;
import com.pelvaria.host.AppHost;

import java.util.function.BooleanSupplier;

/** Takes the app from its start to where a job begins, as a user would. */
public final class FromStart
{
    private FromStart()
    {
    }

    /** Launches the app, accepts the privacy statement and closes the first-start screens: the file browser. */
    public static AppHost toBrowser()
    {
        AppHost host = new AppHost().launch();
        host.step("tap Accept");
        // the start goes on in the background while it shows its splash: wait for it
        for (int i = 0; i < 20 && host.top() instanceof CFxStartupActivity; i++)
            host.settle();
        for (int i = 0; i < 4 && !(host.top() instanceof CFxFileBrowser); i++)
            host.step("back");
        expect(host, CFxFileBrowser.class);
        return host;
    }

    /** From the start, opens Drawings/Samples/Sample.dwg in the drawing view. */
    public static AppHost toSampleDrawing()
    {
        AppHost host = toBrowser();
        host.step("tap Drawings").step("tap Samples").step("tap Sample.dwg");
        expect(host, CFxDocumentActivity.class);
        return host;
    }

    public static void expect(AppHost host, Class<? extends Activity> cls)
    {
        if (!cls.isInstance(host.top()))
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, got "
                    + (host.top() == null ? "none" : host.top().getClass().getSimpleName()) + "\n" + host.output());
    }

    /**
     * Lets the app run until done holds, for up to 50 rounds of 100 ms and a settle (work on other threads,
     * e.g. the core's or a server's, gets wall-clock time too).
     */
    public static void until(AppHost host, BooleanSupplier done)
    {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            host.settle();
        }
    }

    /** The first view of type cls in v's tree (v itself included), or null. */
    public static <T extends View> T first(View v, Class<T> cls)
    {
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T t = first(((ViewGroup) v).getChildAt(i), cls);
                if (t != null)
                    return t;
            }
        return null;
    }
}
