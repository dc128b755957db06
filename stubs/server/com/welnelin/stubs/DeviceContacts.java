// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric lacks: a small
// working provider over an in-memory SQLite database with contacts, raw contacts, data rows and account settings.
// It answers the ContactsContract URIs the app uses (contacts with filter and lookup, raw contacts, data and phones,
// phone lookup, contact photos, settings), joins a new raw contact to the contact of the same name as the system's
// aggregator does, and notifies observers of Contacts.CONTENT_URI on every change (once per batch).
// A test installs it with DeviceContacts.install() and adds the user's own contacts with addContact(...).
package com.welnelin.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves the ContactsContract URIs from an in-memory SQLite database, where the views compute each
 * contact's name, photo id and phone flag when queried. Query, insert, update and delete each
 * route a URI through the matcher to a table or view. A batch runs in one transaction and sends
 * its single change notification at the end.
 */
public class DeviceContacts extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_FILTER = 3, CONTACTS_LOOKUP = 4,
            CONTACTS_PHOTO = 5, CONTACTS_DISPLAY_PHOTO = 6, RAW = 7, RAW_ID = 8, DATA = 9, DATA_ID = 10,
            PHONES = 11, PHONES_ID = 12, PHONE_LOOKUP = 13, SETTINGS = 14;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        matcher.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        matcher.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        matcher.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
        matcher.addURI(AUTHORITY, "contacts/#/display_photo", CONTACTS_DISPLAY_PHOTO);
        matcher.addURI(AUTHORITY, "raw_contacts", RAW);
        matcher.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
        matcher.addURI(AUTHORITY, "data", DATA);
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
        matcher.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        matcher.addURI(AUTHORITY, "data/#", DATA_ID);
        matcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        matcher.addURI(AUTHORITY, "settings", SETTINGS);
    }

    private SQLiteDatabase db;
    private boolean inBatch;

    /** Registers a fresh, empty contacts provider for this test. */
    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, AUTHORITY);
    }

    /** Adds a contact to the phone book as the user's contacts app does; returns its contact id. */
    public static long addContact(Context context, String name, String... numbers) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        ContentProviderResult[] results = context.getContentResolver().applyBatch(AUTHORITY, ops);
        try (Cursor c = context.getContentResolver().query(results[0].uri, new String[]{"contact_id"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 14; i++) dataColumns.append(", data").append(i).append(" TEXT");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0"
                + dataColumns + ", data15 BLOB)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER DEFAULT 0,"
                + " should_sync INTEGER DEFAULT 1)");
        String ofContact = " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=c._id AND d.mimetype=";
        // Here display_name_alt, sort_key and sort_key_alt all equal display_name, and
        // in_visible_group is always 1. The real provider orders the alternative name family name
        // first and derives visibility from groups and settings. A missing structured name falls
        // back only to the first phone number, while the real provider also tries nickname,
        // organization and email.
        db.execSQL("CREATE VIEW view_contacts AS SELECT _id, lookup, starred, name AS display_name, name AS display_name_alt,"
                + " name AS sort_key, name AS sort_key_alt, photo_id, has_phone_number, 1 AS in_visible_group,"
                + " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || _id || '/photo' END AS photo_thumb_uri,"
                + " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTHORITY + "/contacts/' || _id || '/display_photo' END AS photo_uri"
                + " FROM (SELECT c._id AS _id, c.lookup AS lookup, c.starred AS starred,"
                + " COALESCE((SELECT d.data1" + ofContact + "'" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1),"
                + " (SELECT d.data1" + ofContact + "'" + Phone.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1)) AS name,"
                + " (SELECT d._id" + ofContact + "'" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL LIMIT 1) AS photo_id,"
                + " EXISTS(SELECT 1" + ofContact + "'" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts c)");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='"
                + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1) AS display_name FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, c.display_name AS display_name, c.lookup AS lookup,"
                + " c.photo_thumb_uri AS photo_thumb_uri, c.photo_uri AS photo_uri, c.starred AS starred"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id JOIN view_contacts c ON c._id=r.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (matcher.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACTS_ID:
                table = "view_contacts";
                where = "_id=" + ContentUris.parseId(uri);
                break;
            case CONTACTS_FILTER: {
                String q = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                table = "view_contacts";
                where = "display_name LIKE ? OR display_name LIKE ? OR _id IN (SELECT contact_id FROM view_data WHERE mimetype='"
                        + Phone.CONTENT_ITEM_TYPE + "' AND data1 LIKE ?)";
                whereArgs = new String[]{q + "%", "% " + q + "%", "%" + q + "%"};
                break;
            }
            case CONTACTS_LOOKUP:
                table = "view_contacts";
                where = "lookup=?";
                // Only the lookup key is matched, and a trailing contact id in the URI is ignored;
                // the real provider also uses that id when the key no longer matches.
                whereArgs = new String[]{uri.getPathSegments().get(2)};
                break;
            case CONTACTS_PHOTO:
                table = "view_data";
                where = "contact_id=" + uri.getPathSegments().get(1) + " AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'";
                break;
            case RAW:
                table = "view_raw_contacts";
                break;
            case RAW_ID:
                table = "view_raw_contacts";
                where = "_id=" + ContentUris.parseId(uri);
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
            case PHONES_ID:
                table = "view_data";
                where = "_id=" + ContentUris.parseId(uri);
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
                break;
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            case SETTINGS:
                table = "settings";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            selection = selection == null ? where : "(" + where + ") AND (" + selection + ")";
            selectionArgs = concat(whereArgs, selectionArgs);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** Contacts with a phone number equal to this one as the system compares numbers (national or international form). */
    private Cursor phoneLookup(String number, String[] projection) {
        if (projection == null) {
            projection = new String[]{"_id", "lookup", "display_name", "photo_thumb_uri", "photo_uri", "number", "type", "label"};
        }
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor phones = db.query("view_data", new String[]{"contact_id", "lookup", "display_name", "photo_thumb_uri",
                "photo_uri", "data1", "data2", "data3"}, "mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, "_id")) {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(phones.getString(5), number)) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("_id", phones.getLong(0));
                row.put("contact_id", phones.getLong(0));
                row.put("lookup", phones.getString(1));
                row.put("display_name", phones.getString(2));
                row.put("photo_thumb_uri", phones.getString(3));
                row.put("photo_uri", phones.getString(4));
                row.put("number", phones.getString(5));
                row.put("type", phones.getString(6));
                row.put("label", phones.getString(7));
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                result.addRow(values);
            }
        }
        result.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = values == null ? new ContentValues() : new ContentValues(values);
        Uri inserted;
        switch (matcher.match(uri)) {
            case RAW: {
                values.remove("contact_id");
                long rawId = db.insert("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("lookup", "0r" + rawId);
                long contactId = db.insert("contacts", null, contact);
                db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[]{contactId, rawId});
                inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA:
            case PHONES: {
                if (matcher.match(uri) == PHONES) values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                long id = db.insert("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    aggregate(values.getAsLong("raw_contact_id"), values.getAsString("data1"));
                }
                inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case SETTINGS:
                db.insert("settings", null, values);
                inserted = ContactsContract.Settings.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return inserted;
    }

    /** Joins a raw contact that has only just got its name to another account's contact of the same name. */
    private void aggregate(long rawId, String name) {
        if (name == null) return;
        long ownContact;
        String accountType;
        try (Cursor own = db.rawQuery("SELECT contact_id, account_type FROM raw_contacts WHERE _id=?", new String[]{"" + rawId})) {
            if (!own.moveToFirst() || own.isNull(1)) return;
            ownContact = own.getLong(0);
            accountType = own.getString(1);
        }
        // Matching here is an exact display name only. The real aggregator also compares
        // normalized names and data such as phone numbers and email addresses.
        try (Cursor same = db.rawQuery("SELECT r.contact_id FROM view_raw_contacts r JOIN view_contacts c ON c._id=r.contact_id"
                + " WHERE r.contact_id<>? AND c.display_name=? AND IFNULL(r.account_type,'')<>? LIMIT 1",
                new String[]{"" + ownContact, name, accountType})) {
            if (!same.moveToFirst()) return;
            db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[]{same.getLong(0), rawId});
            db.execSQL("DELETE FROM contacts WHERE _id=? AND _id NOT IN (SELECT contact_id FROM raw_contacts)", new Object[]{ownContact});
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        switch (matcher.match(uri)) {
            case RAW:
                table = "raw_contacts";
                break;
            case RAW_ID:
                table = "raw_contacts";
                selection = and("_id=" + ContentUris.parseId(uri), selection);
                break;
            case DATA:
                table = "data";
                break;
            case DATA_ID:
            case PHONES_ID:
                table = "data";
                selection = and("_id=" + ContentUris.parseId(uri), selection);
                break;
            case SETTINGS:
                table = "settings";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Update leaves dirty and version untouched. For callers that are not sync adapters, the
        // real provider marks changed raw contacts dirty and raises their version.
        int count = db.update(table, values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String contacts;
        switch (matcher.match(uri)) {
            case CONTACTS_ID:
                contacts = "" + ContentUris.parseId(uri);
                break;
            case CONTACTS_LOOKUP:
                contacts = "SELECT _id FROM contacts WHERE lookup=" + android.database.DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
                break;
            case RAW:
            case RAW_ID: {
                if (matcher.match(uri) == RAW_ID) selection = and("_id=" + ContentUris.parseId(uri), selection);
                ArrayList<String> ids = new ArrayList<>();
                try (Cursor c = db.query("view_raw_contacts", new String[]{"_id"}, selection, selectionArgs, null, null, null)) {
                    while (c.moveToNext()) ids.add(c.getString(0));
                }
                String in = "(" + String.join(",", ids) + ")";
                // Rows are removed outright here. The real provider only sets deleted=1 on raw
                // contacts of a sync account unless the caller is the sync adapter.
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN " + in);
                db.execSQL("DELETE FROM raw_contacts WHERE _id IN " + in);
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
                changed();
                return ids.size();
            }
            case DATA:
            case DATA_ID:
            case PHONES_ID: {
                if (matcher.match(uri) != DATA) selection = and("_id=" + ContentUris.parseId(uri), selection);
                int count = db.delete("data", selection, selectionArgs);
                changed();
                return count;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + contacts + "))");
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + contacts + ")");
        int count = db.delete("contacts", "_id IN (" + contacts + ")", null);
        changed();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        db.beginTransaction();
        inBatch = true;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            inBatch = false;
            db.endTransaction();
            changed();
        }
    }

    /** The contact photos, as files. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (match != CONTACTS_PHOTO && match != CONTACTS_DISPLAY_PHOTO) throw new FileNotFoundException(uri.toString());
        // Both the photo and the display_photo URI return the same stored data15 blob; the real
        // provider serves a larger display photo from its file store.
        try (Cursor c = db.query("view_data", new String[]{"data15"}, "contact_id=? AND mimetype=? AND data15 IS NOT NULL",
                new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = File.createTempFile("contact-photo", ".jpg");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(0));
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA_ID:
            case PHONES_ID:
                try (Cursor c = db.rawQuery("SELECT mimetype FROM data WHERE _id=?", new String[]{"" + ContentUris.parseId(uri)})) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            default:
                // Every other URI gets the contacts directory type here, where the real provider
                // returns a type specific to each URI, such as the raw-contact or phone directory
                // type.
                return ContactsContract.Contacts.CONTENT_TYPE;
        }
    }

    private void changed() {
        if (inBatch) return;
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    private static String and(String where, String selection) {
        return selection == null ? where : "(" + where + ") AND (" + selection + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null) return b;
        if (b == null) return a;
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
