/*
 * Static Android helpers: the host app's package name, hiding the soft keyboard, posting the chat
 * notification, checking connectivity, and the storage folder path that FileUtils nests its
 * receive directories under.
 */
package com.elvalio.revechatsdk.Utility;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.view.inputmethod.InputMethodManager;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.ui.ReveChatActivity;

import java.io.File;

public class Utils {
    public static String getPackageName2(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus. The resulting exception is caught
            // and only logged, so the call then does nothing.
            inputManager.hideSoftInputFromWindow(activity
                            .getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
            DebugLog.logException("Utils", e);
        }
    }

    public static void showNotification(Context context, String message) {
        // Invoking the default notification service
        Intent intent = new Intent(context, ReveChatActivity.class);
        // CLEAR_TOP finishes any activities above an existing chat activity in the task instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(AppResources.DrawableRes.revechatsdk_notification_icon)
                .setContentTitle(context.getString(AppResources.StringRes.revechatsdk_notification_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pi);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses the fixed id 0, so each new message replaces the previous
        // notification instead of adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }


    /**
     *
     * @param context a context
     * @return true if the active network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means there is no connection at all, so the method returns false
        // instead of throwing.
        boolean isConnected =  (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        return isConnected;
    }
    
    public static String getAppStorageDir(Context context) {
        // The folder is named after the app_name string resource and sits directly under the
        // external storage root. For example, the name "Chat" gives "<root>/Chat/", ending in a
        // slash.
        String moduleName = context.getResources().getString(AppResources.StringRes.app_name);

        try {
            // Creation errors are logged and ignored, and the path is returned whether or not the
            // folder exists.
            new File(Environment.getExternalStorageDirectory() + "/" + moduleName).mkdir();
        } catch (Exception e) {
            DebugLog.logException("Utils", e);
        }

        String path = Environment.getExternalStorageDirectory() + "/" + moduleName + "/";
        DebugLog.logDebug("Utils", path);

        return path;
    }

}
