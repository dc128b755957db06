package com.elvalio.revechatsdk.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.elvalio.revechatsdk.R;
import com.elvalio.revechatsdk.Utility.DateTimeParts;
import com.elvalio.revechatsdk.Utility.DebugLog;
import com.elvalio.revechatsdk.Utility.FileUtils;
import com.elvalio.revechatsdk.Utility.Utils;
import com.elvalio.revechatsdk.g.ChatMessage;
import com.elvalio.revechatsdk.network.FileDownloadTask;
import com.elvalio.revechatsdk.storage.ChatTable;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Chat table access and the helpers the chat screens share: storing and counting rows, turning
 * agent messages into rows, images for upload, and time labels.
 */
public class ChatUtils {
    private static final String TAG = "ChatUtils";

    /**
     * Row types of the chat table (see ChatListCursorAdapter).
     */
    private static final int TYPE_TEXT_IN = 2;
    private static final int TYPE_LOCATION = 6;
    private static final int TYPE_IMAGE_IN = 7;
    private static final int TYPE_DOC_IN = 8;

    /**
     * Longest side of an image sent to the agent, in pixels.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Stores one row. The message text is the info's name, the peer id its local path and the
     * peer name its remote path. A received image also starts the download of its thumbnail.
     */
    public static void insertMessage(Context context, MessageInfo messageInfo) {
        ContentValues values = new ContentValues();
        values.put(ChatTable.KEY_PEER_ID, messageInfo.getLocalPath());
        values.put(ChatTable.KEY_PEER_NAME, messageInfo.getRemotePath());
        values.put(ChatTable.KEY_MESSAGE, messageInfo.getName());
        values.put(ChatTable.KEY_MESSAGE_TYPE, (int) messageInfo.getType());
        values.put(ChatTable.KEY_TIME, messageInfo.getTime());
        context.getContentResolver().insert(ChatTable.getChatUri(context), values);

        if (messageInfo.getType() == TYPE_IMAGE_IN) {
            downloadThumb(context, messageInfo.getName());
        }
    }

    /**
     * The list shows a received image only once its thumbnail is in the thumb folder, so it is
     * fetched as soon as the message is stored; the list refreshes when it arrives.
     */
    private static void downloadThumb(final Context context, String message) {
        try {
            String thumb = new JSONObject(message).getString("thumb");
            String thumbDir = FileUtils.getThumbDir(context);
            String thumbPath = thumbDir + "/" + thumb;
            // The name comes from the server; only paths inside the thumb folder are written.
            if (!new File(thumbPath).getCanonicalPath().startsWith(new File(thumbDir).getCanonicalPath() + File.separator)) {
                DebugLog.logError(TAG, "thumb outside folder:" + thumb);
                return;
            }
            FileDownloadTask.execute(context, "https://dashboard.example:8090/files//" + thumb, thumbPath, new FileDownloadTask.DownloadCallback() {
                @Override
                public void onDownloadFinished(boolean failed, String filePath) {
                    DebugLog.logDebug(TAG, "thumb downloaded:" + filePath + " failed:" + failed);
                    context.sendBroadcast(new Intent("refresh_list"));
                }
            });
        } catch (Exception e) {
            DebugLog.logException(TAG, e);
        }
    }

    /**
     * An agent message as a row. Text becomes an incoming text row; a JSON object body becomes a
     * location (lat/lon), received image (with thumb) or received document row holding that JSON.
     */
    public static MessageInfo createAgentMessage(ChatMessage chatMessage) {
        Object body = chatMessage.getBody();
        String text;
        int type;
        if (body instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) body;
            text = new Gson().toJson(body);
            if (map.containsKey("lat") && map.containsKey("lon")) {
                type = TYPE_LOCATION;
            } else if (map.get("thumb") != null) {
                type = TYPE_IMAGE_IN;
            } else {
                type = TYPE_DOC_IN;
            }
        } else {
            text = body == null ? "" : String.valueOf(body);
            type = TYPE_TEXT_IN;
        }

        long time = System.currentTimeMillis();
        try {
            if (chatMessage.getTimestamp() != null) {
                time = Long.parseLong(chatMessage.getTimestamp());
            }
        } catch (NumberFormatException e) {
            DebugLog.logException(TAG, e);
        }

        MessageInfo messageInfo = new MessageInfo(text, time, type);
        messageInfo.setLocalPath(chatMessage.getFrom());
        messageInfo.setRemotePath(chatMessage.getAname());
        return messageInfo;
    }

    public static void playReceiveSound(Context context) {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            DebugLog.logException(TAG, e);
        }
    }

    public static int getChatCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(ChatTable.getChatUri(context),
                new String[]{ChatTable.KEY_ROW_ID}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static void deleteAllChats(Context context) {
        context.getContentResolver().delete(ChatTable.getChatUri(context), null, null);
    }

    /**
     * The file the camera writes to; it lies under the app folder that the SDK's FileProvider
     * serves.
     */
    public static File getCapturedImageFile(Context context) {
        return new File(Utils.getAppStorageDir(context) + "captured_image.jpg");
    }

    /**
     * Writes a JPEG copy of the image, its longest side at most MAX_IMAGE_SIDE pixels, into the
     * cache folder and returns its path. The source file is left as it is. Returns null when the
     * image cannot be read or written.
     */
    public static String resizeImage(Context context, String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            DebugLog.logError(TAG, "cannot decode image:" + path);
            return null;
        }

        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_IMAGE_SIDE) {
            float scale = (float) MAX_IMAGE_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }

        File resized = new File(context.getCacheDir(), "revechat_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(resized);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            DebugLog.logException(TAG, e);
            return null;
        }
        return resized.getPath();
    }

    /**
     * The file path behind a picked image: the path of a file Uri, or the media store's data
     * column for a content Uri. Null when neither is known.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Time of day of a row, e.g. "3:05 PM".
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(time));
    }

    public static boolean isSameDate(long firstTime, long secondTime) {
        DateTimeParts first = new DateTimeParts(firstTime);
        DateTimeParts second = new DateTimeParts(secondTime);
        return first.getYear() == second.getYear()
                && first.getMonth() == second.getMonth()
                && first.getDayOfMonth() == second.getDayOfMonth();
    }

    /**
     * Date of a row for the day header, e.g. "16 Dec 2025".
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    /**
     * "Today" or "Yesterday" for those days, else the date as formatDate gave it.
     */
    public static String getDayLabel(Context context, String date) {
        long now = System.currentTimeMillis();
        if (date.equals(formatDate(now))) {
            return context.getString(R.string.revechatsdk_today);
        } else if (date.equals(formatDate(now - 24L * 60 * 60 * 1000))) {
            return context.getString(R.string.revechatsdk_yesterday);
        }
        return date;
    }
}
