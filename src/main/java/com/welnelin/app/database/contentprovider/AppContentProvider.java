/*
 * Exposes the app's SQLite tables to ContentResolver callers under one authority, turning each URI
 * into a table name and, for item URIs, a WHERE test on one key column. A static UriMatcher maps
 * every path to an int code, and query, insert, delete and update each switch on that code. Any
 * code without a case in a given switch, including an unmatched URI, throws
 * IllegalArgumentException. All four operations get their database from the one WelnelinDbHelper
 * built in onCreate. The three write operations then call notifyChange on the request URI, which
 * reaches cursors that query bound to that URI through setNotificationUri.
 */
package com.welnelin.app.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.helper.WelnelinDbHelper;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.AjuraFavouriteContactsTable;
import com.welnelin.app.database.calllog.AjuraNumberTable;
import com.welnelin.app.database.calllog.ChatTable;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.database.calllog.RechargeHistoryTable;
import com.welnelin.app.database.calllog.SchedulingListTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.database.calllog.SpeedDialTable;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.database.calllog.WeatherTable;

/**
 * Holds one piece of instance state, the database helper. The URI table is static and shared by
 * every instance of the provider.
 */
public class AppContentProvider extends ContentProvider {
    // database
    private WelnelinDbHelper dbHelper;

    // used for the UriMacher
    private static final int HISTORY = 1;
    /**
     * Each table has a list code for the bare path and an item code for the path plus one segment.
     * HISTORY_ID differs from the other item codes: its pattern accepts any text, and the code
     * compares that text with contact_number rather than with _id.
     */
    private static final int HISTORY_ID = 2;

    private static final int AJURA_NUMBER = 3;
    private static final int AJURA_NUMBER_ID = 4;


    private static final int RECHARGE_HISTORY = 7;
    private static final int RECHARGE_HISTORY_ID = 8;

    private static final int CHECK_RATES = 9;
    private static final int CHECK_RATES_ID = 10;

    /**
     * COUNTRY has no item code, and only query handles it. Insert, delete and update send it to
     * their default branch, which throws.
     */
    private static final int COUNTRY = 11;
    private static final int VOICE_MAILS = 12;
    private static final int VOICE_MAILS_ID = 13;
    private static final int AJURA_CONTACT = 14;
    private static final int AJURA_CONTACT_ID = 15;

    private static final int WEATHER = 16;
    private static final int WEATHER_ID = 17;
    private static final int SCHEDULING_LIST = 18;
    private static final int SCHEDULING_LIST_ID = 19;

    private static final int CHAT = 20;
    private static final int CHAT_ID = 21;
    private static final int MOBILE_OPERATOR = 22;
    private static final int MOBILE_OPERATOR_ID = 23;

    private static final int AJURA_FAVOURITE_CONTACTS = 24;
    private static final int AJURA_FAVOURITE_CONTACTS_ID = 25;

    private static final int SPEED_DIAL_TABLE = 26;
    private static final int SPEED_DIAL_TABLE_ID = 27;

    private static final int PHONE_TABLE_BOOK = 28;
    private static final int PHONE_TABLE_BOOK_ID = 29;

    private static final int SERVICE_VERSION_TABLE = 30;
    private static final int SERVICE_VERSION_TABLE_ID = 31;

    /**
     * A URI must carry this authority to match any pattern below. A URI with another authority
     * gets NO_MATCH and is rejected by each operation.
     */
    private static final String AUTHORITY = "com.welnelin.app.contentprovider";

    // Objects used for URI Matching
    private static final UriMatcher uriMatcher;

