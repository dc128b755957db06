/*
 * Helpers that connect the app's sync account to the contacts provider. requestManualSync asks for
 * an expedited sync of the account from AccountUtils on the contacts authority. SyncAdapter calls
 * syncContact for each number the server reports, and it first looks up the device display name
 * for that number. If a raw contact of the app's account with that name exists, it adds a profile
 * data row to it. Otherwise it inserts a new raw contact, a visibility setting, a name row and the
 * profile row in one batch. Every write URI carries the CALLER_IS_SYNCADAPTER flag.
 */
package com.welnelin.app.sync.syncadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.sync.account.AccountUtils;

import java.util.ArrayList;

public class SyncUtils {
    /**
     * MIME type of the profile data rows written below; CallIntentActivity opens only rows of this
     * type.
     */
    public static String MIME_TYPE_PROFILE = "vnd.android.cursor.item/com.welnelin.app.profile";

    private static Uri addCallerIsSyncAdapter(Uri uri, boolean syncOperation) {
        if (syncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(
                            ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        }

        return uri;
    }

    /**
     * Requests an expedited manual sync of the app account.
     */
    public static void requestManualSync() {
        Bundle extras = new Bundle();
        // MANUAL makes the request ignore the auto-sync setting and backoff, and EXPEDITED places
        // it ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                AccountUtils.createAccount(),
                ContactsContract.AUTHORITY,
                extras);
    }

    /**
     * sync the contact details of an app user with device contact database.
     *
     * @param context application context
     * @param phoneNo app user phone no.
     */
    public static void syncContact(Context context, String phoneNo) {
        AppLog.logDebug(Log.WARN, "SyncUtils", "Updating contact");

        // The display name from the device contacts is the key for finding an existing raw contact
        // of the app's account.
        String displayName = ContactUtils.lookupDisplayName(context, phoneNo);
        AppLog.logDebug(Log.WARN, "SyncUtils", "displayName:" + displayName);

        ContentResolver contentResolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Selects raw contacts with the app's account type and name whose display name equals the
        // lookup result; only the first match is used.
        Cursor cursor = contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts._ID
                },
                ContactsContract.RawContacts.ACCOUNT_TYPE
                        +
                        " = ? and "
                        +
                        ContactsContract.RawContacts.ACCOUNT_NAME
                        +
                        " = ? and "
                        +
                        ContactsContract.Data.DISPLAY_NAME
                        +
                        "=?",
                new String[]{
                        "com.welnelin.app.network.sync.syncadapter",
                        "WelneLin",
                        displayName
                }, null);

        if (cursor != null && cursor.getCount() != 0) {
            AppLog.logDebug(Log.WARN, "SyncUtils", "updating raw contact");
            cursor.moveToFirst();
            Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));

            AppLog.logInfo(Log.WARN, "SyncUtils", "updating raw contact");
            // Adds one profile row to the found raw contact. DATA1 holds "PING" plus the number,
            // DATA2 holds the number, and DATA3 holds the label shown in contacts, for example the
            // app name followed by " Call +15550102000" for 15550102000.
            operationList.add(ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                    .withValue(ContactsContract.Data.MIMETYPE, MIME_TYPE_PROFILE)
                    .withValue(
                            ContactsContract.Data.DATA1,
                            "PING" + phoneNo)
                    .withValue(ContactsContract.Data.DATA2, phoneNo)
                    .withValue(ContactsContract.Data.DATA3, context.getString(R.string.app_name) + " Call +" + phoneNo)
                    .build());


        } else {

            AppLog.logInfo(Log.WARN, "SyncUtils", "adding raw contact");
            // Operation 0 creates the raw contact. The later inserts take its new id through back
            // reference index 0, so this must stay first in the list.
            operationList.add(ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(ContactsContract.RawContacts.CONTENT_URI, true))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "WelneLin")
                    .withValue(
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            "com.welnelin.app.network.sync.syncadapter").build());

            // The settings row makes this account's contacts that have no group visible in contact
            // lists.
            operationList.add(ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(ContactsContract.Settings.CONTENT_URI, true))
                    .withValue(ContactsContract.Settings.ACCOUNT_NAME, "WelneLin")
                    .withValue(
                            ContactsContract.Settings.ACCOUNT_TYPE,
                            "com.welnelin.app.network.sync.syncadapter")
                    .withValue(
                            ContactsContract.Settings.UNGROUPED_VISIBLE, 1).build());

            // The back reference to operation 0 puts the raw contact's id into RAW_CONTACT_ID,
            // then the display name is set.
            operationList.add(ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            displayName).build());

            // Writes the same profile row as the existing-contact branch, attached to the new raw
            // contact.
            operationList.add(ContentProviderOperation.newInsert(
                    addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI, true))
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, MIME_TYPE_PROFILE)
                    .withValue(
                            ContactsContract.Data.DATA1,
                            "PING" + phoneNo)
                    .withValue(ContactsContract.Data.DATA2, phoneNo)
                    .withValue(ContactsContract.Data.DATA3, context.getString(R.string.app_name) + " Call +" + phoneNo)
                    .build());

        }

        if (cursor != null) {
            cursor.close();
        }

        try {
            // All queued operations go to the provider in a single applyBatch. A failure is
            // printed and logged and is not reported to the caller.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            AppLog.logInfo(Log.WARN, "SyncUtils", "contact synced:");

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logInfo(Log.WARN, "SyncUtils", "Sync failed");
        }
    }
}
