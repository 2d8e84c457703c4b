/*
 * Runs one HTTPS request per call on an AsyncTask and hands the outcome to the request's
 * CFxNetworkReply handler through the application message queue. DoRequest builds a CFxRequest
 * whose doInBackground opens the connection, sends the headers and an optional body, collects the
 * response headers and passes the reply stream to the callback's preProcessResult on the worker
 * thread. That callback buffers the headers and body into its own fields. onPostExecute later
 * reads them on the main thread, calling onSucceed for status 200 or onFailed for any other
 * status. Both outcomes post an event that ends in the handler's OnFinished or OnError.
 */
package com.pelvaria.network;

import android.os.AsyncTask;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CFxNetworkAccessManager
{
    public CFxNetworkAccessManager()
    {}

    /**
     * Sends the request with no body, so doInBackground calls connect() instead of opening an
     * output stream.
     */
    public void DoRequest(CFxNetworkRequest request, String action)
    {
        DoRequest(request, action, null);
    }

    /**
     * The anonymous callback holds the per-request result; a new one is made on every call, so
     * concurrent requests never share buffers.
     */
    private void DoRequest(final CFxNetworkRequest request, final String action, final byte[] data)
    {
        CFxRequest cfxRequest = new CFxRequest(request.GetHeader(), new OnRequestCallback()
        {
            // These fields are written by preProcessResult on the AsyncTask worker thread and read
            // by onSucceed or onFailed after onPostExecute runs on the main thread.
            byte[] m_Result = null;
            String[] m_HeaderNames = null;
            String[] m_HeaderValues = null;

            @Override
            public void onSucceed()
            {
                // A 200 status whose body could not be read still ends in the handler's OnError,
                // with code 499 and "Unknown error", instead of OnFinished.
                if (m_Result == null)
                {
                    onFailed(499, "Unknown error");
                    return;
                }
                final CFxNetworkReply handler = request.GetHandler();
                CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();

                // The handler call is posted to the application message queue rather than made
                // here on the main thread.
                messageQueue.PostMessage(messageQueue.new CFxRunnableEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // GetThis() is checked when the event runs, not when it is posted, so a
                        // handler whose value has become 0 in between gets no call; success always
                        // reports code 200.
                        if (handler.GetThis() != 0)
                            handler.OnFinished(handler.GetThis(), 200, m_HeaderNames, m_HeaderValues, m_Result);
                    }
                }));
            }

            @Override
            public void onFailed(int errorCode, final String errorMessage)
            {
                // Failures pass along whatever headers and body were buffered, which are null when
                // the connection itself failed and preProcessResult never ran.
                final CFxNetworkReply handler = request.GetHandler();
                CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();

                messageQueue.PostMessage(messageQueue.new CFxRunnableEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (handler.GetThis() != 0)
                            handler.OnError(handler.GetThis(), errorCode, errorMessage, m_HeaderNames, m_HeaderValues, m_Result);
                    }
                }));
            }

            // Left empty, so a cancelled request notifies no handler.
            @Override
            public void onCanceled()
            {

            }

            // Runs on the worker thread before the task finishes; the stream is fully drained here
            // because doInBackground closes it right after this returns.
            @Override
            public void preProcessResult(Map<String, String> responseHeader, InputStream reply)
            {
                // Names and values are parallel arrays sharing each index; since the map is a
                // TreeMap they come out in ascending key order, e.g. "Content-Type" before "Date".
                m_HeaderNames = new String[responseHeader.size()];
                m_HeaderValues = new String[responseHeader.size()];
                int i = 0;
                for (Map.Entry<String, String> entry : responseHeader.entrySet())
                {
                    m_HeaderNames[i] = entry.getKey();
                    m_HeaderValues[i] = entry.getValue();
                    i++;
                }
                try
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;

                    // The whole reply is buffered in memory. On an IOException m_Result stays
                    // null, and the reply is reported as a failure.
                    while((count = reply.read(buffer)) != -1)
                    {
                        bos.write(buffer, 0, count);
                    }
                    bos.flush();
                    bos.close();
                    reply.close();

                    m_Result = bos.toByteArray();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        cfxRequest.SetBody(data);
        cfxRequest.execute(request.GetURL(), action);
    }
    /**
     * The String parameters are the URL and the HTTP method; the JSONObject result is always null,
     * and the outcome travels through the fields below and the callback.
     */
    static class CFxRequest extends AsyncTask<String, Void, JSONObject>
    {
        byte[] m_Body = null;
        InputStream m_Reply;
        String m_ErrorMessage;

        Map<String, String> m_Header;
        Map<String, String> m_ResponseHeader;

        /**
         * Only exactly 200 counts as success; a 204, for example, reaches onFailed(204, "")
         * because the message is reset to an empty string before the body is opened.
         */
        private int m_Code;
        OnRequestCallback m_Callback;

        CFxRequest(Map<String, String> header, OnRequestCallback callback)
        {
            m_Header = header;
            m_Callback = callback;
        }

        private void SetBody(byte[] body)
        {
            m_Body = body;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings)
        {
            // The caller must pass two strings in this order; execute(request.GetURL(), action)
            // supplies them.
            String url = strings[0];
            String action = strings[1];
            try
            {
                URL obj = new URL(url);
                // Only https URLs pass; any other scheme fails as an IOException.
                java.net.URLConnection connection = obj.openConnection();
                if (!(connection instanceof HttpsURLConnection))
                    throw new IOException("not an https URL: " + url);
                HttpsURLConnection con = (HttpsURLConnection) connection;
                con.setRequestMethod(action);
                // Every entry of the request's header map becomes a request property and replaces
                // any property with the same name.
                for (Map.Entry<String, String> entry : m_Header.entrySet())
                {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }

                con.setDoInput(true);
                if (m_Body != null)
                {
                    con.setDoOutput(true);
                    OutputStream output = con.getOutputStream();
                    output.write(m_Body, 0, m_Body.length);
                    output.close();
                    output.flush();
                }
                else
                    con.connect();
                // Reading the response code performs the exchange; if it throws, the outer catch
                // reports 499 without calling preProcessResult.
                m_Code = con.getResponseCode();

                m_ResponseHeader = new TreeMap<String, String>();
                for(Map.Entry<String,List<String>> entry : con.getHeaderFields().entrySet())
                {
                    // Only the first value of each header is kept, and entries with a null key
                    // (the status line) or no values are dropped.
                    String theKey = entry.getKey();
                    String theValue = null;
                    if (entry.getValue() != null)
                        theValue = entry.getValue().get(0);

                    if (theKey != null && theValue != null)
                        m_ResponseHeader.put(theKey, theValue);
                }

                try
                {
                    m_ErrorMessage = "";
                    m_Reply = con.getInputStream();
                }
                catch (FileNotFoundException e)
                {
                    // HttpURLConnection throws FileNotFoundException from getInputStream for some
                    // error statuses; the server's error body and status message are used then,
                    // and an empty stream stands in when there is no error body.
                    m_ErrorMessage = con.getResponseMessage();
                    m_Reply = con.getErrorStream();
                    if (m_Reply == null)
                        m_Reply = new InputStream()
                        {
                            @Override
                            public int read() throws IOException
                            {
                                return -1;
                            }};
                }
                catch (IOException e)
                {
                    // Any other failure while opening the body overrides the real status with 499,
                    // so the result goes to onFailed even if the server answered 200.
                    m_ErrorMessage = "Unknown error";
                    m_Code = 499;
                    m_Reply = new InputStream()
                    {
                        @Override
                        public int read() throws IOException
                        {
                            return -1;
                        }};
                }

                // The callback sees a stream in every branch that reaches here, an empty one at
                // worst, so it never receives null.
                if (m_Callback != null)
                    m_Callback.preProcessResult(m_ResponseHeader, m_Reply);

                m_Reply.close();
            }
            catch (IOException e)
            {
                // Failures before the response (bad or non-https URL, connection errors) land
                // here; m_Result then stays null and the callback reports 499 with null headers.
                m_ErrorMessage = "Unknown error";
                m_Code = 499;
                m_Reply = new InputStream()
                {
                    @Override
                    public int read() throws IOException
                    {
                        return -1;
                    }};
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            super.onPostExecute(json);
            if (m_Callback == null) return;
            if (m_Code == 200)
                m_Callback.onSucceed();
            else
                m_Callback.onFailed(m_Code, m_ErrorMessage);
        }

        /**
         * Called instead of onPostExecute when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            if (m_Callback == null) return;
            m_Callback.onCanceled();
        }
    }


    /**
     * preProcessResult is called from the background thread; the other three are called from the
     * AsyncTask's main-thread callbacks.
     */
    interface OnRequestCallback
    {
        void onSucceed();
        void onFailed(int errorCode, String errorMessage);
        void onCanceled();
        void preProcessResult(Map<String, String> responseHeader, InputStream stream);
    }
}
