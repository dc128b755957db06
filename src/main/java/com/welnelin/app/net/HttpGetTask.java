/*
 * Runs one HTTPS GET off the main thread and hands the body text back on the main thread.
 * startFetch checks connectivity and launches the task on the shared thread pool. onPreExecute
 * resets failed and shows the optional dialog, doInBackground goes through runRequest to fetchUrl,
 * and onPostExecute goes through onResult to cancel the dialog and call the listener. The failed
 * flag is written on the worker thread and read back on the main thread.
 */
package com.welnelin.app.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

public class HttpGetTask extends AsyncTask<String, Void, String> {
	public interface ResultListener {
		/**
		 * failed is true when fetchUrl threw, and response is then null.
		 */
		public void onRequestComplete(boolean failed, String response);
	}

	boolean failed = false;
	ResultListener listener;
	Context context;
	ProgressDialog progressDialog;

	public HttpGetTask(Context context, ResultListener listener, ProgressDialog progressDialog) {
		this.context = context;
		this.listener = listener;
		this.progressDialog = progressDialog;
	}

	/**
	 * create new progress dialog
	 */
	public static ProgressDialog createProgressDialog(Context ac) {
		ProgressDialog pd = new ProgressDialog(ac);

		pd.setMessage(ac.getString(R.string.progress_dialog_message));
		// Non-cancelable, so the back key cannot dismiss it; onResult cancels it once the request
		// ends.
		pd.setCancelable(false);

		return pd;
	}

	/**
	 * starts background GET request to provided url with specified callback
	 * 
	 */
	public static void startFetch(Context context, ResultListener listener, ProgressDialog dialog,
			String url) {

		if (AppUtils.isNetworkAvailable(context)) {
			// THREAD_POOL_EXECUTOR lets several fetches run at once instead of queuing on
			// AsyncTask's default serial executor.
			new HttpGetTask(context, listener, dialog).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
		else {
			// An offline call never reaches the listener, and with a null dialog nothing at all is
			// shown.
			if (dialog != null) {
				AppUtils.showOkDialog(context,
						context.getString(R.string.title_connectivity_issue),
						context.getString(R.string.internet_not_available));
			}
		}
	}

	/**
	 * Fetches data from url passed.
	 * 
	 * @param url
	 *            pointer to the webpage that needs to be fetched
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 */
	public static String fetchUrl(Context context, String url) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {

		InputStream is = null;
		String result = "";
		URL u = new URL(url);
		HttpsURLConnection httpsConn = null;

		URLConnection connection = u.openConnection();
		// Installs a socket factory that trusts only the bundled CA. The cast that follows needs
		// an https URL, because an http URL opens a connection that is not an HttpsURLConnection.
		connection = SslUtils.configureTrustedConnection(context, connection);

		httpsConn = (HttpsURLConnection) connection;
		httpsConn.setRequestMethod("GET");

		// 60000 ms gives 60 seconds each for connecting and for waiting on reads.
		httpsConn.setReadTimeout(60000);
		httpsConn.setConnectTimeout(60000);
		httpsConn.setDoInput(true);

		httpsConn.connect();
		// read response
		try {
		is = httpsConn.getInputStream();

		// getInputStream throws on HTTP error statuses, so those replies arrive at runRequest as
		// exceptions rather than reaching this branch.
		if (is != null) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				result += line;
			}
			is.close();
			return result;
		}
		else {
			return null;
		}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			httpsConn.disconnect();
		}
	}

	// perform network call
	protected String runRequest(String... params) {
		AppLog.logDebug(5, "HTTPGetTask", "doInBackground");

		String ret = null;
		try {
			ret = HttpGetTask.fetchUrl(context, params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}

		return ret;
	}

	// process network result
	protected void onResult(String result) {
		super.onPostExecute(result);

		AppLog.logDebug(5, "HTTPGetTask", "onPostExecute");

		// dismiss progress dialog
		if (progressDialog != null) {
			AppLog.logDebug(5, "HTTPGetTask", "cancel progress dialog");
			progressDialog.cancel();
		}

		// send back result on main thread
		listener.onRequestComplete(failed, result);

	}

	@Override
	protected void onPreExecute() {
		AppLog.logDebug(5, "HTTPGetTask", "onPreExecute");

		failed = false;
		if (progressDialog != null)
			progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		return runRequest(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

}
