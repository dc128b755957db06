/*
 * Sends device phone numbers that are not yet recorded locally to the server, and records which of
 * them the server reports as app users. runSync works in steps: a class lock and the static
 * isSyncing flag let only one run proceed. It reads every phone row from contacts and normalizes
 * numbers through ContactUtils.toFullNumber. It drops numbers already in AjuraContactTable and
 * posts the remaining unique numbers in one JSON request. processServerResponse stores each
 * checked number with is_ajura set to 1 or 0. For each match it calls SyncUtils.syncContact to add
 * the app's profile row to contacts. A broadcast asks contact screens to refresh. onPerformSync is
 * the framework entry point, and runSync can also be called directly.
 */
package com.welnelin.app.sync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter that starts the sync operation with the server and syncs its contact details
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Shared by every caller of runSync. It is set inside the class lock and cleared at the end of
     * runSync; volatile makes the unlocked clear visible to the next locked check.
     */
    public static volatile boolean isSyncing = false;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        AppLog.logInfo(Log.WARN, "SyncAdapter", "Sync adapter created");
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AppLog.logInfo(Log.WARN, "SyncAdapter", "Sync start");
        try {
            Context context = getContext();
            // syncResult is not updated, so errors reach only the log and are not reported to the
            // sync framework.
            runSync(context);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "SyncAdapter", e);
        }
        AppLog.logInfo(Log.WARN, "SyncAdapter", "Sync end");

    }

    /**
     * Actual method which syncs contact details to server.
     */
    public static void runSync(Context context) {
        // Checking and setting the flag in one synchronized block stops two callers from both
        // passing the check. A run is also skipped when no user id is saved.
        synchronized (SyncAdapter.class) {
            if (isSyncing || AppSharedPreferences.getUserId(context) == null) {
                AppLog.logDebug(Log.WARN, "SyncAdapter", "Sync already called or user not registered");
                return;
            }

            isSyncing = true;
        }

        // jsonArray collects unique numbers to upload. contentValuesList keeps one entry per
        // qualifying phone row, including duplicates, for storing once the reply arrives.
        JSONArray jsonArray = new JSONArray();

        ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

        Cursor contacts = null;


        try {
            contacts = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            }, null, null, null);
            int phoneNoIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int contactIdIndex = contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            if (contacts != null && contacts.getCount() != 0) {
                while (contacts.moveToNext()) {
                    String phoneNo = contacts.getString(phoneNoIndex);
                    String contactId = contacts.getString(contactIdIndex);


                    // Numbers containing * or # are skipped entirely; they are neither sent nor
                    // stored.
                    if (!phoneNo.contains("*") && !phoneNo.contains("#")) {

                        // Removes everything except + and digits. For example, "+1 (555) 010-2000"
                        // becomes "+15550102000".
                        phoneNo = phoneNo.replaceAll("[^+0-9]+", "");


                        // This normalized form is the key used for the local lookup, for storage
                        // and for the upload.
                        String phoneNoAbs = ContactUtils.toFullNumber(context, phoneNo);

                        AppLog.logDebug(Log.WARN, "SyncAdapter", "phoneNoAbs:" + phoneNoAbs + "|| Contact Id:" + contactId);

                        // A number already stored is neither sent nor inserted again, so each run
                        // sends only numbers added since earlier replies were stored.
                        if (!isContactSynced(context, phoneNoAbs)) {
                            ContentValues values = new ContentValues();
                            values.put("contact_number", phoneNoAbs);
                            values.put("contact_id", contactId);
                            contentValuesList.add(values);
                            // When two phone rows normalize to the same number, both get a
                            // ContentValues entry, but the number is sent only once.
                            if (!containsNumber(context, jsonArray, phoneNoAbs)) {
                                jsonArray.put(phoneNoAbs);
                            }
                        }

                    }
                }
            }

        } catch (Exception ex) {
            // A failure while reading contacts ends the scan, but numbers gathered before it are
            // still sent below.
            AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }

        // With nothing new there is no request and no broadcast; the flag is still cleared below.
        if (jsonArray.length() != 0) {

            AppLog.logDebug(Log.WARN, "SyncAdapter", "jsonArray is not 0");

            String result = sendContactList(context, jsonArray);

            // A null result means the post failed. Nothing is stored, so the same numbers are sent
            // again on the next run.
            if (result != null) {
                processServerResponse(context, result, contentValuesList);
            } else{
                notifyContactsChanged(context);
            }
        } else {
            AppLog.logDebug(Log.WARN, "SyncAdapter", "jsonArray is 0");
        }

        // Clears the flag so the next runSync call can pass the check.
        isSyncing = false;
    }

    /**
     * Post the JSON array containing list of contact details  to server.
     *
     * @param context   application context
     * @param jsonArray JSONArray of phone number
     * @return posted result from server
     */
    private static String sendContactList(Context context, JSONArray jsonArray) {
        AppLog.logDebug(Log.WARN, "SyncAdapter", "httpRequest:sending user");
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // The request body is {"tnumber": saved user id, "contacts": [numbers],
            // "isContactUpdate": "0"}.
            jsonObject.put("tnumber", AppSharedPreferences.getUserId(context));
            jsonObject.put("contacts", jsonArray);
            jsonObject.put("isContactUpdate","0");
            try {
                // A network or server failure is logged and leaves result null, which runSync
                // treats as no reply.
                result = HttpPostTask.postJson(context, ApiEndpoints.azuraContactsUrl, jsonObject);
            } catch (Exception ex) {
                AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
            }
        } catch (Exception ex) {
            AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
        }

        return result;
    }

    /**
     * Process the response received from server
     *
     * @param context           application context
     * @param response          response received from the server
     * @param contentValuesList contact values collected from the device
     */
    private static void processServerResponse(Context context, String response, ArrayList<ContentValues> contentValuesList) {
        // For this literal reply nothing is stored, so the same numbers are checked again on the
        // next run.
        if (response.equalsIgnoreCase("no contacts found")) {
            AppLog.logDebug(Log.WARN, "SyncAdapter", "result:" + response);

            notifyContactsChanged(context);
        } else {
            ArrayList<String> responseList = null;
            try {
                // Any other reply is read as the list of sent numbers that belong to app users. If
                // parsing fails, the method returns without storing anything.
                responseList = JSONReader.parseStringList(response);
            } catch (JSONException ex) {
                AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
                return;
            }

            ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
            for (int i = 0; i < contentValuesList.size(); i++) {
                ContentValues values = contentValuesList.get(i);
                String number = values.getAsString("contact_number");
                boolean isNumberFound = false;
                // Uses an exact string compare, so a number matches only if the server returns it
                // in the same normalized form that was sent.
                for (int j = 0; j < responseList.size(); j++) {
                    if (number.equals(responseList.get(j))) {
                        isNumberFound = true;
                        break;
                    }
                }
                if (isNumberFound) {
                    // A match is stored with is_ajura 1 and the refresh broadcast is sent. The
                    // profile row is then added to contacts, and a failure there does not undo the
                    // stored row.
                    values.put("is_ajura", 1);
                    insertSyncedContact(context, values);
                    notifyContactsChanged(context);
                    try {
                        SyncUtils.syncContact(context, number);
                    } catch (Exception ex) {
                        AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
                    }
                } else {
                    // Non-users are stored with 0 so that isContactSynced skips them on later
                    // runs.
                    values.put("is_ajura", 0);
                    insertSyncedContact(context, values);
                }
            }

        }
    }

    /**
     * Tells whether the contact is already synced with server.
     *
     * @param context application context
     * @param number  phone number to look up
     * @return true if the number is already in the synced contact table
     */
    private static boolean isContactSynced(Context context, String number) {
        Cursor c = null;
        boolean isSynced = false;
        try {
            String[] projection = {"contact_id"};
            String selection = "contact_number" + "=?";
            String[] selectionArgs = {number};
            // Any row with this contact_number counts, whatever its is_ajura value. A query
            // failure returns false, so the number is treated as new.
            c = context.getContentResolver().query(AjuraContactTable.CONTENT_URI, projection, selection, selectionArgs, null);
            if (c != null && c.getCount() != 0) {
                isSynced = true;
            }

        } catch (Exception ex) {
            AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }


        return isSynced;
    }

    /**
     * Insert the contact into the synced contact table so that it is not sent to the server again.
     *
     * @param context       application context
     * @param contentValuesthe contact's ContentValues
     */
    private static void insertSyncedContact(Context context, ContentValues contentValues) {
        AppLog.logDebug(Log.WARN, "SyncAdapter", "insertSyncedContactTable");

        try {
            // A failed insert is only logged, so that number is sent again on the next run.
            Uri result = context.getContentResolver().insert(AjuraContactTable.CONTENT_URI, contentValues);
            AppLog.logDebug(Log.WARN, "SyncAdapter", "insertUri:" + result);
        } catch (Exception ex) {
            AppLog.logWarning(Log.WARN, "SyncAdapter", ex);
        }
    }

    /**
     * Tells whether jsonArray contains the number.
     *
     * @param context   application context
     * @param jsonArray Json array
     * @param number    number to find in array
     * @return number found in jsonArray
     * @throws JSONException
     */
    private static boolean containsNumber(Context context, JSONArray jsonArray, String number) throws JSONException {
        boolean isFound = false;
        // Linear scan per call, so the de-duplication grows with the square of the number count.
        // The compare ignores case, which for digit strings is the same as equals.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.get(i).toString().equalsIgnoreCase(number)) {
                isFound = true;
                break;
            }
        }
        AppLog.logDebug(Log.WARN, "SyncAdapter", number + " Already in jsonArray:" + isFound);
        return isFound;
    }

    private static void notifyContactsChanged(Context context) {
        // Sends an action-only broadcast with no extras; receivers registered for this action
        // decide how to refresh.
        Intent intent = new Intent("com.welnelin.app.dialer.contacts");
        context.sendBroadcast(intent);
    }

}