    // Static block to initialize settings.
    // All static members are initialized when the class is first loaded
    // We can use static block to initialize our settings & attributes
    static {
        // NO_MATCH is the value match returns when no pattern fits. No case handles it, so such
        // URIs reach the default branch of whichever operation was called.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "history", HISTORY);
        // The * wildcard matches one segment of any text, so history/+15551234 matches as well as
        // history/5. A value containing a slash would split into two segments and match nothing.
        uriMatcher.addURI(AUTHORITY, "history" + "/*", HISTORY_ID);
        uriMatcher.addURI(AUTHORITY, "ajura_number_table", AJURA_NUMBER);
        // The # wildcard matches digits only, so ajura_number_table/12 maps to AJURA_NUMBER_ID and
        // ajura_number_table/abc maps to nothing. Every item pattern except history's uses #.
        uriMatcher.addURI(AUTHORITY, "ajura_number_table" + "/#", AJURA_NUMBER_ID);

        uriMatcher.addURI(AUTHORITY, "recharge_history_table", RECHARGE_HISTORY);
        uriMatcher.addURI(AUTHORITY, "recharge_history_table" + "/#", RECHARGE_HISTORY_ID);

        uriMatcher.addURI(AUTHORITY, "check_rates_table", CHECK_RATES);
        uriMatcher.addURI(AUTHORITY, "check_rates_table" + "/#", CHECK_RATES_ID);

        // Points at the same check_rates_table as CHECK_RATES. The two codes differ only in the
        // grouping that query applies for this one.
        uriMatcher.addURI(AUTHORITY, "check_rates_country", COUNTRY);

        uriMatcher.addURI(AUTHORITY, "voice_mails_table", VOICE_MAILS);
        uriMatcher.addURI(AUTHORITY, "voice_mails_table" + "/#", VOICE_MAILS_ID);

        uriMatcher.addURI(AUTHORITY, "ajura_contact_table", AJURA_CONTACT);
        // This is an item code, but query, delete and update compare its digits with
        // contact_number, not with _id.
        uriMatcher.addURI(AUTHORITY, "ajura_contact_table" + "/#", AJURA_CONTACT_ID);


        uriMatcher.addURI(AUTHORITY, "weather_table", WEATHER);
        uriMatcher.addURI(AUTHORITY, "weather_table" + "/#", WEATHER_ID);

        uriMatcher.addURI(AUTHORITY, "scheduling_list_table", SCHEDULING_LIST);
        uriMatcher.addURI(AUTHORITY, "scheduling_list_table" + "/#", SCHEDULING_LIST_ID);

        uriMatcher.addURI(AUTHORITY, "chat", CHAT);
        uriMatcher.addURI(AUTHORITY, "chat" + "/#", CHAT_ID);

        uriMatcher.addURI(AUTHORITY, "mobile_operator_table", MOBILE_OPERATOR);
        uriMatcher.addURI(AUTHORITY, "mobile_operator_table" + "/#", MOBILE_OPERATOR_ID);

        uriMatcher.addURI(AUTHORITY, "ajura_favourite_contacts", AJURA_FAVOURITE_CONTACTS);
        uriMatcher.addURI(AUTHORITY, "ajura_favourite_contacts" + "/#", AJURA_FAVOURITE_CONTACTS_ID);


        uriMatcher.addURI(AUTHORITY, "speed_dial_table", SPEED_DIAL_TABLE);
        uriMatcher.addURI(AUTHORITY, "speed_dial_table" + "/#", SPEED_DIAL_TABLE_ID);

        uriMatcher.addURI(AUTHORITY, "phone_table_book", PHONE_TABLE_BOOK);
        uriMatcher.addURI(AUTHORITY, "phone_table_book" + "/#", PHONE_TABLE_BOOK_ID);

        // Path segments are matched exactly as written, so a URI must spell ServiceVersion with
        // these capitals to reach this table.
        uriMatcher.addURI(AUTHORITY, "ServiceVersion", SERVICE_VERSION_TABLE);
        uriMatcher.addURI(AUTHORITY, "ServiceVersion" + "/#", SERVICE_VERSION_TABLE_ID);

    }


    @Override
    public boolean onCreate() {
        // Only builds the helper here. Each operation below asks it for the database through
        // getWritableDatabase when it runs.
        dbHelper = new WelnelinDbHelper(getContext());
        return false;
    }

