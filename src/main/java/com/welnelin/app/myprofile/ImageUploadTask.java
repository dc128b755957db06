/*
 * Uploads one local image file with string form fields as a multipart request on a background
 * thread, shows a progress dialog the user cannot cancel, and hands the server's response text to
 * an UploadListener. startUpload checks connectivity, builds the task and runs it with the URL as
 * its only parameter. onPreExecute shows the dialog, doInBackground delegates to
 * uploadInBackground, and onPostExecute delegates to notifyResult, which closes the dialog and
 * reports back on the main thread.
 */
package com.welnelin.app.myprofile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map;

public class ImageUploadTask extends AsyncTask<String, Void, String> {
    private String filePath = null;
    /**
     * Each entry becomes one form field, sent in the map's iteration order; the map must be
     * non-null even when empty, because its key set is iterated directly.
     */
    Map<String, String> formParams = null;
    String fileFieldName = null;
    String progressMessage = null;
    boolean hasError = false;
    Context context;
    ProgressDialog progressDialog;
    ImageUploadTask.UploadListener listener;

    private ImageUploadTask(Context context, String filePath, Map<String, String> formParams, String fileFieldName, ImageUploadTask.UploadListener listener, String progressMessage) {
        this.context = context;
        this.listener = listener;
        this.filePath = filePath;
        this.formParams = formParams;
        this.fileFieldName = fileFieldName;
        this.progressMessage = progressMessage;
    }

    /**
     * Without a network nothing is started and the user sees a connectivity dialog instead, so the
     * listener is not called in that case.
     */
    public static void startUpload(Context context, String filePath, String url, Map<String, String> data, String fieldName, ImageUploadTask.UploadListener listener, String progressMessage) {
        if (AppUtils.isNetworkAvailable(context)) {
            ImageUploadTask imageUploadTask = new ImageUploadTask(context, filePath, data, fieldName, listener, progressMessage);
            // The thread pool executor lets this upload run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor; this URL arrives as params[0] in
            // uploadInBackground.
            imageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        } else {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.internet_not_available));
        }

    }

    protected String uploadInBackground(String... params) {
        AppLog.logDebug(5, "UploadImageTask", "url:" + params[0]);
        String response = null;

        try {
            MultipartUploader uploader = new MultipartUploader(this.context, params[0]);
            Iterator<String> iterator = this.formParams.keySet().iterator();

            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                String fieldValue = (String) this.formParams.get(fieldName);
                AppLog.logDebug(5, "UploadImageTask", fieldName);
                uploader.addField(fieldName, fieldValue);
            }

            // The part's file name is this fixed value whatever the local file is called.
            String fileName = "myImage.jpg";
            File appFile = new File(this.filePath);
            // The whole file is held in memory, in an array sized by the file length narrowed to
            // int.
            byte[] fileData = new byte[(int) appFile.length()];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(appFile));
            buf.read(fileData, 0, fileData.length);
            buf.close();
            uploader.addFile(this.fileFieldName, fileName, fileData);
            uploader.finish();
            response = uploader.readResponse();
            AppLog.logDebug(5, "UploadImageTask", "response:" + response);
        } catch (Exception e) {
            AppLog.logWarning(5, "UploadImageTask", e);
        }

        return response;
    }

    protected void notifyResult(String result) {
        super.onPostExecute(result);
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }

        // The listener receives the result together with the original filePath; result is null
        // when uploadInBackground caught an exception.
        if (!this.hasError) {
            this.listener.onUploadResult(result, this.filePath);
        } else {
            AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_connectivity_issue), this.context.getString(R.string.server_error));
        }

    }

    @Override
    protected String doInBackground(String... urls) {
        return this.uploadInBackground(urls);
    }

    @Override
    protected void onPostExecute(String result) {
        this.notifyResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setMessage(this.progressMessage);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    public interface UploadListener {
        void onUploadResult(String result, String filePath);
    }
}
