/*
 * Device-side helpers for roaming: turning call forwarding on or off by dialing a number, managing
 * the contact created for the forwarding number, broadcasting verification results and scheduling
 * a delayed broadcast to FreeingDIDBroadcastReceiver. Both forwarding methods register a
 * CallStateListener before starting the call. Once the dialed call goes off-hook and back to idle,
 * the listener brings the app back to the front and unregisters itself. Contact work goes through
 * the Contacts provider: contacts with a matching display name are deleted, and a new raw contact
 * is inserted in one batch.
 */
package com.welnelin.app.roaming;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class RoamingUtils {

    /**
     * Removes the activation contact and then dials the disable string through ACTION_CALL. Each
     * step has its own try block, so a failure in one does not stop the next.
     */
    public static void disableCallForwarding(Context context) {

        //delete contact if there
        try {
            deleteActivationContact(context);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, CLASS_ID, e);
        }

        //disable call forwarding
        Intent callIntent = null;
        try {
            CallStateListener phoneStateListener = new CallStateListener(context);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.fromParts("tel", "#21#", "#"));
        } catch (Exception e) {
            AppLog.logWarning(Log.INFO, CLASS_ID, e);
        }
        try {
            // If building the intent failed, callIntent is still null here, and the resulting
            // failure is only logged.
            context.startActivity(callIntent);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, CLASS_ID, e);
        }
    }

    public static void enableCallForwarding(final Context context, String callForwardNumber) {
        AppLog.logDebug(Log.WARN, CLASS_ID, "callForward");
        // A null or empty number returns before any contact or listener is set up, so nothing is
        // dialed.
        if (callForwardNumber == null || callForwardNumber.equalsIgnoreCase("")) {
            return;
        }
        AppLog.logDebug(Log.WARN, CLASS_ID, "Contact number:" + callForwardNumber);
        //save contact
        try {
            // The contact is saved under a name from resources before dialing; if that fails, the
            // failure is logged and the call still goes ahead.
            RoamingUtils.addContact(context, context.getString(R.string.ajuraActivation), callForwardNumber);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, CLASS_ID, e);
        }
        CallStateListener phoneStateListener = new CallStateListener(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is dialed exactly as given, so callers must pass the full string to dial.
        callIntent.setData(Uri.fromParts("tel", callForwardNumber, "#"));
        try {
            context.startActivity(callIntent);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, CLASS_ID, e);
        }
    }

    /**
     * Keeps the display name unique: every existing contact with exactly that name is deleted
     * first. Then a new raw contact is inserted with the name, the number as a home phone and,
     * when it loads, the app's user icon as its photo.
     */
    public static void addContact(Context context, String displayName, String contactNumber) {
        AppLog.logDebug(Log.WARN, CLASS_ID, "adding contact");
        AppLog.logDebug(Log.WARN, CLASS_ID, "displayName:" + displayName);
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();

        Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{displayName}, null);
        if (cur != null) {
            AppLog.logDebug(Log.WARN, CLASS_ID, "count:" + cur.getCount());
            // deleting existing contacts with the same name
            while (cur.moveToNext()) {
                try {
                    String key = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                    AppLog.logDebug(Log.WARN, CLASS_ID, "The uri is " + uri.toString());
                    // Each row is deleted separately; a failure is logged and the loop goes on to
                    // the next row.
                    resolver.delete(uri, null, null);
                } catch (Exception e) {
                    Log.e(CLASS_ID, "Exception", e);
                }
            }
            cur.close();
        } else {
            AppLog.logDebug(Log.WARN, contactNumber, "cur null");
        }
        AppLog.logInfo(Log.WARN, CLASS_ID, "adding raw contact");
        //Adding contact
        ContentProviderOperation.Builder builder = ContentProviderOperation.
                newInsert(ContactsContract.RawContacts.CONTENT_URI);
        // A null account type and name make this a local contact that is not tied to any sync
        // account.
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        op_list.add(builder.build());

        builder = ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI);
        // Back reference 0 points at the raw-contact insert, the first entry in op_list, so each
        // data row gets that new row's id when the batch runs.
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        op_list.add(builder.build());

        //adding number
        builder = ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        op_list.add(builder.build());
        //adding avatar image
        try {
            // Loads the app's ic_app_user drawable through an android.resource URI. If loading or
            // compressing fails, the photo row is skipped and the contact is still inserted
            // without it.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("android.resource://" + AppUtils.getAppPackageName(context) + "/drawable/ic_app_user"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 is the top JPEG setting; the compressed bytes become the PHOTO value.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            //adding photo
            builder = ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
            op_list.add(builder.build());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            // All rows are applied in one batch, so the name, number and photo rows are written
            // together with their raw contact. Exceptions are logged and nothing is retried.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, op_list);
            if (results != null && results[0] != null) {
                AppLog.logDebug(Log.WARN, CLASS_ID, "Inserted contact uri:" + results[0].uri.getPath().substring(14));
            }

        } catch (Exception e) {
            AppLog.logDebug(Log.WARN, CLASS_ID, "Exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Acts only when a DID is stored; otherwise nothing is saved or broadcast.
     */
    public static void notifyVerificationStatus(Context context, boolean status) {
        AppLog.logDebug(Log.WARN, CLASS_ID, "notifyCallForwardingVerificationStatus:" + status);
        //if did is available notify status
        if (AppSharedPreferences.getDidNumber(context) != null) {
            //only save the status if call forwarding has not been validated yet
            if (!AppSharedPreferences.isTestCallForwardingStatus(context)) {
                // Once true is stored it stays true, because later calls skip this save; a stored
                // false can still be replaced by a later result.
                AppSharedPreferences.saveTestCallForwardingStatus(context, status);
            }
            // Both broadcasts go out on every call that has a DID, even when the saved status did
            // not change.
            Intent intent = new Intent("com.welnelin.app.ROAMINGSTATUSCHANGE");
            context.sendBroadcast(intent);
            intent = new Intent("com.welnelin.app.ACTION_CALL_FORWARDING_VERIFICATION");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reads the operator code of the default SIM from TelephonyManager; no slot index is used.
     */
    public static String getSimOperator2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperator();
    }

    public static void scheduleFreeingDid(Context context) {
        Intent intent = new Intent(context, FreeingDIDBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks for an
        // earlier scheduling with the same intent and request code 0 without creating one.
        boolean alreadyset = (PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (alreadyset) {
            AppLog.logDebug(Log.INFO, CLASS_ID, "Alarm  Manager already set to free did:");
        } else {
            AppLog.logDebug(Log.INFO, CLASS_ID, "setting alarm manager");
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.add(Calendar.MINUTE, 1);

            // The alarm uses wall-clock time with RTC_WAKEUP, so it wakes the device once
            // SEVENTEEN_MINUTES (1,020,000 ms) have passed.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //Expire after 17 minutes from now
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (SEVENTEEN_MINUTES), pIntent);
        }
    }

    /**
     * Deletes every contact whose display name is exactly "Example Activation", using the same
     * lookup-key deletion as addContact; a null cursor is only logged.
     */
    private static void deleteActivationContact(Context context) {
        AppLog.logDebug(Log.WARN, CLASS_ID, "deleting contact");
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{"Example Activation"}, null);
        if (cur != null) {
            AppLog.logDebug(Log.WARN, CLASS_ID, "count:" + cur.getCount());
            // deleting all matching contacts
            while (cur.moveToNext()) {
                try {
                    String key = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
                    System.out.println("The uri is " + uri.toString());
                    resolver.delete(uri, null, null);
                } catch (Exception e) {
                    Log.e(CLASS_ID, "Exception", e);
                }
            }
            cur.close();
        } else {
            AppLog.logDebug(Log.WARN, CLASS_ID, "No contact available for Display NameExample Activation");
        }
    }

    /**
     * 17 × 60 × 1000 = 1,020,000 milliseconds, the delay used for the alarm in scheduleFreeingDid.
     */
    private static final long SEVENTEEN_MINUTES = 17 * 60 * 1000;
    private final static String CLASS_ID = "RoamingUtils";

    /**
     * One-shot listener: each forwarding call registers a new instance, which unregisters itself
     * after its first off-hook-to-idle sequence.
     */
    private static class CallStateListener extends PhoneStateListener {
        Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        /**
         * Set on OFFHOOK, so an IDLE reported before the call starts does not relaunch the app;
         * one example is the state delivered when listening begins.
         */
        private boolean callInProgress = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                callInProgress = true;
            }
            if (state == TelephonyManager.CALL_STATE_IDLE && callInProgress) {
                // The package's launch intent with FLAG_ACTIVITY_CLEAR_TOP brings the user back to
                // the app after the dialed call ends.
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                // The flag is cleared and the listener re-registered with LISTEN_NONE, so this
                // instance gets no further callbacks.
                callInProgress = false;
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }

    }

}
