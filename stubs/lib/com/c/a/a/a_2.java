// Stand-in for AndroidAsync's CompletedCallback under its shrunk name com.c.a.a.a_2 (the shrunk
// AndroidAsync is not served; the real one, com.koushikdutta.async 2.2.1, is). y hands it on to
// com.koushikdutta.async.callback.CompletedCallback: a(Exception) = onCompleted(Exception).
package com.c.a.a;

public interface a_2 {
    void a(Exception ex);
}