    /**
     * Builds the read in a SQLiteQueryBuilder. The switch sets the table, passes the projection to
     * that table's checkProjection, and for item codes appends a key test. The history and country
     * list codes also set a GROUP BY. The caller's selection, arguments and sort order pass
     * through unchanged and are joined by AND with any appended test. An unknown URI throws before
     * the database is opened.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Stays null unless HISTORY or COUNTRY sets it. A null group clause gives one result row
        // per matching record.
        String groupby=null;
        // check if the caller has requested a column which does not exists
        int uriType = uriMatcher.match(uri);
        // Every case sets the table and calls checkProjection. Their order inside a case has no
        // effect, since nothing is read until queryBuilder.query runs below.
        switch (uriType) {
            case HISTORY:
                HistoryTable.checkProjection(projection);
                queryBuilder.setTables("history");
                // Groups on two columns, so rows that share both a call_date and a contact_number
                // come back as one row. Three calls to one number on one date yield one row; calls
                // to two numbers on that date yield two.
                groupby="call_date"+","+ "contact_number";
                break;
            // This item branch sets no grouping, so each matching history row comes back
            // separately, unlike on the bare history path. The segment is read as text:
            // AppUtils.stripPlusAndSpaces runs first, then String.valueOf, which turns a null
            // result into the text null, and then quoting.
            case HISTORY_ID:
                HistoryTable.checkProjection(projection);
                queryBuilder.setTables("history");
                // the path segment may hold any text, so it is escaped as an SQL string
                queryBuilder.appendWhere("contact_number" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(AppUtils.stripPlusAndSpaces(uri.getLastPathSegment()))));
                break;
            case AJURA_NUMBER:
                queryBuilder.setTables("ajura_number_table");
                AjuraNumberTable.checkProjection(projection);
                break;
            case AJURA_NUMBER_ID:
                queryBuilder.setTables("ajura_number_table");
                AjuraNumberTable.checkProjection(projection);
                // The builder joins the appended text and the caller's selection with AND. For
                // example, ajura_number_table/7 with selection type=? returns only rows whose _id
                // is 7 and whose type matches the argument.
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case RECHARGE_HISTORY:
                queryBuilder.setTables("recharge_history_table");
                RechargeHistoryTable.checkProjection(projection);
                break;
            case RECHARGE_HISTORY_ID:
                queryBuilder.setTables("recharge_history_table");
                RechargeHistoryTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case CHECK_RATES:
                queryBuilder.setTables("check_rates_table");
                CheckRatesTable.checkProjection(projection);
                break;
            case CHECK_RATES_ID:
                queryBuilder.setTables("check_rates_table");
                CheckRatesTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;
            case COUNTRY:
                queryBuilder.setTables("check_rates_table");
                CheckRatesTable.checkProjection(projection);
                // Gives one row per destinationName. If the table holds four rate rows under two
                // destination names, this path returns two rows, while CHECK_RATES on the same
                // table returns four.
                groupby = "destinationName";
                break;

            case VOICE_MAILS:
                queryBuilder.setTables("voice_mails_table");
                VoiceMailsTable.checkProjection(projection);
                break;
            case VOICE_MAILS_ID:
                queryBuilder.setTables("voice_mails_table");
                VoiceMailsTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case AJURA_CONTACT:
                queryBuilder.setTables("ajura_contact_table");
                AjuraContactTable.checkProjection(projection);
                break;

            case AJURA_CONTACT_ID:
                queryBuilder.setTables("ajura_contact_table");
                AjuraContactTable.checkProjection(projection);
                // The # pattern lets only digits through, so the segment goes in unquoted and is
                // compared as a number: ajura_contact_table/15551234 produces
                // contact_number=15551234.
                queryBuilder.appendWhere("contact_number" + "="
                        + uri.getLastPathSegment());
                break;

            case WEATHER:
                queryBuilder.setTables("weather_table");
                WeatherTable.checkProjection(projection);
                break;

            case WEATHER_ID:
                queryBuilder.setTables("weather_table");
                WeatherTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case SCHEDULING_LIST:
                queryBuilder.setTables("scheduling_list_table");
                SchedulingListTable.checkProjection(projection);
                break;

            case SCHEDULING_LIST_ID:
                queryBuilder.setTables("scheduling_list_table");
                SchedulingListTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case CHAT:
                queryBuilder.setTables("chat");
                ChatTable.checkProjection(projection);
                break;

            case CHAT_ID:
                queryBuilder.setTables("chat");
                ChatTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case MOBILE_OPERATOR:
                queryBuilder.setTables("mobile_operator_table");
                MobileOperatorTable.checkProjection(projection);
                break;

            case MOBILE_OPERATOR_ID:
                queryBuilder.setTables("mobile_operator_table");
                MobileOperatorTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case AJURA_FAVOURITE_CONTACTS:
                queryBuilder.setTables("ajura_favourite_contacts");
                AjuraFavouriteContactsTable.checkProjection(projection);
                break;

            case AJURA_FAVOURITE_CONTACTS_ID:
                queryBuilder.setTables("ajura_favourite_contacts");
                AjuraFavouriteContactsTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case SPEED_DIAL_TABLE:
                queryBuilder.setTables("speed_dial_table");
                SpeedDialTable.checkProjection(projection);
                break;

            case SPEED_DIAL_TABLE_ID:
                queryBuilder.setTables("speed_dial_table");
                SpeedDialTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case PHONE_TABLE_BOOK:
                queryBuilder.setTables("phone_table_book");
                PhoneBookTable.checkProjection(projection);
                break;

            case PHONE_TABLE_BOOK_ID:
                queryBuilder.setTables("phone_table_book");
                PhoneBookTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            case SERVICE_VERSION_TABLE:
                queryBuilder.setTables("ServiceVersion");
                ServiceVersionTable.checkProjection(projection);
                break;

            case SERVICE_VERSION_TABLE_ID:
                queryBuilder.setTables("ServiceVersion");
                ServiceVersionTable.checkProjection(projection);
                queryBuilder.appendWhere(BaseColumns._ID + "="
                        + uri.getLastPathSegment());
                break;

            default:
                // Reached only for NO_MATCH, because this switch has a case for every code the
                // matcher defines.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Get database instance
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Run query.. you should know this well by now
        Cursor cursor = queryBuilder
                .query(db, projection, selection, selectionArgs, groupby, null,
                        sortOrder);

        // Used to tell the cursor which Uri to keep an eye on, if notification message is received then it will requery cursor to refresh the cursor with most recent data
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor is returned open and bound to the request URI, and the caller must close it.
        // A later notifyChange on that URI, as insert, delete and update send, reaches the
        // observers registered on this cursor.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, whether it matches a pattern or not.
        return null;
    }

    /**
     * Writes one row built from values into the table named by a list code and returns a relative
     * Uri made of the table path and the new row id. Item codes are rejected, except
     * AJURA_CONTACT_ID, which inserts just as its list code does. The database is opened before
     * the switch, so an unknown URI opens it and then throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);

        // Create database connection object
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        // the returned Uri is the table path with the id of the inserted record appended
        Uri returnUri;

        // Each case appends the insert result to the table path, so the insert runs while the
        // string is being built. A new row id of 42 in chat gives the Uri chat/42.
        switch (uriType) {

            case HISTORY:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a failed
                // insert does not throw but returns a Uri such as "history/-1". The Uri is
                // relative, with no content scheme or authority.
                returnUri = Uri.parse("history/" + sqlDB.insert("history", null, values));
                break;

            case AJURA_NUMBER:
                returnUri = Uri.parse("ajura_number_table/" + sqlDB.insert("ajura_number_table", null, values));
                break;

            case RECHARGE_HISTORY:
                returnUri = Uri.parse("recharge_history_table/"
                        + sqlDB.insert("recharge_history_table", null, values));
                break;
            case CHECK_RATES:
                returnUri = Uri.parse("check_rates_table/" + sqlDB.insert("check_rates_table", null, values));
                break;

            case VOICE_MAILS:
                returnUri = Uri.parse("voice_mails_table/" + sqlDB.insert("voice_mails_table", null, values));
                break;

            case AJURA_CONTACT:
                returnUri = Uri.parse("ajura_contact_table/" + sqlDB.insert("ajura_contact_table", null, values));
                break;
            // The segment in this URI is never read, and the row comes only from values.
            // ajura_contact_table/99 and ajura_contact_table therefore insert the same row.
            case AJURA_CONTACT_ID:
                returnUri = Uri.parse("ajura_contact_table/" + sqlDB.insert("ajura_contact_table", null, values));
                break;
            case WEATHER:
                returnUri = Uri.parse("weather_table/" + sqlDB.insert("weather_table", null, values));
                break;
            case SCHEDULING_LIST:
                returnUri = Uri.parse("scheduling_list_table/"
                        + sqlDB.insert("scheduling_list_table", null, values));
                break;
            case CHAT:
                returnUri = Uri.parse("chat/" + sqlDB.insert("chat", null, values));
                break;
            case MOBILE_OPERATOR:
                returnUri = Uri.parse("mobile_operator_table/"
                        + sqlDB.insert("mobile_operator_table", null, values));
                break;

            case AJURA_FAVOURITE_CONTACTS:
                returnUri = Uri.parse("ajura_favourite_contacts/"
                        + sqlDB.insert("ajura_favourite_contacts", null, values));
                break;

            case SPEED_DIAL_TABLE:
                returnUri = Uri.parse("speed_dial_table/" + sqlDB.insert("speed_dial_table", null, values));
                break;

            case PHONE_TABLE_BOOK:
                returnUri = Uri.parse("phone_table_book/" + sqlDB.insert("phone_table_book", null, values));
                break;
            case SERVICE_VERSION_TABLE:
                returnUri = Uri.parse("ServiceVersion/" + sqlDB.insert("ServiceVersion", null, values));
                break;
            // Reached by every item code except AJURA_CONTACT_ID, and by COUNTRY and NO_MATCH.
            // Nothing has been written when it throws.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify the resolver of the change, on the table's Uri that the lists watch
        getContext().getContentResolver().notifyChange(uri, null);

        // notifyChange has already run by this point, including when insert returned -1. Observers
        // of the table URI are told of a change whether or not a row was added.
        return returnUri;

    }

    /**
     * Removes rows and returns how many were removed. List codes pass the caller's selection
     * straight to SQLiteDatabase.delete. Item codes build a key test from the last segment and,
     * when a selection is given, join it with and. COUNTRY and NO_MATCH throw before anything is
     * deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Receives the deleted-row count from whichever branch runs, because every code without a
        // branch throws.
        int rowsUpdated = 0;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        switch (uriType) {
            // SQLiteDatabase.delete with a null selection removes every row and returns their
            // count. A bare history URI with no selection therefore empties the table.
            case HISTORY:
                rowsUpdated = sqlDB.delete("history",
                        selection, selectionArgs);
                break;
            case HISTORY_ID:
                // The * pattern admits any text here. Like query on the same URI, delete passes it
                // through AppUtils.stripPlusAndSpaces before building the test, so both operations
                // select the same rows.
                String contact_number=uri.getLastPathSegment();
                contact_number= AppUtils.stripPlusAndSpaces(contact_number);
                // the path segment may hold any text, so it is escaped as an SQL string
                String escapedNumber = DatabaseUtils.sqlEscapeString(String.valueOf(contact_number));
                // TextUtils.isEmpty is true for both null and an empty string. In that case the
                // key test stands alone and null replaces selectionArgs, so any arguments sent
                // with an empty selection are ignored.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("history",
                            "contact_number" + "="
                                    + escapedNumber, null);
                } else {
                    rowsUpdated = sqlDB.delete("history",
                            "contact_number" + "="
                                    + escapedNumber + " and ("   + selection + ")",
                            selectionArgs);
                }
                break;
            case AJURA_NUMBER:
                rowsUpdated = sqlDB.delete("ajura_number_table",
                        selection, selectionArgs);
                break;
            case AJURA_NUMBER_ID:
                // The # pattern guarantees digits, and the segment goes into the test unquoted:
                // ajura_number_table/7 deletes with _id=7.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("ajura_number_table",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    // The caller's selection is joined in parentheses, so an OR in it stays within
                    // the one row: "_id=5 and (a=1 or b=2)". Every item branch of delete and update
                    // joins the selection this way.
                    rowsUpdated = sqlDB.delete("ajura_number_table",
                            BaseColumns._ID + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case RECHARGE_HISTORY:
                rowsUpdated = sqlDB.delete("recharge_history_table",
                        selection, selectionArgs);
                break;
            case RECHARGE_HISTORY_ID:
                // Same shape as the number-table branch: recharge_history_table/3 with no
                // selection deletes with _id=3 alone, and with selection paid=? deletes with _id=3
                // and (paid=?).
                String recharge_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("recharge_history_table",
                            BaseColumns._ID + "=" + recharge_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("recharge_history_table",
                            BaseColumns._ID + "=" + recharge_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case CHECK_RATES:
                rowsUpdated = sqlDB.delete("check_rates_table",
                        selection, selectionArgs);
                break;
            case CHECK_RATES_ID:
                String check_rates_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("check_rates_table",
                            BaseColumns._ID + "=" + check_rates_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("check_rates_table",
                            BaseColumns._ID + "=" + check_rates_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case VOICE_MAILS:
                rowsUpdated = sqlDB.delete("voice_mails_table",
                        selection, selectionArgs);
                break;
            case VOICE_MAILS_ID:
                String voice_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("voice_mails_table",
                            BaseColumns._ID + "=" + voice_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("voice_mails_table",
                            BaseColumns._ID + "=" + voice_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case AJURA_CONTACT:
                rowsUpdated = sqlDB.delete("ajura_contact_table",
                        selection, selectionArgs);
                break;

            case AJURA_CONTACT_ID:
                // Like query for this code, the test is on contact_number rather than _id. The
                // digit segment goes in unquoted, so ajura_contact_table/15551234 deletes rows
                // where contact_number=15551234.
                String ajura_contact_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("ajura_contact_table",
                            "contact_number" + "=" + ajura_contact_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("ajura_contact_table",
                            "contact_number" + "=" + ajura_contact_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case WEATHER:
                rowsUpdated = sqlDB.delete("weather_table",
                        selection, selectionArgs);
                break;
            case WEATHER_ID:
                String weather_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("weather_table",
                            BaseColumns._ID + "=" + weather_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("weather_table",
                            BaseColumns._ID + "=" + weather_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case SCHEDULING_LIST:
                rowsUpdated = sqlDB.delete("scheduling_list_table",
                        selection, selectionArgs);
                break;
            case SCHEDULING_LIST_ID:
                String scheduling_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("scheduling_list_table",
                            BaseColumns._ID + "=" + scheduling_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("scheduling_list_table",
                            BaseColumns._ID + "=" + scheduling_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case CHAT:
                rowsUpdated = sqlDB.delete("chat",
                        selection, selectionArgs);
                break;
            case CHAT_ID:
                String chat_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("chat",
                            BaseColumns._ID + "=" + chat_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("chat",
                            BaseColumns._ID + "=" + chat_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case MOBILE_OPERATOR:
                rowsUpdated = sqlDB.delete("mobile_operator_table",
                        selection, selectionArgs);
                break;
            case MOBILE_OPERATOR_ID:
                String mobile_operator_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("mobile_operator_table",
                            BaseColumns._ID + "=" + mobile_operator_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("mobile_operator_table",
                            BaseColumns._ID + "=" + mobile_operator_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case AJURA_FAVOURITE_CONTACTS:
                rowsUpdated = sqlDB.delete("ajura_favourite_contacts",
                        selection, selectionArgs);
                break;

            case AJURA_FAVOURITE_CONTACTS_ID:
                String ajura_favourite_contact_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("ajura_favourite_contacts",
                            BaseColumns._ID + "=" + ajura_favourite_contact_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("ajura_favourite_contacts",
                            BaseColumns._ID + "=" + ajura_favourite_contact_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case SPEED_DIAL_TABLE:
                rowsUpdated = sqlDB.delete("speed_dial_table",
                        selection, selectionArgs);
                break;

            case SPEED_DIAL_TABLE_ID:
                String speed_dial_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("speed_dial_table",
                            BaseColumns._ID + "=" + speed_dial_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("speed_dial_table",
                            BaseColumns._ID + "=" + speed_dial_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case PHONE_TABLE_BOOK:
                rowsUpdated = sqlDB.delete("phone_table_book",
                        selection, selectionArgs);
                break;

            case PHONE_TABLE_BOOK_ID:
                String phone_table_book_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("phone_table_book",
                            BaseColumns._ID + "=" + phone_table_book_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("phone_table_book",
                            BaseColumns._ID + "=" + phone_table_book_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            case SERVICE_VERSION_TABLE:
                rowsUpdated = sqlDB.delete("ServiceVersion",
                        selection, selectionArgs);
                break;

            case SERVICE_VERSION_TABLE_ID:
                String service_version_table_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.delete("ServiceVersion",
                            BaseColumns._ID + "=" + service_version_table_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.delete("ServiceVersion",
                            BaseColumns._ID + "=" + service_version_table_id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;

            // COUNTRY has no branch here, so the grouped-rates path cannot remove rows. Deletes on
            // that table go through check_rates_table instead.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent after every delete that returns, even when no rows matched and rowsUpdated is 0,
        // and always on the exact request URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Returns the number of rows changed. List paths pass the selection through unchanged. Item
     * paths prefix a one-row test: contact_number for the history and contact paths, _id for the
     * rest.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Receives the count SQLiteDatabase.update returns from whichever branch runs.
        int rowsUpdated = 0;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        // For every code, values goes straight to SQLiteDatabase.update, which throws
        // IllegalArgumentException when values is null or empty, so nothing changes and no
        // notification is sent.
        switch (uriType) {
            // As with delete, a null selection on a list path matches every row. Sending values
            // with the bare history URI rewrites all history rows.
            case HISTORY:
                rowsUpdated = sqlDB.update("history",
                        values,
                        selection,
                        selectionArgs);
                break;
            // On the history item path, update strips the segment and tests it against
            // contact_number, as query and delete do, so the same URI selects the same rows.
            case HISTORY_ID:
                // the path segment may hold any text, so it is escaped as an SQL string
                String id = DatabaseUtils.sqlEscapeString(String.valueOf(AppUtils.stripPlusAndSpaces(uri.getLastPathSegment())));
                // Same empty-selection rule as delete: the arguments are dropped, and only the
                // quoted contact number limits the rows, as in contact_number='15551234'.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("history",
                            values,
                            "contact_number" + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("history",
                            values,
                            "contact_number" + "=" + id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;

            case AJURA_NUMBER:
                rowsUpdated = sqlDB.update("ajura_number_table",
                        values,
                        selection,
                        selectionArgs);
                break;

            case AJURA_NUMBER_ID:
                // Digits from the # pattern, used unquoted: ajura_number_table/7 with selection
                // flag=? updates rows where _id=7 and (flag=?).
                String number_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("ajura_number_table",
                            values,
                            BaseColumns._ID + "=" + number_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("ajura_number_table",
                            values,
                            BaseColumns._ID + "=" + number_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;

            case RECHARGE_HISTORY:
                rowsUpdated = sqlDB.update("recharge_history_table",
                        values,
                        selection,
                        selectionArgs);
                break;

            case RECHARGE_HISTORY_ID:
                String recharge_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("recharge_history_table",
                            values,
                            BaseColumns._ID + "=" + recharge_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("recharge_history_table",
                            values,
                            BaseColumns._ID + "=" + recharge_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;

            case CHECK_RATES:
                rowsUpdated = sqlDB.update("check_rates_table",
                        values,
                        selection,
                        selectionArgs);
                break;

            case CHECK_RATES_ID:
                String check_rates_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("check_rates_table",
                            values,
                            BaseColumns._ID + "=" + check_rates_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("check_rates_table",
                            values,
                            BaseColumns._ID + "=" + check_rates_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;


            case VOICE_MAILS:
                rowsUpdated = sqlDB.update("voice_mails_table",
                        values,
                        selection,
                        selectionArgs);
                break;

            case VOICE_MAILS_ID:
                String voice_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("voice_mails_table",
                            values,
                            BaseColumns._ID + "=" + voice_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("voice_mails_table",
                            values,
                            BaseColumns._ID + "=" + voice_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;

            case AJURA_CONTACT:
                rowsUpdated = sqlDB.update("ajura_contact_table",
                        values,
                        selection,
                        selectionArgs);
                break;

            case AJURA_CONTACT_ID:

                // The variable holds the digit segment, which is tested against contact_number and
                // compared unquoted as a number.
                String contact_number = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("ajura_contact_table",
                            values,
                            "contact_number" + "=" + contact_number,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("ajura_contact_table",
                            values,
                            "contact_number" + "=" + contact_number
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case WEATHER:
                rowsUpdated = sqlDB.update("weather_table",
                        values,
                        selection,
                        selectionArgs);
                break;
            case WEATHER_ID:
                String weather_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("weather_table",
                            values,
                            BaseColumns._ID + "=" + weather_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("weather_table",
                            values,
                            BaseColumns._ID + "=" + weather_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case SCHEDULING_LIST:
                rowsUpdated = sqlDB.update("scheduling_list_table",
                        values,
                        selection,
                        selectionArgs);
                break;
            case SCHEDULING_LIST_ID:
                String scheduling_list_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("scheduling_list_table",
                            values,
                            BaseColumns._ID + "=" + scheduling_list_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("scheduling_list_table",
                            values,
                            BaseColumns._ID + "=" + scheduling_list_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case CHAT:
                rowsUpdated = sqlDB.update("chat",
                        values,
                        selection,
                        selectionArgs);
                break;
            case CHAT_ID:
                String chat_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("chat",
                            values,
                            BaseColumns._ID + "=" + chat_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("chat",
                            values,
                            BaseColumns._ID + "=" + chat_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case MOBILE_OPERATOR:
                rowsUpdated = sqlDB.update("mobile_operator_table",
                        values,
                        selection,
                        selectionArgs);
                break;
            case MOBILE_OPERATOR_ID:
                String mobile_operator_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("mobile_operator_table",
                            values,
                            BaseColumns._ID + "=" + mobile_operator_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("mobile_operator_table",
                            values,
                            BaseColumns._ID + "=" + mobile_operator_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case AJURA_FAVOURITE_CONTACTS:
                rowsUpdated = sqlDB.update("ajura_favourite_contacts",
                        values,
                        selection,
                        selectionArgs);
                break;

            case AJURA_FAVOURITE_CONTACTS_ID:
                String ajura_favourite_contacts_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("ajura_favourite_contacts",
                            values,
                            BaseColumns._ID + "=" + ajura_favourite_contacts_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("ajura_favourite_contacts",
                            values,
                            BaseColumns._ID + "=" + ajura_favourite_contacts_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case SPEED_DIAL_TABLE:
                rowsUpdated = sqlDB.update("speed_dial_table",
                        values,
                        selection,
                        selectionArgs);
                break;
            case SPEED_DIAL_TABLE_ID:
                String speed_dial_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("speed_dial_table",
                            values,
                            BaseColumns._ID + "=" + speed_dial_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("speed_dial_table",
                            values,
                            BaseColumns._ID + "=" + speed_dial_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case PHONE_TABLE_BOOK:
                rowsUpdated = sqlDB.update("phone_table_book",
                        values,
                        selection,
                        selectionArgs);
                break;

            case PHONE_TABLE_BOOK_ID:
                String phone_table_book_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("phone_table_book",
                            values,
                            BaseColumns._ID + "=" + phone_table_book_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("phone_table_book",
                            values,
                            BaseColumns._ID + "=" + phone_table_book_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;

            case SERVICE_VERSION_TABLE:
                rowsUpdated = sqlDB.update("ServiceVersion",
                        values,
                        selection,
                        selectionArgs);
                break;

            case SERVICE_VERSION_TABLE_ID:
                String service_version_table_id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("ServiceVersion",
                            values,
                            BaseColumns._ID + "=" + service_version_table_id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("ServiceVersion",
                            values,
                            BaseColumns._ID + "=" + service_version_table_id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            // Reached for COUNTRY and NO_MATCH. No rows have changed when it throws, although the
            // database was opened above.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies with the request URI itself, so an item update signals the item path and a list
        // update signals the list path.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
