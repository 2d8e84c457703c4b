/*
 * Runs one HTTPS request on a background thread, configured from a JSON parameter string, and
 * reports the URL, response headers, status code and message to the native response method as a
 * JSON string. The native side supplies any request body through writeHttpsBody and pulls the
 * reply through readHttpsReply, while the worker thread works through the connection. One-shot
 * flags pass the output stream, the end of the body and the input stream between the worker and
 * these callers. The expected order is startHttpsRequest, then writes ending with an empty one,
 * then reads until -1; abort may come at any point.
 */
package com.pelvaria.ares;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CFxHttpsRequest {

    private static final String LOG_TAG = "CFxHttpsRequest";

    private HttpsURLConnection m_connection = null;
    /**
     * Signalled by the worker thread only after requestWorker has returned, which is after the
     * native response call.
     */
    private BooleanSemaphore m_waitForJavaRequestSent = new BooleanSemaphore("request sent");
    private BooleanSemaphore m_waitForInputStream = new BooleanSemaphore("input stream");
    private BooleanSemaphore m_waitForOutputStream = new BooleanSemaphore("output stream");
    private BooleanSemaphore m_waitForWritingFinished = new BooleanSemaphore("writing finished");
    private Thread m_workerThread = null;
    private InputStream m_inputStream = null;
    private OutputStream m_outputStream = null;
    /**
     * -1 means no Content-Length header was given; otherwise it holds the decoded value.
     */
    private long m_sendLength = -1;
    private long m_receiveLength = -1;
    private String m_urlString = null;

    /**
     * Receives the JSON summary built in requestWorker, with keys url, headers, responseCode and
     * responseMessage.
     */
    protected native void response(String jsonData);

    /**
     * Returns at once. With null parameters no thread starts and no response is ever reported, so
     * later reads and writes fall back on their timeouts.
     */
    public void startHttpsRequest(final String jsonParams) {
        SystemClock.elapsedRealtime();
        if (jsonParams == null) {
            return;
        }
        m_workerThread = new Thread() {
            @Override
            public void run() {
                requestWorker(jsonParams);
                m_waitForJavaRequestSent.syncNotify();
            }
        };
        m_workerThread.start();
    }

    /**
     * The stage counter only labels how far the request got, for the error logs. A status code of
     * 0 at the end means none was obtained.
     */
    private void requestWorker(String jsonParams) {
        int stage = 0;
        int responseCode = 0;
        String responseMessage = null;
        JSONObject response = new JSONObject();
        Object responseObject = null;
        try {
            URL urlObject = null;
            try {
                // If the top level of the parameters is not a JSON object, this cast throws
                // ClassCastException, which neither catch below handles; only the finally block
                // runs.
                JSONObject jsonObject = (JSONObject) new JSONTokener(jsonParams).nextValue();
                m_urlString = jsonObject.getString("url");
                urlObject = new URL(m_urlString);
                response.put("url", urlObject);
                stage = 1;
                // connecting
                CFxAresKudoConnection aresKudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
                // When the cancel flag is already set, no connection is opened and the else branch
                // reports 503.
                if (aresKudo == null || !aresKudo.m_bLoadingExternalReferencesCancelled) {
                    URLConnection connection = urlObject.openConnection();
                    if (!(connection instanceof HttpsURLConnection)) {
                        throw new IOException("not an https URL: " + urlObject);
                    }
                    m_connection = (HttpsURLConnection) connection;
                    stage = 2;
                    String method = "GET";
                    if (jsonObject.has("requestMethod")) {
                        method = jsonObject.getString("requestMethod");
                    }
                    m_connection.setRequestMethod(method);
                    stage = 3;
                    JSONObject jsonHeadersObject = jsonObject.optJSONObject("headers");

                    if (jsonHeadersObject != null) {
                        Iterator<?> jsonHeadersKeys = jsonHeadersObject.keys();
                        while (jsonHeadersKeys.hasNext()) {
                            String key = (String) jsonHeadersKeys.next();
                            // A missing value comes back as null; such headers are logged and not
                            // sent.
                            String value = jsonHeadersObject.optString(key, null);
                            if (value == null) {
                                Log.e(LOG_TAG, "no value for header \"" + key + "\"");
                            } else {
                                m_connection.setRequestProperty(key, value);
                                if ("Content-Length".equalsIgnoreCase(key)) {
                                    // Long.decode throws NumberFormatException on a non-numeric
                                    // value, which the catches below do not handle, though the
                                    // finally block still reports.
                                    m_sendLength = Long.decode(value);
                                }
                            }
                        }
                    }
                    stage = 4;
                    // The match is case-sensitive, so only exactly "POST" or "PUT" opens a body
                    // stream. If opening it fails, m_outputStream stays null and writeHttpsBody
                    // returns -1.
                    if (method.equals("POST") || method.equals("PUT")) {
                        try {
                            // get outputStream for writing in writeHttpsBody()
                            m_connection.setDoOutput(true);
                            m_outputStream = m_connection.getOutputStream();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Cannot send body for " + urlObject, e);
                        }
                    }
                    // Signalled for every method, so a writer on a GET request finds a null stream
                    // without sitting through its 20 s wait.
                    m_waitForOutputStream.syncNotify();
                    stage = 5;
                    if (m_outputStream != null) {
                        // m_outputStream must be closed in writeHttpsBody()
                        m_waitForWritingFinished.syncWait(50000);
                    }
                    // parsing response headers
                    stage = 6;
                    JSONObject jsonHeaders = new JSONObject();
                    // Index 0 is the status line, whose key is null, so a null key ends the loop
                    // only after index 0. Reaching index 101 without a null key throws, which is
                    // logged at stage 6 and reported as 503.
                    for (int i = 0; ; i++) {
                        String headerKey = m_connection.getHeaderFieldKey(i);
                        String headerValue = m_connection.getHeaderField(i);
                        if (headerKey != null) {
                            jsonHeaders.put(headerKey, headerValue);
                            if ("Content-Length".equalsIgnoreCase(headerKey)) {
                                m_receiveLength = Long.decode(headerValue);
                            }
                        } else if (i > 0) {
                            // no more header fields
                            break;
                        }
                        if (i > 100) {
                            throw new IOException("Too many headers");
                        }
                    }
                    response.put("headers", jsonHeaders);
                    stage = 7;
                    responseCode = m_connection.getResponseCode();
                    stage = 8;
                    responseMessage = m_connection.getResponseMessage();
                    stage = 9;
                    try {
                        // getInputStream throws for error statuses such as 404, so the error
                        // stream is used instead; it can be null, and then readHttpsReply returns
                        // -1.
                        responseObject = m_connection.getInputStream();
                        m_inputStream = (InputStream) responseObject;
                    } catch (IOException e1) {
                        responseObject = m_connection.getErrorStream();
                        m_inputStream = (InputStream) responseObject;
                    }
                } else {
                    Log.e(LOG_TAG, "Kudo request not started");
                    // Releases any writer waiting for a stream and anything waiting for the body,
                    // since no connection exists on this path.
                    m_waitForOutputStream.syncNotify();
                    m_waitForWritingFinished.syncNotify();

                    responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    responseMessage = "Request aborted by user";
                }
            } catch (IOException e) {
                // responseObject is set only at stage 9, so the quoted message is added only if
                // the failure came after the status was read.
                Log.e(LOG_TAG, "cannot connect, error code = "
                                + responseCode + (responseObject != null ? " (\"" + responseMessage + "\")" : "") + ", stage = " + stage, e);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "cannot decode user data, stage = " + stage);
            }
        } finally {
            // the reply is reported even when an unexpected exception escapes
            m_waitForInputStream.syncNotify();
            // Signalling both flags here means readers and writers stop waiting even when the
            // request failed part way.
            m_waitForOutputStream.syncNotify();

            try {
                // Example: an https check failure leaves responseCode at 0, so the caller receives
                // 503 with "Service unavailable".
                if (responseCode == 0) {
                    responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    responseMessage = "Service unavailable";
                }
                response.put("responseCode", responseCode);
                if (responseMessage != null) {
                    response.put("responseMessage", responseMessage);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "cannot JSON encode response code " + responseCode);
            }
            // Reached on every path through the try, so each worker run calls response exactly
            // once.
            CFxHttpsRequest.this.response(response.toString());
        }
    }

    /**
     * Returns the number of bytes written, 0 after a closing call with null or empty data, or -1
     * when there is no stream or a write fails. A failed write does not signal the end of the
     * body, so the worker keeps waiting for a closing call or its own 50 s timeout.
     */
    int writeHttpsBody(byte[] data) {
        m_waitForOutputStream.syncWait(20000);
        if (m_outputStream == null) {
            Log.e(LOG_TAG, "cannot write");
            m_waitForWritingFinished.syncNotify();
            return -1;
        } else {
            // Write the data.
            if (data != null && data.length != 0) {
                int size = data.length;
                try {
                    m_outputStream.write(data);
                    return size;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "ARES Kudo write error: " + e.getMessage());
                    return -1;
                }
            } else {
                // Close the stream.
                try {
                    m_outputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close error");
                }
                // Once the field is cleared, any further call returns -1.
                m_outputStream = null;
                m_waitForWritingFinished.syncNotify();
                return 0;
            }
        }
    }

    /**
     * Reads bytes from the reply stream.
     *
     * @param bytes buffer to fill
     * @return number of bytes read, or -1 on failure or cancellation
     */
    int readHttpsReply(byte[] bytes) {
        try {
            CFxAresKudoConnection manager = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
            // The 60 s wait for the stream is skipped when the cancel flag is already set.
            if (manager == null || !manager.m_bLoadingExternalReferencesCancelled) {
                m_waitForInputStream.syncWait(60000);
            }
            if (manager != null && manager.m_bLoadingExternalReferencesCancelled) {
                Log.w(LOG_TAG, "Kudo document download cancelled: " + m_urlString);
                if (m_inputStream != null) {
                    m_inputStream.close();
                    m_inputStream = null;
                }
                // Cancellation closes the stream here, then abort disconnects and releases all
                // waiters.
                abort();
                m_waitForInputStream.syncNotify();
                return -1;
            } else {
                if (m_inputStream == null) {
                    Log.e(LOG_TAG, "InputStream unavailable for reading");
                    return -1;
                } else {
                    int readSize = m_inputStream.read(bytes);
                    if (readSize <= 0) {
                        // End of stream, or a read of zero bytes, clears the stream, so the next
                        // call logs and returns -1.
                        m_inputStream = null;
                    }
                    return readSize;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Closes the streams and disconnects on an AsyncTask, then gives the worker thread up to 1 s
     * to finish. The three flags are signalled even when no connection was opened.
     */
    void abort() {
        if (m_connection != null) {
            SystemClock.elapsedRealtime();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The streams are taken into locals and the fields cleared first, so readers
                    // and writers see null instead of a stream that is being closed.
                    InputStream inputStream = m_inputStream;
                    OutputStream outputStream = m_outputStream;
                    m_inputStream = null;
                    m_outputStream = null;
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // ignored
                    }
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        // ignored
                    }
                    m_connection.disconnect();
                    return null;
                }
            }.execute();
            try {
                if (m_workerThread != null) {
                    m_workerThread.join(1000);
                }
                SystemClock.elapsedRealtime();

            } catch (NullPointerException | InterruptedException e) {
                // ignored
            }
            m_workerThread = null;
        }
        m_waitForInputStream.syncNotify();
        m_waitForOutputStream.syncNotify();
        m_waitForWritingFinished.syncNotify();
    }

    /**
     * A one-shot latch: m_state is set by syncNotify and never reset, so every wait after the
     * first notify returns true at once.
     */
    private class BooleanSemaphore {

        private static final String LOG_TAG = "CFxHttpsRequest.BoolSema";
        private boolean m_state = false;
        private Object m_syncObject = new Object();
        private String m_name = null;

        public BooleanSemaphore(String name) {
            m_name = name;
        }

        public boolean syncWait(int maxWaitingTime) {
            long t0 = SystemClock.elapsedRealtime();

            int remainingTime = maxWaitingTime;
            boolean waiting = true;
            while (waiting) {
                // Waiting continues only while the flag is unset and time remains. Interrupts are
                // swallowed and the remaining time is recomputed from the start. Example: with
                // 20000 ms and a wakeup at 5000 ms, it waits again for 15000 ms.
                if (waiting = !m_state && remainingTime > 0) {
                    try {
                        synchronized (m_syncObject) {
                            if (!m_state) {
                                m_syncObject.wait(remainingTime);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                    remainingTime = maxWaitingTime - (int) (SystemClock.elapsedRealtime() - t0);
                }
            }

            if (!m_state && remainingTime <= 0) {
                long t1 = SystemClock.elapsedRealtime();
                long dt = t1 - t0;
                // Example: a wait that lasted 20034 ms is logged as " after 20.034s".
                String timeMessage = String.format(" after %d.%03ds", dt / 1000, dt % 1000);

                Log.w(LOG_TAG, "syncWait: operation timed out for " + m_name + timeMessage);
                return false;
            } else {
                return true;
            }
        }

        public void syncNotify() {
            synchronized (m_syncObject) {
                m_state = true;
                // Only one waiter is woken, but any later waiter sees m_state set and does not
                // wait.
                m_syncObject.notify();
            }
        }
    }

}
