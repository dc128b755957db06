/*
 * Prepares an HTTPS connection for the network classes: it gives it a socket factory from a
 * default-initialized TLS context and a hostname verifier that logs each host and then defers to
 * the platform's default verifier.
 */
package com.elvalio.revechatsdk.network;

import android.content.Context;

import com.elvalio.revechatsdk.Utility.DebugLog;

import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUtils {

    private static String TAG = "HttpUtils";

    public static HttpsURLConnection configureHttps(Context context, URLConnection urlConnection) throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null for key managers, trust managers and the random source makes the context
        // use the provider's defaults for each.
        sslContext.init(null, null, null);

        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
        // The verdict is whatever the default hostname verifier returns; this wrapper adds only a
        // debug log line.
        httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                DebugLog.logDebug(TAG, "Approving certificate for " + hostname);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        return httpsURLConnection;
    }


}
