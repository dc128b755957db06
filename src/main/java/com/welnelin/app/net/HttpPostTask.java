/*
 * Sends a JSON object by HTTPS POST on a background thread and returns the response text to a
 * listener on the main thread. It follows the same lifecycle as the GET task. startPost hides the
 * keyboard and checks connectivity, onPreExecute resets failed and shows the dialog, runRequest
 * calls postJson, and onResult cancels a showing dialog and reports failed with the result.
 * postJson adds the stored auth token and the app version to the caller's object before sending,
 * so that same object is changed by the call.
 */
package com.welnelin.app.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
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

import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostTask extends AsyncTask<String, Void, String> {
	public interface PostResultListener {
		public void onRequestComplete(boolean failed, String response);
	}

	boolean failed = false;
	PostResultListener listener;
	Context context;
	/**
	 * Sent by postJson and changed in place by it. A null payload makes postJson throw, and
	 * runRequest reports that as a failure.
	 */
	JSONObject payload;
	ProgressDialog progressDialog;

	public HttpPostTask(Context context, PostResultListener responseListener,
			ProgressDialog progressDialog, JSONObject payload) {
		this.context = context;
		this.listener = responseListener;
		this.progressDialog = progressDialog;
		this.payload = payload;
	}

	/**
	 * create new progress dialog
	 */
	public static ProgressDialog createProgressDialog(Context ac) {
		ProgressDialog pd = new ProgressDialog(ac);

		pd.setMessage(ac.getString(R.string.progress_dialog_message));
		pd.setCancelable(false);

		return pd;
	}

	/**
	 * Sends data to url specified using HTTP POST and returns response string.
	 * 
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 * @throws JSONException
	 */
	public static String postJson(Context context, String url, JSONObject dataToSend)
			throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, JSONException {
		String response = "";
		HttpsURLConnection httpsConn = null;

		// put modifies dataToSend itself, so a caller reusing the object afterwards sees authKey
		// and versionId in it. Any authKey already present is overwritten.
		dataToSend.put("authKey", AppSharedPreferences.getAuthenticationToken(context));

		dataToSend.put("versionId", AppUtils.getAppVersionName(context));

		// Re-parsing the serialized JSON gives an independent copy, so removing authKey for the
		// debug log leaves the token in the body that is sent.
		JSONObject logged = new JSONObject(dataToSend.toString());
		logged.remove("authKey");
		AppLog.logDebug(5, "HTTPPostTask", "dataToSend:" + logged.toString());

		URL u = new URL(url);

		URLConnection connection = u.openConnection();
		connection = SslUtils.configureTrustedConnection(context, connection);

		httpsConn = (HttpsURLConnection) connection;
		httpsConn.setRequestMethod("POST");

		httpsConn.setReadTimeout(60000);
		httpsConn.setConnectTimeout(60000);
		httpsConn.setDoInput(true);

		httpsConn.setRequestProperty("Content-Type", "application/json");

		// setDoOutput must be set before getOutputStream, which itself opens the connection; the
		// later connect() call then has no further effect.
		httpsConn.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(httpsConn.getOutputStream());
		// UTF-8, as JSON is read: writeBytes would keep only the low byte of each char.
		wr.write(dataToSend.toString().getBytes("UTF-8"));
		wr.flush();
		wr.close();

		httpsConn.connect();
		// read response
		try {
			InputStream is = httpsConn.getInputStream();

			if (is != null) {

				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = "";
					while ((line = reader.readLine()) != null) {
						response += line;
					}
				} finally {
					is.close();
				}
				return response;
			}
			else {
				return null;
			}
		} finally {
			httpsConn.disconnect();
		}
	}

	/**
	 * starts PostJson operation with specified result callback
	 * 
	 */
	public static void startPost(Context context, PostResultListener responseListener,
			ProgressDialog progressDialog, JSONObject dataToSend, String url) {

		// Only an Activity offers a window to hide the keyboard from, so other contexts skip this
		// step.
		if (context instanceof Activity)
			AppUtils.hideKeyboard((Activity) context);

		if (AppUtils.isNetworkAvailable(context)) {
			AppLog.logDebug(5, "HTTPPostTask", "url:" + url);
			// start post on the thread pool executor
			new HttpPostTask(context, responseListener, progressDialog, dataToSend)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
		else {
			// As with the GET task, an offline request never calls the listener, and it shows an
			// alert only when a dialog was supplied.
			if (progressDialog != null) {
				AppUtils.showOkDialog(context,
						context.getString(R.string.title_connectivity_issue),
						context.getString(R.string.internet_not_available));
			}
		}
	}

	// perform network call
	protected String runRequest(String... params) {
		AppLog.logDebug(5, "HTTPPostTask", "doInBackground");

		String ret = null;
		try {
			ret = HttpPostTask.postJson(context, params[0], this.payload);
		} catch (Exception e) {
			AppLog.logWarning(5, "HTTPPostTask", e);
			// Any exception ends here with a null result, including a JSONException from put or an
			// HTTP error status raised as IOException.
			failed = true;
		}

		return ret;
	}

	// process network result
	protected void onResult(String result) {
		super.onPostExecute(result);

		AppLog.logDebug(5, "HTTPPostTask", "onPostExecute");

		// dismiss progress dialog
		if (progressDialog != null && progressDialog.isShowing()) {
			AppLog.logDebug(5, "HTTPPostTask", "cancel progress dialog");
			progressDialog.cancel();
		}

		// send back result on main thread
		listener.onRequestComplete(failed, result);

	}

	@Override
	protected void onPreExecute() {
		AppLog.logDebug(5, "HTTPPostTask", "onPreExecute");
		failed = false;

		if (progressDialog != null) {
			AppLog.logDebug(5, "HTTPPostTask", "showing progress dialog");
			progressDialog.show();
		}

		super.onPreExecute();
		AppLog.logDebug(5, "HTTPPostTask", "after PreExecute super");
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
