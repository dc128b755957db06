/*
 * Implements a HostnameVerifier whose verify logs the host name and returns true for every host
 * and session.
 */
package com.welnelin.app.net;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class TrustAllHostnameVerifier implements HostnameVerifier {
	/**
	 * To allow server verify
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Approve everything
		Log.i("RestUtilImpl", "Approving certificate for " + hostname);
		return true;
	}
}
