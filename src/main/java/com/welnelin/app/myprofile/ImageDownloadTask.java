/*
 * Posts a JSON body over HTTPS and streams the reply into a file, then hands the file path to a
 * callback on the UI thread. download checks that a network is available and starts the task on
 * the thread-pool executor with the URL as its only parameter. doInBackground unwraps the URL and
 * calls postJsonToFile, which writes the body, copies the response in 1 KB chunks to filePath and
 * sets failed on any exception. onPostExecute passes the null result to handleResult, which reads
 * the shared failed flag to decide whether to store the profile-picture flag and call the
 * callback.
 */
package com.welnelin.app.myprofile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.net.SslUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Uses the raw AsyncTask type, so doInBackground and onPostExecute take Object and cast back to
 * String[] and String themselves.
 */
public class ImageDownloadTask extends
        AsyncTask {

    Context context;
    String filePath;
    JSONObject requestBody;
    DownloadCallback callback;
    /**
     * Set by the background thread in postJsonToFile and read afterwards on the UI thread in
     * handleResult; nothing in this class resets it to false.
     */
    boolean failed=false;

    /**
     * Private, so instances are created only through download, which does the network check first.
     */
    private ImageDownloadTask(Context context, DownloadCallback callback,
                              String filePath, JSONObject requestBody) {
        this.context = context;
        this.callback=callback;
        this.filePath = filePath;
        this.requestBody = requestBody;
    }

    public interface DownloadCallback{
        public void onResult(String target);
    }

    /**
     * When no network is available, no task starts and the callback is not called; the only trace
     * is the debug log.
     */
    public static void download(Context context, DownloadCallback callback,
                                String filePath, JSONObject body, String url) {

        if (AppUtils.isNetworkAvailable(context)){

            new ImageDownloadTask(context, callback, filePath, body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});


        } else {

            AppLog.logDebug(5, "DownloadImageTask",
                    "Internet Not Available");

        }
    }

    /**
     * Only urls[0] is read. The method returns null on both paths, so success or failure reaches
     * handleResult only through the failed field.
     */
    protected String postJsonToFile(String... urls) {

        InputStream input = null;
        OutputStream output = null;
        HttpsURLConnection httpsURLConnection;

        try {
            URL url = new URL(urls[0]);
            Log.d("DownloadImageTask", "url:" + url.toString());

            URLConnection urlConnection = url.openConnection();

            urlConnection = SslUtils.configureTrustedConnection(context,
                    urlConnection);

            // For a URL whose connection is not an HttpsURLConnection, this cast throws, and the
            // catch below turns that into failed=true.
            httpsURLConnection = ((HttpsURLConnection) urlConnection);
            httpsURLConnection.setRequestMethod("POST");

            // Both timeouts are 60000 ms, which is 60 seconds each.
            httpsURLConnection.setReadTimeout(60000);
            httpsURLConnection.setConnectTimeout(60000);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setRequestProperty("Content-Type",
                    "application/json");

            httpsURLConnection.setDoOutput(true);

            // The body must be written before getInputStream, which sends the request and waits
            // for the reply. The body is sent as UTF-8.
            DataOutputStream output1 = new DataOutputStream(
                    httpsURLConnection.getOutputStream());
            output1.write(requestBody.toString().getBytes("UTF-8"));
            output1.flush();
            output1.close();

            // getOutputStream above has already connected, so this call does not open a second
            // connection.
            httpsURLConnection.connect();

            // download the file
            input = httpsURLConnection.getInputStream();
            input = new BufferedInputStream(input, 8192);
            output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // read returns -1 at end of stream, and each pass writes only the count bytes just
            // read. For example, a final read of 300 bytes writes 300, not the whole 1024-byte
            // buffer.
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);

            }

            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // Any failure, whether in the URL, the connection, the body write or the copy, ends up
            // here. The partly written file at filePath is left as it is.
            Log.e("DownloadImageTask", "Error: " + e.getMessage());
            failed=true;
            if (output != null) {
                try { output.close(); } catch (Exception ignored) { }
            }
            if (input != null) {
                try { input.close(); } catch (Exception ignored) { }
            }
        }

        return null;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        // The callback runs only on success, after the profile picture is marked as downloaded.
        if(!failed) {
            AppLog.logDebug(5, "DownloadImageTask",
                    "Download Success");

            // The flag is stored as false before the callback runs, so the callback already sees
            // the updated preference.
            AppSharedPreferences.saveProfilePicFlag(context, false);
            callback.onResult(filePath);
        }
        else
            AppLog.logDebug(5, "DownloadImageTask",
                    "Server Error");

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return postJsonToFile((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String)result);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }
}
