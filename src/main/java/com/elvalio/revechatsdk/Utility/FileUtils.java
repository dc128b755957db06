/*
 * File helpers for chat attachments: human-readable sizes, extension and MIME lookup from a Uri or
 * a path, stream copying, and receive directories under the folder from Utils.getAppStorageDir.
 * The directory getters call mkdir on their folder before returning its path and ignore mkdir's
 * result.
 */
package com.elvalio.revechatsdk.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elvalio.revechatsdk.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static String TAG = "FileUtils";

    public static String formatFileSize(long bytes, boolean useSI) {
        int unit = useSI ? 1000 : 1024;
        String dataSize;
        // Values below one unit print as plain bytes, for example "999 B" under SI.
        if (bytes < unit) {
            dataSize = bytes + " B";
        } else {
            // exp is the largest power of unit not above bytes. For 1,500,000 bytes with SI, log
            // ratio ≈ 2.06 truncates to 2, giving prefix 'M' and "1.5 MB". With 1024, 1536 bytes
            // gives exp 1 and "1.5 KiB".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ("KMGTPE").charAt(exp - 1) + (useSI ? "" : "i");
            dataSize = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        return dataSize;
    }

    public static String getFileProviderAuthority(Context context) {
        // The authority is a fixed prefix plus the host app's package name, so each app that
        // embeds the library gets a distinct provider authority.
        String authority = "com.elvalio.revechatsdk.fileprovider." + com.elvalio.revechatsdk.Utility.Utils.getPackageName2(context);
        DebugLog.logDebug(TAG, "authority:" + authority);

        return authority;
    }

    public static String getExtensionFromUri(Context context, Uri uri) {
        ContentResolver contentResolver;
        String extension;
        // For content: Uris, the ContentResolver's MIME type is mapped back to an extension. Any
        // other scheme takes the extension from the file name in the path.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            contentResolver = context.getContentResolver();
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    }

    public static String getExtensionFromPath(String path) {
        String filename;
        // Returns the text after the last dot anywhere in the path, or null when the path has no
        // dot.
        if (path.lastIndexOf(".") != -1) {
            filename = path.substring(path.lastIndexOf(".") + 1);
        } else {
            filename = null;
        }

        return filename;
    }

    public static void copyUriToFile(Context context, Uri uriFrom, String pathTo) throws IOException {
        ContentResolver cr = context.getContentResolver();
        try (InputStream in = cr.openInputStream(uriFrom);
             OutputStream out = new FileOutputStream(pathTo)) {
            // Copies in 1 KB chunks until read returns no bytes. Try-with-resources closes both
            // streams even when a read or write throws, and the IOException still reaches the
            // caller.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static void copyFile(String sourceFile, String destinationFile) throws IOException {
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static String getThumbDir(Context context) {
        String dir = getImagesReceiveDir(context);
        new File(dir + "/" + context.getString(AppResources.StringRes.revechatsdk_thumb)).mkdir();
        dir = dir + "/" + context.getString(AppResources.StringRes.revechatsdk_thumb);
        return dir;
    }

    public static String getMimeTypeFromUri(Context context, Uri uri) {
        // For content Uris, this returns whatever type the provider reports. Other schemes
        // recognise only pdf, txt, doc and docx by extension and leave null for everything else.
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String extension;
            DebugLog.logDebug(TAG, "Scheme is not content uri");
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            DebugLog.logDebug(TAG, "extention:" + extension);

            if (extension.equalsIgnoreCase("pdf")) {
                mimeType = "application/pdf";
            } else if (extension.equalsIgnoreCase("txt")) {
                mimeType = "text/plain";
            } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
                mimeType = "application/msword";
            }
        }
        return mimeType;
    }

    public static String getMimeTypeFromPath(String path) {
        String mimeType;
        if (path.lastIndexOf(".") != -1) {
            String extension = path.substring(path.lastIndexOf(".") + 1);
            // The extension is lowercased before lookup, so "PNG" and "png" resolve the same. A
            // path with no dot yields null.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else {
            mimeType = null;
        }
        return mimeType;
    }

    public static String getImagesReceiveDir(Context context) {
        String dir = Utils.getAppStorageDir(context);
        new File(dir + "/" + context.getString(AppResources.StringRes.revechatsdk_images_receive)).mkdir();
        dir = dir + "/" + context.getString(AppResources.StringRes.revechatsdk_images_receive);
        return dir;
    }

    public static String getFileName(String filePath) {
        // Returns everything after the last slash. With no slash, lastIndexOf gives -1 and
        // substring(0) keeps the whole string.
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    public static String getDocReceiveDir(Context context) {
        String dir = Utils.getAppStorageDir(context);

        new File(dir + "/" + context.getString(AppResources.StringRes.revechatsdk_doc_receive)).mkdir();
        dir = dir + "/" + context.getString(AppResources.StringRes.revechatsdk_doc_receive);
        return dir;
    }
}
