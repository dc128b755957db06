/*
 * Filters a set of runtime permissions down to those not yet granted. At construction it also
 * picks a request code and dialog texts for them, and it drives the request later when
 * requestPermissions is called. A single missing permission takes one of three routes: a rationale
 * dialog when the platform asks for an explanation, a dialog leading to the app's settings page
 * when it was asked for before and no rationale is due, or a direct system prompt. Whether a
 * permission was asked for before is kept as a boolean per permission group in a private
 * SharedPreferences file, written just before the system prompt. Requests go through the fragment
 * when one was given, otherwise through the activity, so the result reaches that component's
 * callback with the chosen request code.
 */
package com.welnelin.app.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welnelin.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The missing set, request code and dialog texts are fixed once in the constructor.
 * requestPermissions works from them as they stood then, and only the multiple-permission path
 * checks grants again.
 */
public class PermissionRequester {
    private static final String TAG = PermissionRequester.class.getName();
    /**
     * Ranges from 1 to 9 following the table in collectMissingPermissions, and the system hands it
     * back with the result. It stays 0 when nothing was missing or when a lone missing permission
     * has no case there.
     */
    private int requestCode;
    /**
     * Holds only the permissions not granted at construction, in argument order. It is null when
     * every one was granted, which requestPermissions reports as true without asking.
     */
    private String[] permissions;
    private String dialogTitle;
    private String dialogMessage;
    /**
     * The rationale message plus a hint line. It is shown instead of dialogMessage in the dialog
     * that leads to app settings.
     */
    private String settingsMessage;

    /**
     * One field serves both the rationale and the settings dialog. Each show method first
     * dismisses a visible one, so only one is on screen at a time.
     */
    private YesNoDialog dialog = null;

    Activity activity;
    /**
     * Non-null only when built from a fragment. System requests then go through it, so the
     * fragment's own result callback receives them.
     */
    Fragment fragment;

    public PermissionRequester(Activity activity, String... permissionToRequest) {
        this.activity = activity;
        collectMissingPermissions(permissionToRequest);
    }

    public PermissionRequester(Fragment fragment, String... permissionToRequest) {
        this.fragment = fragment;
        // The fragment's activity is read once here, so the fragment should already be attached.
        // Every later check, string lookup and preference access uses this activity.
        this.activity = fragment.getActivity();
        collectMissingPermissions(permissionToRequest);
    }


