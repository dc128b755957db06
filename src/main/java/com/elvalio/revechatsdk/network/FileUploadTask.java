/*
 * Uploads one file, given as a path or a content Uri, as a multipart POST, then records and
 * announces it in the chat. upload checks connectivity and starts the task. onPreExecute shows a
 * non-cancelable progress dialog. doInBackground reads the whole file into memory and posts it
 * along with any params fields. On success, onPostExecute copies the file into app storage,
 * inserts a local message, parses the JSON reply for the file URL and optional thumb URL, and
 * sends a file message through ChatApi. On failure it shows the no-internet toast.
 */
package com.elvalio.revechatsdk.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.ui.ChatApi;
import com.elvalio.revechatsdk.ui.ChatFragment;
import com.elvalio.revechatsdk.ui.MessageInfo;
import com.elvalio.revechatsdk.ui.ChatUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<String, Void, String> {

    /**
     * Exactly one of filePath and fileUri is non-null, depending on which constructor created the
     * task.
     */
    private String filePath = null;

    private Uri fileUri = null;
    Map<String, String> params = null;
    ProgressDialog progressDialog;
    String uploadUrl = null;
    /**
     * Set on the background thread in uploadFile and read on the main thread in onUploadFinished.
     */
    boolean failed = false;

    Context context;

    private FileUploadTask(Context context, Uri fileUri, String uploadUrl) {
        this.context = context;
        this.fileUri = fileUri;
        this.uploadUrl = uploadUrl;
    }

    private FileUploadTask(Context context, String filePath, String uploadUrl) {
        this.context = context;
        this.filePath = filePath;
        this.uploadUrl = uploadUrl;
    }

    /**
     * Copies the Uri's content to <app storage>/<doc folder>/<timestamp>.<extension>; for example,
     * timestamp 1234 and extension pdf give .../1234.pdf. It then inserts a local message with
     * that path, the same timestamp and type code 5. Returns null if an exception happens before
     * the path is built, and returns the path even when a later step such as the copy throws.
     */
    private String saveFileFromUri(Context context, Uri uri) {

        String destinationDir = Utils.getAppStorageDir(context);
        String filePath = null;

        try {

            String extension = FileUtils.getExtensionFromUri(context, uri);

            DebugLog.logDebug("UploadFileTask", "Extension:" + extension);

            File dir = new File(destinationDir + "/" + context.getString(R.string.revechatsdk_doc));
            // mkdir creates only the last directory level, and its result is ignored, so an
            // existing folder is fine.
            dir.mkdir();

            long timeStamp = System.currentTimeMillis();
            filePath = destinationDir + "/" + context.getString(R.string.revechatsdk_doc) + "/" + timeStamp + "." + extension;
            FileUtils.copyUriToFile(context, uri, filePath);

            MessageInfo chatMessage = new MessageInfo(filePath, timeStamp, 5);
            ChatUtils.insertMessage(context, chatMessage);

        } catch (Exception ex) {
            DebugLog.logException("UploadFileTask", ex);
        }

        return filePath;
    }

    /**
     * Same scheme as saveFileFromUri, but it uses the images folder, takes the extension from the
     * source path, copies with copyFile and inserts the local message with type code 3.
     */
    private String saveImageFromPath(Context context, String sourcePath) {
        String filePath = null;

        String destinationDir = Utils.getAppStorageDir(context);

        try {
            File dir = new File(destinationDir + "/" + context.getString(R.string.revechatsdk_images));
            dir.mkdir();

            long time = System.currentTimeMillis();
            filePath = destinationDir + "/" + context.getString(R.string.revechatsdk_images) + "/" + time + "." + FileUtils.getExtensionFromPath(sourcePath);
            FileUtils.copyFile(sourcePath, filePath);

            MessageInfo chatMessage = new MessageInfo(filePath, time, 3);
            ChatUtils.insertMessage(context, chatMessage);
        } catch (Exception ex) {
            DebugLog.logException("UploadFileTask", ex);
        }

        return filePath;
    }


    /**
     * Both upload overloads differ only in the file source. url is the request endpoint, while
     * uploadUrl ends up as the form field name of the file part.
     */
    public static void upload(Context context, Uri fileUri, String url, String uploadUrl) {
        if (Utils.isNetworkAvailable(context)) {
            FileUploadTask sendTextTask = new FileUploadTask(context, fileUri, uploadUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) sendTextTask.execute(url);
            else
                sendTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else
            Toast.makeText(context, context.getString(R.string.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
    }

    public static void upload(Context context, String filePath, String url, String uploadUrl) {
        if (Utils.isNetworkAvailable(context)) {
            FileUploadTask sendTextTask = new FileUploadTask(context, filePath, uploadUrl);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) sendTextTask.execute(url);
            else
                sendTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else
            Toast.makeText(context, context.getString(R.string.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
    }

    /**
     * Request bodies must be written in this order: text fields, then the file part, then
     * finishBody to write the closing boundary, and only then readResponse. Any exception sets
     * failed, and the result is then null.
     */
    protected String uploadFile(String... urls) {

        DebugLog.logDebug("UploadFileTask", "url:" + urls[0]);

        String resultStr = null;
        InputStream openedStream = null;
        try {

            MultipartRequest req = new MultipartRequest(context, urls[0]);

            if (params != null) {
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    DebugLog.logDebug("UploadFileTask", key + " : " + value);
                    req.addField(key, value);
                }
            }

            FileInputStream fileInputStream = null;
            String fileExtension = null;
            if (filePath != null) {
                File sourceFile = new File(filePath);
                fileInputStream = new FileInputStream(sourceFile);
                openedStream = fileInputStream;
                fileExtension = FileUtils.getExtensionFromPath(filePath);
            } else {
                openedStream = context.getContentResolver().openInputStream(fileUri);
                // The Uri stream is used as a FileInputStream so that its channel size can be
                // read. Any other stream type throws here and is caught below as a failure.
                fileInputStream = (FileInputStream) openedStream;
                fileExtension = FileUtils.getExtensionFromUri(context, fileUri);
            }

            // The buffer is sized from the channel size and filled with a single read of
            // bArray.length bytes.
            int bytesAvailable = (int) fileInputStream.getChannel().size();
            BufferedInputStream bis = new BufferedInputStream(fileInputStream);
            byte[] bArray = new byte[bytesAvailable];
            bis.read(bArray, 0, bArray.length);
            bis.close();

            // The part is named after uploadUrl and has the filename "myFile." plus the extension;
            // for example, extension png gives myFile.png.
            req.addFile(uploadUrl, "myFile." + fileExtension, bArray);
            req.finishBody();
            resultStr = req.readResponse();

            DebugLog.logDebug("UploadFileTask", "response:" + resultStr);

        } catch (Exception ex) {
            DebugLog.logException("UploadFileTask", ex);
            failed = true;
        } finally {
            // openedStream refers to the same stream as fileInputStream in both branches, so this
            // close covers either source.
            if (openedStream != null) {
                try {
                    openedStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return resultStr;
    }

    /**
     * Runs on the main thread after uploadFile. It dismisses the dialog first so that the dialog
     * closes on both success and failure.
     */
    protected void onUploadFinished(String response) {
        super.onPostExecute(response);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!failed) {

            String filename = null;
            String thumbnailUrl = null;
            String url = null;

            String mimeType = null;

            // Tries the Uri first and falls back to the path; one of the two is always set by the
            // constructors.
            if (fileUri != null)
                mimeType = FileUtils.getMimeTypeFromUri(context, fileUri);
            else if (filePath != null)
                mimeType = FileUtils.getMimeTypeFromPath(filePath);

            // Images given as a path go to saveImageFromPath. Everything else goes to
            // saveFileFromUri, with a path turned into a file Uri.
            if (mimeType.contains("image") && filePath != null) {
                filename = saveImageFromPath(context, filePath);
            } else {
                filename = saveFileFromUri(context, fileUri != null ? fileUri : Uri.fromFile(new File(filePath)));
            }

            ChatFragment.autoScroll = true;

            File file = new File(filename);
            // Integer division truncates: 1500 bytes gives 1 KB, and 900 bytes gives 0.
            long fileSizeKb = file.length() / 1024;
            DebugLog.logDebug("UploadFileTask", "file size:" + fileSizeKb);

            try {
                // The response must be JSON with a file key, and thumb is optional. On a parse
                // error no file message is sent.
                JSONObject jsonObject = new JSONObject(response);
                url = jsonObject.getString("file");
                if (jsonObject.has("thumb"))
                    thumbnailUrl = jsonObject.getString("thumb");
                // Sends the local copy's file name, the size in KB, the server URL from the file
                // key and the thumbnail URL, which is null when thumb is absent.
                ChatApi.sendFileMessage(FileUtils.getFileName(filename), fileSizeKb, url, thumbnailUrl);
            } catch (JSONException e) {
                DebugLog.logException("UploadFileTask", e);
            }
        } else {
            // Any upload failure, whatever its cause, shows the no-internet message.
            Toast.makeText(context, context.getString(R.string.revechatsdk_no_internet), Toast.LENGTH_LONG).show();
        }


    }

    @Override
    protected String doInBackground(String... strings) {
        return uploadFile(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        onUploadFinished(s);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is built from the task's context and cannot be cancelled, so it stays up
        // until onUploadFinished dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.revechatsdk_uploading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
