// Stand-in for AndroidAsync's WebSocket under its shrunk name com.c.a.c.y (the shrunk AndroidAsync
// is not served). Hands on to the served com.koushikdutta.async.http.WebSocket it wraps:
//   a(y.c_2)          = setStringCallback(StringCallback); c_2.a(String) = onStringAvailable(String)
//   a(com.c.a.a.a_2)  = setClosedCallback(CompletedCallback)
//   a(String)         = send(String)
//   d()               = close()
package com.c.a.c;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;

public final class y {

    public interface c_2 {
        void a(String message);
    }

    private final WebSocket webSocket;

    y(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public void a(final c_2 callback) {
        webSocket.setStringCallback(callback == null ? null : new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                callback.a(s);
            }
        });
    }

    public void a(final com.c.a.a.a_2 callback) {
        webSocket.setClosedCallback(callback == null ? null : new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                callback.a(ex);
            }
        });
    }

    public void a(String message) {
        webSocket.send(message);
    }

    public void d() {
        webSocket.close();
    }
}
