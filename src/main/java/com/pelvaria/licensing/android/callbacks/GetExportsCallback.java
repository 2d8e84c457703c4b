/*
 * Reads the raw body of the answer as text, takes the count out of it and writes it back as a
 * plain number string; readBody is the step that turns the response stream into text.
 */
package com.pelvaria.licensing.android.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores the exports count the server answers (a number, or a JSON object with "exportsNumber")
 * where CFxJNIEntryPoint.GetExports reads it: "touch_exports" in the ".LICENSE" preferences. A
 * failure or an unreadable answer leaves the stored count as it is.
 */
public class GetExportsCallback implements Callback<Response> {

    private static final String LOG_TAG = GetExportsCallback.class.getSimpleName();

    @Override
    public void success(Response response, Response response2) {
        try {
            // A missing body reads as an empty string, which fails parsing below and lands in the
            // catch.
            String body = readBody(response).trim();
            // An answer such as {"exportsNumber": 12} yields "12"; a plain answer such as 12 skips
            // this step.
            if (body.startsWith("{")) {
                body = new JSONObject(body).getString("exportsNumber");
            }
            // A non-integer answer throws here, so only a parsed integer ever reaches the
            // preferences.
            int exports = Integer.parseInt(body.trim());

            CFxApplication application = CFxApplication.GetApplication();
            SharedPreferences.Editor editor = application.getSharedPreferences(
                    application.getPackageName() + ".LICENSE", Context.MODE_PRIVATE).edit();
            editor.putString("touch_exports", String.valueOf(exports));
            editor.commit();
        } catch (Exception e) {
            Log.e(LOG_TAG, "unreadable exports answer", e);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Log.w(LOG_TAG, "exports not read: " + error.getMessage());
    }

    /**
     * Copies the whole stream in 1 KB chunks and decodes it as UTF-8; the stream is closed even
     * when reading fails.
     */
    static String readBody(Response response) throws java.io.IOException {
        if (response == null || response.getBody() == null) {
            return "";
        }
        InputStream in = response.getBody().in();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
