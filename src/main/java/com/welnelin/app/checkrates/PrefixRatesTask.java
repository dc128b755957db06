/*
 * Posts a destination number to the rate endpoint on a background thread and hands the raw reply
 * text back on the UI thread. requestPrefixRates builds the request body and starts a task.
 * doInBackground passes to fetchRates, which calls sendRequest, and onPostExecute passes to
 * deliverResult, which invokes the callback. The failed flag is reset in onPreExecute and set only
 * when sendRequest throws, so the callback sees failed true exactly when an exception occurred.
 */
package com.welnelin.app.checkrates;

import android.content.Context;
import android.os.AsyncTask;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.SslUtils;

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

public class PrefixRatesTask extends AsyncTask {

    private Context context;
    JSONObject requestBody;
    PrefixRatesCallback callback;
    boolean failed = false;

    public PrefixRatesTask(Context context, PrefixRatesCallback callback, JSONObject requestBody) {
        this.context = context;
        this.callback = callback;
        this.requestBody = requestBody;
    }

    public interface PrefixRatesCallback {
        public void onRateResult(boolean failed, String result);
    }

    /**
     * Adds the auth key and version name to the caller's body object, so the object passed in is
     * changed. The connection returned by SslUtils is cast to HttpsURLConnection, so it must be
     * one or the cast throws.
     */
    public static String sendRequest(Context context, String url, JSONObject requestBody) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        requestBody.put("authKey", AppSharedPreferences.getAuthenticationToken(context));
        requestBody.put("versionId", AppUtils.getAppVersionName(context));

        // The auth key is left out of the log
        JSONObject loggedBody = new JSONObject(requestBody.toString());
        loggedBody.remove("authKey");
        AppLog.logDebug(5, "CheckRatesHTTPTask", "dataToSend:" + loggedBody.toString());

        URL urlObj = new URL(url);
        URLConnection conn = urlObj.openConnection();

        conn = SslUtils.configureTrustedConnection(context, conn);

        ((HttpsURLConnection) conn).setRequestMethod("POST");
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        // Getting the output stream opens the connection, so the later connect() call has no
        // further effect. The body is fully written and closed before the reply is read.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        try {
            wr.writeBytes(requestBody.toString());
            wr.flush();
        } finally {
            wr.close();
        }

        conn.connect();

        // For HTTP error status codes (400 and above), getInputStream throws. fetchRates turns
        // that into failed true with a null result.
        InputStream stream = conn.getInputStream();

        String result = null;

        if (stream != null) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        stream));
                String line = "";
                result = "";
                // Lines are joined with no separator, so the line breaks in the reply are dropped.
                // An empty body yields "" rather than null.
                while ((line = bufferedReader.readLine()) != null)
                    result += line;
            } finally {
                stream.close();
            }
        }

        return result;
    }

    public static void requestPrefixRates(Context context, PrefixRatesCallback resultCallback, String number) {

        // When offline, a dialog is shown and no task starts, so the callback is never invoked for
        // this call.
        if (AppUtils.isNetworkAvailable(context)) {
            AppLog.logDebug(5, "CheckRatesHTTPTask", "numberPrefix:" + number);

            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("tnumber", AppSharedPreferences.getUserId(context));
                requestBody.put("destNum", number);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PrefixRatesTask dataTask = new PrefixRatesTask(context, resultCallback, requestBody);
            // The thread pool executor lets several requests run at once instead of queueing them.
            // The URL is passed in a String[], so the cast of the params array in doInBackground
            // succeeds.
            dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApiEndpoints.getDestNumberCostUrl});
        }
        else {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.internet_not_available));
        }
    }

    protected String fetchRates(String... targetUrl) {
        AppLog.logDebug(5, "CheckRatesHTTPTask", "doInBackground");

        String result = null;

        try {
            result = sendRequest(context, targetUrl[0], requestBody);
        }
        catch (Exception ex) {
            AppLog.logWarning(5, "CheckRatesHTTPTask", ex);
            failed = true;
        }

        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchRates((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String)result);
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        AppLog.logDebug(5, "CheckRatesHTTPTask", "onPostExecute:" + result);
        callback.onRateResult(failed, result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.logDebug(5, "CheckRatesHTTPTask", "onPreExecute");
        // Reset on the UI thread before doInBackground runs, so each run starts as not failed.
        failed = false;
    }
}
