/*
 * Wraps an OkHttp WebSocket for a native counterpart, forwarding connection, message, close and
 * error events to native methods along with the value stored by SetThis. Open adds keep-alive
 * headers, then builds the request and socket on the UI thread; Close marks shutdown and, once a
 * socket exists, closes it and drops the client. Listener callbacks arrive on OkHttp threads and
 * each reposts its work as a working-thread action on the application message queue, so the native
 * calls are made from that queue. m_bShutdown is shared by the caller, UI and OkHttp threads and
 * stops connect reports, and the disconnect reports from onClosing and onFailure, after Close.
 */
package com.pelvaria.network;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class CFxWebSocket
{
    private CFxWebSocketListener m_Listener;
    private volatile boolean m_bShutdown = false;
    /**
     * Passed to every native callback; while it is 0 the callbacks are skipped, and it is read
     * when the queued action runs, not when the event arrives.
     */
    private AtomicLong m_iAddress;
    private OkHttpClient m_Client;
    private volatile WebSocket m_WebSocket;
    private Request m_Request;

    public native void OnTextMessageReceived(long addr, String text);

    public native void OnConnected(long addr);

    public native void OnDisconnected(long addr);

    public native void OnError(long addr, int errorCode);

    CFxWebSocket() {
        // The read timeout is 60 * 60 * 1000 ms, one hour, so an idle but open socket is not
        // dropped by OkHttp for that long.
        m_Client = new OkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .readTimeout(60 * 60 * 1000, TimeUnit.MILLISECONDS)
                .build();
        m_Listener = new CFxWebSocketListener();
        m_iAddress = new AtomicLong(0);
    }

    public void SetThis(long th) {
        m_iAddress.set(th);
    }

    private final class CFxWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            // onOpen runs on an OkHttp thread; the native call is deferred to the message queue,
            // and no connect is reported once Close has run.
            messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (!m_bShutdown && m_iAddress.get() != 0)
                        OnConnected(m_iAddress.get());
                }
            }));
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (m_iAddress.get() != 0)
                        OnTextMessageReceived(m_iAddress.get(), text);
                }
            }));
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    // Binary frames reuse the text callback as lowercase hex, e.g. bytes 0x01 0xAB
                    // arrive as "01ab".
                    if (m_iAddress.get() != 0)
                        OnTextMessageReceived(m_iAddress.get(), bytes.hex());
                }
            }));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close frame with status 1000 before reporting the disconnect.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (!m_bShutdown && m_iAddress.get() != 0)
                        OnDisconnected(m_iAddress.get());
                }
            }));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, final Response response) {
            CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
            messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    // The error code is the HTTP status when a response exists (for example a
                    // rejected handshake), otherwise -1.
                    if (m_iAddress.get() != 0)
                        OnError(m_iAddress.get(), response != null ? response.code() : -1);
                }
            }));
            // Only a failure without any response, while not shut down, also closes the socket and
            // reports a disconnect; a failure with a response reports only the error.
            if (response == null && !m_bShutdown) {
                webSocket.close(NORMAL_CLOSURE_STATUS, null);
                messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                    @Override
                    public void run() {
                        if (m_iAddress.get() != 0)
                            OnDisconnected(m_iAddress.get());
                    }
                }));
            }
        }
    }

    public void Open(final CFxNetworkRequest request) {
        this.m_bShutdown = false;
        final String url = request.GetURL();
        final Map<String, String> headers = request.GetHeader();
        // Both entries are added to the map returned by GetHeader; the Keep-Alive value works out
        // to "timeout=3600, max=1000".
        headers.put("Connection", "Keep-Alive");
        headers.put("Keep-Alive", "timeout=" + (60 * 60) + ", max=1000");
        // The socket is created later on the UI thread. Until then m_WebSocket is null; if Close
        // runs first, the socket is not created, or is closed as soon as it is.
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_bShutdown)
                        return;
                    if (!headers.isEmpty()) {
                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        for (String key : headers.keySet()) {
                            builder.addHeader(key, headers.get(key));
                        }
                        m_Request = builder.build();
                    } else m_Request = new Request.Builder()
                            .url(url)
                            .build();
                    WebSocket webSocket = m_Client.newWebSocket(m_Request, m_Listener);
                    // The reference is published only after creation, and the shutdown flag is
                    // checked again because Close may have run between the first check and here.
                    m_WebSocket = webSocket;
                    if (m_bShutdown)
                        webSocket.close(CFxWebSocketListener.NORMAL_CLOSURE_STATUS, null);
                } catch (IllegalArgumentException e) {
                    // builder.url throws IllegalArgumentException for a malformed URL; the client
                    // is released and the native side gets an error of -1 followed by a
                    // disconnect.
                    m_Request = null;
                    m_Client = null;
                    m_WebSocket = null;
                    CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
                    messageQueue.PostMessage(messageQueue.new CFxWorkingThreadAction(new Runnable() {
                        @Override
                        public void run() {
                            if (m_iAddress.get() != 0) {
                                OnError(m_iAddress.get(), -1);
                                OnDisconnected(m_iAddress.get());
                            }
                        }
                    }));
                }
            }
        });
    }

    /**
     * When the socket is not created yet only the flag is set, and the pending runnable in Open
     * returns on seeing it.
     */
    public void Close(int code, String reason) {
        this.m_bShutdown = true;
        if (m_WebSocket != null) {
            m_WebSocket.close(code, reason);
            // Shutting down the dispatcher's executor stops OkHttp from running further calls on
            // this client before the references are dropped.
            m_Client.dispatcher().executorService().shutdown();
            m_WebSocket = null;
            m_Client = null;
            m_Listener = null;
        }
    }
}
