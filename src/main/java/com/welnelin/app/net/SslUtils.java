/*
 * Restricts HTTPS connections to a single CA certificate shipped in the app's assets.
 * configureTrustedConnection gets a key store holding only that certificate from
 * loadCertificateStore, turns it into trust managers and a TLS context, and sets the context's
 * socket factory on the given connection. A server whose chain does not lead to that CA fails the
 * handshake. The asset is read and the context rebuilt on every call.
 */
package com.welnelin.app.net;

import android.content.Context;

import com.welnelin.app.AppConfig;
import com.welnelin.app.Utility.AppLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {
	private static String TAG = "WebTaskUtils";

	/**
	 * Builds a key store holding the bundled CA certificate.
	 * 
	 * @return {@link KeyStore}
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private static KeyStore loadCertificateStore(Context context) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The stream is closed in the finally block even when parsing fails, and
		// generateCertificate reads only the first certificate in the file.
		InputStream caInput = context.getAssets().open(AppConfig.certFileName);
		Certificate ca;
		try {
			ca = cf.generateCertificate(new BufferedInputStream(caInput));
		} finally {
			caInput.close();
		}
		AppLog.logInfo(5, TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// load(null, null) initializes an empty store, which must happen before any entry can be
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		return keyStore;
	}

	public static HttpsURLConnection configureTrustedConnection(Context context,
			URLConnection connection) throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

		// Create an SSLContext that uses our TrustManager
		KeyStore keyStore = loadCertificateStore(context);
		tmf.init(keyStore);

		SSLContext context2 = SSLContext.getInstance("TLS");
		TrustManager[] managers = tmf.getTrustManagers();
		// Null key managers mean no client certificate is offered, and a null SecureRandom selects
		// the default source.
		context2.init(null, managers, null);

		HttpsURLConnection httpsConn = null;
		httpsConn = (HttpsURLConnection) connection;
		// The platform's default hostname check stays in force, so the server certificate must
		// also match the requested host.
		httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		httpsConn.setSSLSocketFactory(context2.getSocketFactory());

		return httpsConn;
	}

}