    /**
     * Handles the single-permission case in one of three ways: explain first when the platform
     * wants a rationale, send the user to settings when it was asked for before and no rationale
     * is due, or else prompt directly.
     */
    private void requestPermission(String permission) {
        // The platform answers true after an earlier denial that did not also block further
        // asking.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AppLog.logDebug(5, TAG, "shouldShowRequestPermissionRationale");
            //Show permission rationale
            showRationaleDialog();

        } else {
            if (wasPermissionRequested(permission)) {
                // Requested before and no rationale is to be shown:
                // the user asked not to be asked again, so offer the app settings.
                AppLog.logDebug(5, TAG, "showAppSettingsDialog");
                showSettingsDialog();

            } else {
                //Just request permission
                AppLog.logDebug(5, TAG, "Request permission");
                // Marked before the system prompt appears. On a later call, a missing rationale is
                // then read as a blocked permission rather than a first request.
                savePermissionFlag(true, permission);
                if (fragment != null) {
                    fragment.requestPermissions(new String[]{permission}, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            }
        }

    }

    /**
     * Records in the private permission_preferences file whether a permission has been asked for.
     * A permission with no case below writes nothing, so it keeps reading as never asked.
     */
    private void savePermissionFlag(boolean is_Permission_Needed, String permission) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("permission_preferences", Context.MODE_PRIVATE).edit();
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                editor.putBoolean("permission_phone_status", is_Permission_Needed);
                break;
            // Both contact permissions share one key, so recording either marks the other as asked
            // too.
            case Manifest.permission.WRITE_CONTACTS:
                editor.putBoolean("permission_phone_contact", is_Permission_Needed);
                break;
            case Manifest.permission.READ_CONTACTS:
                editor.putBoolean("permission_phone_contact", is_Permission_Needed);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                editor.putBoolean("permission_phone_location", is_Permission_Needed);
                break;
            case Manifest.permission.READ_SMS:
                editor.putBoolean("permission_phone_read_sms", is_Permission_Needed);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                editor.putBoolean("permission_phone_write_external_storage", is_Permission_Needed);
                break;
            case Manifest.permission.RECORD_AUDIO:
                editor.putBoolean("permission_phone_write_record_audio", is_Permission_Needed);
                break;
            case Manifest.permission.CAMERA:
                editor.putBoolean("permission_phone_camera", is_Permission_Needed);
                break;
        }
        // commit writes synchronously, so a wasPermissionRequested call right after sees the new
        // value.
        editor.commit();
    }

    /**
     * Keeps the permissions not yet granted and, as it goes, builds a comma-joined list of their
     * labels for the multiple-permission message.
     */
    private void collectMissingPermissions(String... permissionsToRequest) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        //Note that all permissions need not be missing.
        // Only the Missing ones are to be requested...
        // in short filter the permissions that are already granted.
        String permission_notify = "";
        for (int i = 0; i < permissionsToRequest.length; i++) {
            // A permission passed twice is added twice, which makes the set count as multiple.
            if (ActivityCompat.checkSelfPermission(activity, permissionsToRequest[i]) != PackageManager.PERMISSION_GRANTED) {
                //Permission not granted
                listPermissionsNeeded.add(permissionsToRequest[i]);
                // The first label goes in bare and each later one follows a comma, so labels A, B
                // and C give "A,B,C".
                if (permission_notify == "")
                    permission_notify += getPermissionLabel(permissionsToRequest[i]);
                else
                    permission_notify += "," + getPermissionLabel(permissionsToRequest[i]);
            }
        }

        // When every permission is already granted nothing below runs: permissions stays null and
        // the code and texts keep their defaults.
        if (listPermissionsNeeded.size() != 0) {
            permissions = new String[listPermissionsNeeded.size()];
            permissions = listPermissionsNeeded.toArray(permissions);


            /*
                Request codes:
                [1] READ_PHONE_STATE, CALL_PHONE
                [2] READ_CONTACTS
                [3] WRITE_CONTACTS
                [4] ACCESS_FINE_LOCATION
                [5] READ_SMS
                [6] WRITE_EXTERNAL_STORAGE
                [7] RECORD_AUDIO
                [8] CAMERA
                [9] MULTIPLE permissions
             */
            if (permissions.length == 1) {

                //Final initialization for single permission
                switch (permissions[0]) {
                    // CALL_PHONE shares code 1 and the phone-state texts with READ_PHONE_STATE.
                    case Manifest.permission.CALL_PHONE:
                    case Manifest.permission.READ_PHONE_STATE:
                        requestCode = 1;
                        dialogTitle = activity.getString(R.string.title_allow_status_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_status_permission);//Message For Dialog Description
                        // The settings text repeats the request message and adds, after a blank
                        // line, a hint about opening app settings.
                        settingsMessage =activity.getString(R.string.msg_allow_status_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_status);//Settings Message for User

                        break;
                    case Manifest.permission.READ_CONTACTS:
                        requestCode = 2;
                        dialogTitle = activity.getString(R.string.title_allow_contact_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_contact_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_contact_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_contact);//Settings Message for User

                        break;
                    case Manifest.permission.WRITE_CONTACTS:
                        requestCode = 3;
                        dialogTitle = activity.getString(R.string.title_allow_contact_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_contact_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_contact_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_contact);//Settings Message for User

                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        requestCode = 4;
                        dialogTitle = activity.getString(R.string.title_allow_location_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_location_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_location_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_location);//Settings Message for User
                        break;

                    case Manifest.permission.READ_SMS:
                        requestCode = 5;
                        dialogTitle = activity.getString(R.string.title_allow_read_sms_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_read_sms_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_read_sms_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_read_sms);//Settings Message for User
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        requestCode = 6;
                        dialogTitle = activity.getString(R.string.title_allow_read_write_external_storage_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_write_external_storage_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_write_external_storage_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_write_external_storage);//Settings Message for User
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        requestCode = 7;
                        dialogTitle = activity.getString(R.string.title_allow_record_audio_permission);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_record_audio_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_record_audio_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_record_audio);//Settings Message for User
                        break;
                    case Manifest.permission.CAMERA:
                        requestCode = 8;
                        dialogTitle = activity.getString(R.string.title_allow_camera);//Initialization for Dialog Title
                        dialogMessage = activity.getString(R.string.msg_allow_camera_permission);//Message For Dialog Description
                        settingsMessage =activity.getString(R.string.msg_allow_camera_permission)+
                                "\n\n" +activity.getString(R.string.open_app_settings_msg_for_camera);//Settings Message for User
                        break;

                }
            } else {
                //Final initialization for Multiple permission
                requestCode = 9;
                // Code 9 covers any set of two or more permissions, whatever they are, and the
                // message names them from the label list.
                dialogTitle = activity.getString(R.string.title_allow_multiple_permissions);//Initialization for Dialog Title
                // The last comma becomes " and ", so "A,B,C" turns into "A,B and C" and "A,B" into
                // "A and B".
                int ind = permission_notify.lastIndexOf(",");
                if (ind >= 0)
                    permission_notify = new StringBuilder(permission_notify).replace(ind, ind + 1, " and ").toString();
                // The label list is appended directly after the fixed prefix string, and no
                // separator is added here.
                dialogMessage = activity.getString(R.string.txt_ajura_access) + permission_notify;
                settingsMessage = dialogMessage + "\n\n" +activity.getString(R.string.open_app_settings_msg);//Settings Message for User

            }
        }
    }


    /**
     * A static check that needs no instance. It reflects the current grant state, not the set
     * fixed at construction.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null for any permission without a case, CALL_PHONE among them.
     */
    private String getPermissionLabel(String permission) {
        String label = null;
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                label = activity.getString(R.string.phone);
                break;
            case Manifest.permission.READ_CONTACTS:
                label = activity.getString(R.string.contacts);
                break;
            case Manifest.permission.WRITE_CONTACTS:
                label = activity.getString(R.string.contacts);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                label = activity.getString(R.string.txt_location);
                break;
            case Manifest.permission.READ_SMS:
                label = activity.getString(R.string.txt_sms);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = activity.getString(R.string.txt_storage);
                break;
            case Manifest.permission.RECORD_AUDIO:
                label = activity.getString(R.string.txt_microphone);
                break;
            case Manifest.permission.CAMERA:
                label = activity.getString(R.string.camera);
                break;
        }
        return label;
    }

    /**
     * Checks every stored permission again, so one granted since construction no longer counts as
     * missing. If any missing one was asked for before and has no rationale due, it shows the
     * settings dialog instead of prompting. Otherwise it asks the system for the whole set in one
     * call. This path never shows the rationale dialog.
     */
    private boolean requestAllPermissions() {
        boolean isPermissionGranted = true;
        boolean mShowRequestPermission = false;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (wasPermissionRequested(permission)) {
                    // With a rationale due, the permission is only marked as not granted and is
                    // then simply requested below with the rest.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        isPermissionGranted = false;
                    } else {
                        isPermissionGranted = false;
                        mShowRequestPermission = true;
                    }
                } else {
                    isPermissionGranted = false;
                }

            }
        }
        // Every permission in the set is marked as asked, granted or not, before the prompt or the
        // settings dialog.
        for (String permission : permissions) {
            savePermissionFlag(true, permission);
        }
        if (!isPermissionGranted) {
            //Show Settings page
            if (mShowRequestPermission) {
                showSettingsDialog();
            } else {
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
            }

        }
        return isPermissionGranted;
    }

    /**
     * Reads the flag written by savePermissionFlag. It returns false when the key was never
     * written or the permission has no case.
     */
    private boolean wasPermissionRequested(String permission) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("permission_preferences", Context.MODE_PRIVATE);
        boolean prefKeyEnabled = false;
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_status", false);
                break;
            case Manifest.permission.READ_CONTACTS:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_contact", false);
                break;
            case Manifest.permission.WRITE_CONTACTS:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_contact", false);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_location", false);
                break;
            case Manifest.permission.READ_SMS:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_read_sms", false);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_write_external_storage", false);
                break;
            case Manifest.permission.RECORD_AUDIO:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_write_record_audio", false);
                break;
            case Manifest.permission.CAMERA:
                prefKeyEnabled = sharedPreferences.getBoolean("permission_phone_camera", false);
                break;
        }
        return prefKeyEnabled;
    }

    /**
     * Reached only from the single-permission path, so permissions holds exactly one entry here.
     */
    private void showRationaleDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = new YesNoDialog(activity, dialogTitle,
                dialogMessage, activity.getString(R.string.allow), activity.getString(R.string.deny));
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (fragment != null) {
                    // A fragment that is not attached to an activity throws IllegalStateException
                    // here. The exception is logged and no request is made.
                    try {
                        fragment.requestPermissions(permissions, requestCode);
                    } catch (IllegalStateException e) {
                        AppLog.logWarning(4, TAG, e);
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }

            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppLog.logDebug(4, TAG, "permission deny:" + permissions[0]);

            }
        });

        dialog.show();

    }


    /**
     * Shows the settings message with an app-settings button. Choosing it leaves the app, and no
     * result comes back to this class, so grants have to be checked again on return.
     */
    private void showSettingsDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        dialog = new YesNoDialog(activity, dialogTitle,
                settingsMessage,
                activity.getString(R.string.app_settings),
                activity.getString(R.string.not_now));
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // The settings screen opens in its own task, is dropped once left and stays out of
                // the recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
                dialog.dismiss();

            }
        });

        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /*
    * Request for the respective Permission
    * It handles these scenarios:
    *    SHOW Rationale Dialog when permission is denied once
    *    SHOW Settings when the permission may no longer be requested
    *    REQUEST for the permissions that are not granted yet
    * Returns true only when no permission is missing.
    * */
    public boolean requestPermissions() {

        // Any exception along the request path is logged and swallowed, and false is returned.
        try {
            if (permissions == null) {
                return true;
            }

            if (permissions.length == 1) {
                //Request for Single Permission
                AppLog.logDebug(5, TAG, "requestSinglePermission");
                requestPermission(permissions[0]);


            } else {
                //Request for Multiple Permissions
                AppLog.logDebug(5, TAG, "requestMultiplePermission");
                requestAllPermissions();
            }
        } catch (Exception e) {
            AppLog.logWarning(4, TAG, e);
        }
        // Reached after any prompt or dialog has been started. It is also reached when the
        // multiple-permission recheck finds everything granted, since that method's result is not
        // used here.
        return false;
    }


}
