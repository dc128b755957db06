// Stand-in for AndroidAsync's AsyncHttpClient under its shrunk name com.c.a.c.a_2 (the shrunk
// AndroidAsync is not served). Hands on to the served com.koushikdutta.async.http.AsyncHttpClient:
//   a()                 = AsyncHttpClient.getDefaultInstance()
//   a(uri, protocol, cb) = websocket(uri, protocol, WebSocketConnectCallback), the socket wrapped in y
//   b_2.a(Exception, y)  = WebSocketConnectCallback.onCompleted(Exception, WebSocket)
package com.c.a.c;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public final class a_2 {

    public interface b_2 {
        void a(Exception ex, y socket);
    }

    private final AsyncHttpClient client;

    private a_2(AsyncHttpClient client) {
        this.client = client;
    }

    public static a_2 a() {
        return new a_2(AsyncHttpClient.getDefaultInstance());
    }

    public void a(String uri, String protocol, final b_2 callback) {
        client.websocket(uri, protocol, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                callback.a(ex, webSocket == null ? null : new y(webSocket));
            }
        });
    }
}
