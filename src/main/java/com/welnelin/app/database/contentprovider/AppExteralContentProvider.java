/*
 * Exposes six tables of the external database (countrylist, tpcountries, tpoperators, pricelist,
 * roamingrates, currency) through a ContentProvider, with query, insert, delete and update each
 * turning the request URI into a UriMatcher code and that code into a table name. Each table has
 * two URI forms: the bare path addresses the whole table and path/# addresses one row by _id. For
 * a row URI, query adds the id as a WHERE term, while delete and update AND it with any caller
 * selection. Every operation opens the database through the ExternalDbHelper built in onCreate, so
 * onCreate must have run first. query ties its cursor to the request URI, and the three write
 * methods call notifyChange on that same URI afterwards, so a cursor registered on that URI is
 * notified of the write.
 */
package com.welnelin.app.database.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.CurrencyTable;
import com.welnelin.app.database.calllog.PriceListTable;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.database.calllog.TpCountriesTable;
import com.welnelin.app.database.calllog.TpOperatorTable;
import com.welnelin.app.database.helper.ExternalDbHelper;

/**
 * All query and manipulation requests to the external db are passed through
 * this class which uses ExternalDbHelper methods to perform operations
 * on the external db
 */
public class AppExteralContentProvider extends ContentProvider {

    /**
     * Built in onCreate and shared by every request; each method calls getWritableDatabase on it
     * rather than caching a database handle.
     */
    private ExternalDbHelper dbHelper;

