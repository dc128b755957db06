/*
 * Downloads one URL over HTTPS to a local file on a background AsyncTask and reports the outcome
 * to a callback on the main thread. execute checks connectivity and either starts the task or
 * shows a toast. doInBackground streams the response into destinationPath and records any error in
 * the failed flag. onPostExecute then passes failed and the path to DownloadCallback. The task's
 * String result is always null, so failed is the only success signal.
 */
package com.elvalio.revechatsdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.Utils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends AsyncTask<String, Void, String> {


    /**
     * failed is written on the background thread in downloadFile and read later on the main thread
     * in notifyResult; AsyncTask orders these two steps.
     */
    DownloadCallback callback;
    Context context;
    String destinationPath;
    boolean failed = false;


    private FileDownloadTask(Context context, String destinationPath, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
        this.destinationPath = destinationPath;
    }

    /**
     * When no network is available, no task is created and the callback is never invoked, so
     * callers get only the toast.
     */
    public static void execute(Context context, String fileUrl, String destinationPath, DownloadCallback callback) {

        DebugLog.logDebug("DownloadFileTask", "executeTask");

        if (Utils.isNetworkAvailable(context)) {
            FileDownloadTask downloadFileTask = new FileDownloadTask(context, destinationPath, callback);
            // On API 11 and later, executeOnExecutor with THREAD_POOL_EXECUTOR lets downloads run
            // in parallel. Plain execute on those versions would queue them one after another on a
            // single serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                DebugLog.logDebug("DownloadFileTask", "greater then or equels api level 11");
                downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
            } else {
                DebugLog.logDebug("DownloadFileTask", "less then api level 11");
                downloadFileTask.execute(fileUrl);
            }
        } else {
            DebugLog.logDebug("DownloadFileTask", "Internet Not Available");
            Toast.makeText(context, R.string.revechatsdk_no_internet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only fileUrls[0] is used. The method always returns null, and any exception is logged and
     * turned into failed = true.
     */
    protected String downloadFile(String... fileUrls) {
        try {
            URL url = new URL(fileUrls[0]);

            Log.d("DownloadFileTask", "url:" + url.toString());

            URLConnection connection = url.openConnection();

            // configureHttps casts the connection to HttpsURLConnection, so a non-HTTPS URL throws
            // here and is reported through the failed flag.
            HttpsURLConnection urlConnection = HttpUtils.configureHttps(context, connection);
            InputStream is = null;
            OutputStream output = null;
            try {
            // Both timeouts are 60000 ms, which is 60 seconds, for connecting and for each read.
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);
            urlConnection.connect();

            is = urlConnection.getInputStream();
            BufferedInputStream input = new BufferedInputStream(is, 8192);
            output = new FileOutputStream(destinationPath);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; count can be
            // smaller than the buffer, so only the first count bytes are written.
            byte buffer[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                output.write(buffer, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            } finally {
                try {
                    if (output != null) output.close();
                } finally {
                    try {
                        if (is != null) is.close();
                    } finally {
                        urlConnection.disconnect();
                    }
                }
            }

        } catch (Exception ex) {
            DebugLog.logException("DownloadFileTask", ex);
            failed = true;
        }

        return null;
    }

    /**
     * Runs on the main thread. It reports the failed flag and destinationPath rather than the
     * result string, which is always null.
     */
    protected void notifyResult(String result) {
        super.onPostExecute(result);

        if (callback != null) {
            callback.onDownloadFinished(failed, destinationPath);
        }
    }


    @Override
    protected String doInBackground(String... strings) {
        return downloadFile(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        notifyResult(s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Called once per executed task on the main thread. failed is true when any exception
     * occurred, and filePath is the destination path that was passed in.
     */
    public interface DownloadCallback {
        public void onDownloadFinished(boolean failed, String filePath);
    }
}
