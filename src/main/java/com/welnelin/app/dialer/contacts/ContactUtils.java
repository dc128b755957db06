package com.welnelin.app.dialer.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;

/**
 * Helper methods for looking up contacts by phone number and for normalizing phone numbers.
 */
public class ContactUtils {

    /**
     * Given a phone number, looks up the display name for the owner of the number and returns it.
     *
     * @param context     An Android Context
     * @param phoneNumber A phone number, as a String
     * @return The display name for that number, or null if name not found.
     */
    public static String lookupDisplayName(Context context, String phoneNumber) {
        // Returns the name of the first matching contact. It returns null when nothing matches or
        // when any exception occurs.
        String displayName = null;

        try {
            // The PhoneLookup URI will execute the lookup
            final String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // The number is encoded so characters such as '+' or '#' stay inside a single path
            // segment.
            final Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            // Queries the Contacts Content Provider and returns a cursor.
            final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // If the cursor returned is valid, get the name
                if (cursor.moveToFirst()) {
                    // Reads the display name back from the provider
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                } else {
                    AppLog.logInfo(5, "Contact", "Contact Not Found @ " + phoneNumber);
                    displayName = null;

                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return displayName;
    }

    /**
     * Columns such as PHOTO_THUMBNAIL_URI and DISPLAY_NAME_PRIMARY are used only when this is
     * true.
     */
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isHoneycombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }


    /**
     * Given a phone number, looks up the photo URI associated with that number on success,
     * or null if the contact doesn't exist or there is no local photo associated.
     *
     * @param context     An Android Context
     * @param phoneNumber A phone number, as a String
     * @return The String representation of the photo URI, if found. Null if contact not found.
     */
    public static String lookupPhotoThumbUri(Context context, String phoneNumber) {
        // Returns the thumbnail URI string of the first matching contact. It returns null when
        // nothing matches or on any exception.
        String photoUri = null;

        try {
            // The PhoneLookup URI will execute the lookup
            final String[] projection = new String[]{
                    (isHoneycomb()) ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI :
                            ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup._ID
            };
            final Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            // Queries the Contacts Content Provider and returns a cursor.
            final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // If the cursor returned is valid, get the photo uri
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads the photo uri back from the provider
                    photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                } else {
                    AppLog.logInfo(5, "Contact", "Contact Not Found @ " + phoneNumber);
                    photoUri = null;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return photoUri;
    }

    /**
     * Builds the URI of the contact's full-size photo, for example contact id 42 gives
     * contacts/42/display_photo. It does not check that a photo exists. Unlike the other lookups
     * it has no try/catch, so exceptions reach the caller.
     */
    public static Uri lookupDisplayPhotoUri(Context context, String phoneNumber) {

        Uri photoUri = null;
        final Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)),
                new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup._ID
                }, null, null, null);

        // If the cursor returned is valid, build the display photo uri
        if (cursor != null) {
            if (cursor.moveToNext()) {


            String displayName = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));

            String contactId = cursor.getString(
                    cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

            photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)),
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            }


            cursor.close();
        }

        return photoUri;

    }



    /**
     * Loops through all matches, so when several contacts share the number the id of the last row
     * is returned. It returns null when nothing matches or on an exception.
     */
    public static String lookupContactId(Context context, String phoneNumber) {

        String contactId = null;

        try {

            // The PhoneLookup URI will execute the lookup
            final String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};
            final Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));


            // Queries the Contacts Content Provider and returns a cursor.
            final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // Get the contacts' Id (_ID)
                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch(Exception e){

            AppLog.logWarning(5, "ContactList.ContactUtils",e);
        }

        return contactId;
    }

    /**
     * Normalizes to international digits without '+'. For example, "+15550100199" becomes
     * "15550100199" and "0049301234" becomes "49301234". A local number gets the user's country
     * code prepended. Empty input returns "".
     */
    public static String toFullNumber(Context context, String number){

        if(!number.isEmpty() || number.length() != 0){

            number = number.replaceAll("[^0-9+]", "");

            if(number.length() != 0){

                if(number.charAt(0) == '+'){
                    // "^0+(?!$)" strips leading zeros but leaves one "0" if the number is all
                    // zeros.
                    number = number.substring(1);
                    // Strip leading zeros
                    number = number.replaceFirst("^0+(?!$)", "");
                }else if(number.length() > 1 && number.charAt(0) == '0' && number.charAt(1) == '0'){
                    number = number.substring(2);
                }else{
                    // Local Phone number: prefix the user's country code

                    String countryIso = AppSharedPreferences.getUser(context).getCountryIso();
                    AppLog.logDebug(5, "ContactList.ContactUtils", "countryIso: " + countryIso);
                    String localNumber = number;
                    // One leading trunk zero is dropped after the code is prepended. If the code
                    // comes back as "49", "0301234" becomes "49301234".
                    number = AppUtils.stripPlusAndSpaces(AppUtils.getCountryCodeByIso(context,countryIso));
                    number += localNumber.charAt(0) == '0' ? localNumber.substring(1) : localNumber;
                }

                AppLog.logDebug(5, "ContactList.ContactUtils", "contactAbs:" + number);




            }else{
                number = "";
            }
        }else{
            number = "";
        }

        return number;
    }
}