    /**
     * Shared, read-only routing table filled once in the static block; odd codes mean a whole
     * table and the even code after each one means a single row of that table.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Any URI that matches no pattern yields NO_MATCH, which falls to the default branch of
        // every switch and raises IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Codes 1 and 2 route to countrylist; the "#" wildcard matches only a numeric segment, so
        // "countrylist/42" gives 2 while "countrylist/abc" gives NO_MATCH.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "countrylist", 1);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "countrylist/#", 2);

        // Codes 3 and 4 route to tpcountries.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "tpcountries", 3);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "tpcountries/#", 4);

        // Codes 5 and 6 route to tpoperators.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "tpoperators", 5);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "tpoperators/#", 6);

        // Codes 7 and 8 route to pricelist.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "pricelist", 7);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "pricelist/#", 8);

        // Codes 9 and 10 route to roamingrates.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "roamingrates", 9);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "roamingrates/#", 10);

        // Codes 11 and 12 route to currency; query, delete and update handle both, while insert
        // handles neither.
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "currency", 11);
        uriMatcher.addURI("com.welnelin.app.contentprovider.external",
                "currency/#", 12);
    }

    @Override
    public boolean onCreate() {
        // getContext() is available here because the platform attaches the provider before calling
        // onCreate; every later method depends on this helper being set.
        dbHelper = new ExternalDbHelper(getContext());
        return false;
    }

    /**
     * Chooses the table from the URI code and passes the projection to that table's
     * checkProjection before anything is read. The caller's selection, selectionArgs and sortOrder
     * go to SQLiteQueryBuilder unchanged, and no grouping or having clause is ever applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch(uriMatcher.match(uri)) {
            case 1 :
                CountryListTable.checkProjection(projection);
                queryBuilder.setTables("countrylist");
                break;

            // For a row URI the id from the last path segment goes into the builder's own WHERE
            // part, which SQLiteQueryBuilder ANDs with the caller's selection. For example,
            // "pricelist/8" with selection "price > ?" reads rows where _id=8 and price > ?.
            case 2 :
                CountryListTable.checkProjection(projection);
                queryBuilder.setTables("countrylist");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 3 :
                TpCountriesTable.checkProjection(projection);
                queryBuilder.setTables("tpcountries");
                break;

            case 4 :
                TpCountriesTable.checkProjection(projection);
                queryBuilder.setTables("tpcountries");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 5 :
                TpOperatorTable.checkProjection(projection);
                queryBuilder.setTables("tpoperators");
                break;

            case 6 :
                TpOperatorTable.checkProjection(projection);
                queryBuilder.setTables("tpoperators");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 7 :
                PriceListTable.checkProjection(projection);
                queryBuilder.setTables("pricelist");
                break;

            case 8 :
                PriceListTable.checkProjection(projection);
                queryBuilder.setTables("pricelist");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 9 :
                RoamingRatesTable.checkProjection(projection);
                queryBuilder.setTables("roamingrates");
                break;

            case 10 :
                RoamingRatesTable.checkProjection(projection);
                queryBuilder.setTables("roamingrates");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case 11 :
                CurrencyTable.checkProjection(projection);
                queryBuilder.setTables("currency");
                break;

            case 12 :
                CurrencyTable.checkProjection(projection);
                queryBuilder.setTables("currency");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The switch above has either set a table or thrown, so the builder always has a table by
        // this point.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        // Make sure we will get a notification updates on this query
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor was registered on the exact request URI, so it is notified when a write
        // method calls notifyChange on that same URI.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Accepts only the five whole-table codes 1, 3, 5, 7 and 9. Every other match, whether a row
     * URI, a currency URI or NO_MATCH, throws before anything is written. On success it returns
     * the request URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        // The database is opened before the URI is checked, so an unknown URI still opens it
        // before the throw.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        // Stays null only on paths that throw, because every accepted case assigns it.
        Uri resultUri = null;

        switch(uriType) {
            case 1 :
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and
                // that value is appended as it is; for example, id 17 on "countrylist" gives
                // "countrylist/17".
                long countryId = sqLiteDatabase.insert("countrylist", null, values);
                resultUri = ContentUris.withAppendedId(uri, countryId);
                break;

            case 3 :
                long tpCountryId = sqLiteDatabase.insert("tpcountries", null, values);
                resultUri = ContentUris.withAppendedId(uri, tpCountryId);
                break;

            case 5 :
                long tpOperatorId = sqLiteDatabase.insert("tpoperators", null, values);
                resultUri = ContentUris.withAppendedId(uri, tpOperatorId);
                break;

            case 7 :
                long priceId = sqLiteDatabase.insert("pricelist", null, values);
                resultUri = ContentUris.withAppendedId(uri, priceId);
                break;

            case 9 :
                long rateId = sqLiteDatabase.insert("roamingrates", null, values);
                resultUri = ContentUris.withAppendedId(uri, rateId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Reached only after a successful switch; the default branch throws first, so an unknown
        // URI never triggers a notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return resultUri;
    }

    /**
     * Returns the number of rows removed. For a whole-table code, a null selection lets
     * SQLiteDatabase.delete remove every row in that table. For a row code, the id is always part
     * of the WHERE clause.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // Every case assigns rowsDeleted or the default branch throws, so no initial value is
        // needed.
        int rowsDeleted;
        String id;

        switch(uriType) {
            case 1 :
                rowsDeleted = sqLiteDatabase.delete("countrylist", selection, selectionArgs);
                break;

            // With no selection, only the id term is used and the args are passed as null. With a
            // selection, it is wrapped in parentheses after the id term so that an OR inside it
            // cannot widen the match. For example, "countrylist/5" with selection "a=1 or b=2"
            // becomes "_id=5 and (a=1 or b=2)". TextUtils.isEmpty treats both null and "" as no
            // selection.
            case 2 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "countrylist",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "countrylist",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 3 :
                rowsDeleted = sqLiteDatabase.delete("tpcountries", selection, selectionArgs);
                break;

            // Same id-plus-selection rule as the countrylist row case, applied to tpcountries.
            case 4 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "tpcountries",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "tpcountries",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 5 :
                rowsDeleted = sqLiteDatabase.delete("tpoperators", selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to tpoperators.
            case 6 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "tpoperators",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "tpoperators",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 7 :
                rowsDeleted = sqLiteDatabase.delete("pricelist", selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to pricelist.
            case 8 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "pricelist",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "pricelist",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 9 :
                rowsDeleted = sqLiteDatabase.delete("roamingrates", selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to roamingrates.
            case 10 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "roamingrates",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "roamingrates",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 11 :
                rowsDeleted = sqLiteDatabase.delete("currency", selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to currency.
            case 12 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqLiteDatabase.delete(
                            "currency",
                            "_id=" + id,
                            null
                    );
                } else {
                    rowsDeleted = sqLiteDatabase.delete(
                            "currency",
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            default :
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies on the request URI even when rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Writes the given values and returns the number of rows changed. It mirrors delete:
     * whole-table codes pass the caller's selection through unchanged, and row codes put the id
     * first and AND it with any non-empty selection in parentheses.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // The initial 0 is always overwritten, because every case assigns updateCount and the
        // default branch throws.
        int updateCount = 0;
        String id;

        switch(uriType) {
            case 1 :
                updateCount = sqLiteDatabase.update("countrylist", values, selection, selectionArgs);
                break;

            // For example, "countrylist/3" with an empty selection updates only _id=3 with null
            // args. Adding selection "name=?" with args {"x"} gives "_id=3 and (name=?)" with
            // those args.
            case 2 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "countrylist",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "countrylist",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 3 :
                updateCount = sqLiteDatabase.update("tpcountries", values, selection, selectionArgs);
                break;

            // Same id-plus-selection rule as the countrylist row case, applied to tpcountries.
            case 4 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "tpcountries",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "tpcountries",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 5 :
                updateCount = sqLiteDatabase.update("tpoperators", values, selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to tpoperators.
            case 6 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "tpoperators",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "tpoperators",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 7 :
                updateCount = sqLiteDatabase.update("pricelist", values, selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to pricelist.
            case 8 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "pricelist",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "pricelist",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 9 :
                updateCount = sqLiteDatabase.update("roamingrates", values, selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to roamingrates.
            case 10 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "roamingrates",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "roamingrates",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            case 11 :
                updateCount = sqLiteDatabase.update("currency", values, selection, selectionArgs);
                break;

            // Same id-plus-selection rule, applied to currency.
            case 12 :
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    updateCount = sqLiteDatabase.update(
                            "currency",
                            values,
                            "_id=" + id,
                            null
                    );
                } else {
                    updateCount = sqLiteDatabase.update(
                            "currency",
                            values,
                            "_id=" + id + " and (" + selection + ")",
                            selectionArgs
                    );
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, the notification is sent for any successful match, even when updateCount
        // is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
