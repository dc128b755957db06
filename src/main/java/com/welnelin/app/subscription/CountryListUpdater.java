/*
 * Fetches a country list from a remote endpoint, stores it through content providers, and then
 * records the service's version. fetchCountries starts an HTTP GET with this object as the result
 * listener. onRequestComplete parses the response on a new thread, upserts each country by ISO
 * code in saveCountries, clears the currency-list-synced preference and upserts the service
 * version row in saveService. All these steps share the context and service given to the
 * constructor, and saveService does nothing when the service is null.
 */
package com.welnelin.app.subscription;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.model.GlobalService;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpGetTask;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;

import org.json.JSONException;

public class CountryListUpdater implements HttpGetTask.ResultListener {
    private Context context;
    private GlobalService service;

    public CountryListUpdater(Context context, GlobalService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * Writes the service's version keyed by its id: if a row with that _id exists, only
     * service_version is updated; otherwise a full row with id, name and version is inserted.
     */
    private void saveService() {
        if (service != null) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ServiceVersionTable.CONTENT_URI;
            String[] projections = new String[]{"_id", "service_name", "service_version"};
            String[] selctionArgs = new String[]{"" + service.getId()};

            String selection = "_id=?";

            Cursor cursor = cr.query(uri, projections, selection, selctionArgs, null);

            // A null cursor is treated like an empty result, so the insert branch runs.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToNext();

                ContentValues cv = new ContentValues();
                cv.put("service_version", service.getServiceVersion());

                int updateCount = cr.update(uri, cv, selection, selctionArgs);

                AppLog.logDebug(4, "CountryListHTTPRequest", "updateCount=" + updateCount);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("_id", service.getId());
                cv.put("service_name", service.getServiceName());
                cv.put("service_version", service.getServiceVersion());
                Uri insertUri = cr.insert(uri, cv);
                AppLog.logDebug(4, "CountryListHTTPRequest", "insertUri=" + insertUri);
            }
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /**
     * Exceptions thrown while starting the request are printed and swallowed, so callers get no
     * signal that the fetch did not start.
     */
    public void fetchCountries() {
        AppLog.logDebug(5, "CountryListHTTPRequest", "update");

        try {
            HttpGetTask.startFetch(context, this, null, ApiEndpoints.countryListUrl);

        } catch (Exception ex) {
            ex.printStackTrace();

        }


    }

    /**
     * Upserts each country keyed on countryISO: existing rows get only didStatus changed, and
     * unknown ISO codes become new rows whose ids count up from the _id of the last row the query
     * returns.
     */
    public void saveCountries(ArrayList<Country> countryList) {
        ContentResolver cr = context.getContentResolver();
        int lastColumnId = 0;

        Cursor cursor = cr.query(CountryListTable.CONTENT_URI, new String[]{"_id"}, null, null, null);
        // With no sort order, the id comes from whichever row the provider returns last; an empty
        // table leaves lastColumnId at 0, so the first insert gets id 1.
        if (cursor != null && cursor.moveToLast()) {

            lastColumnId = cursor.getInt(cursor.getColumnIndex("_id"));

        }
        if (cursor != null) {
            cursor.close();
        }
        AppLog.logDebug(5, "CountryListHTTPRequest", "lastColumnId:" + lastColumnId);

        for (int i = 0; i < countryList.size(); i++) {
            String countryName = countryList.get(i).getCountryName();
            String iso = countryList.get(i).getCountryIso();
            String countryCode = countryList.get(i).getCountryCode();
            int didStatus = countryList.get(i).getDidStatus();

            // This values object is reused for the insert below, so new rows also carry didStatus.
            ContentValues cv = new ContentValues();
            cv.put("didStatus", didStatus);

            AppLog.logDebug(5, "CountryListHTTPRequest", "countryName:" + countryName);
            AppLog.logDebug(5, "CountryListHTTPRequest", "didStatus:" + didStatus);


            String WHERE = "countryISO=?";
            String[] args = {iso};
            int updateCount = context.getContentResolver().update(CountryListTable.CONTENT_URI, cv, WHERE, args);
            // Countries not yet stored are inserted after the last existing row id
            if (updateCount == 0) {
                // For example, a last id of 42 and two unknown ISO codes in the list give the new
                // rows ids 43 and 44.
                lastColumnId += 1;
                cv.put("_id", lastColumnId);
                cv.put("countryISO", iso);
                cv.put("countryName", countryName);
                cv.put("countryCode", countryCode);
                Uri uri = context.getContentResolver().insert(CountryListTable.CONTENT_URI, cv);
                AppLog.logDebug(5, "CountryListHTTPRequest", "insert uri : " + uri);
            } else {
                AppLog.logDebug(5, "CountryListHTTPRequest", "country updated");

            }
            AppLog.logDebug(5, "CountryListHTTPRequest", "*******************************");

        }
    }

    /**
     * Called with the HTTP outcome; errors and null bodies are only logged, while a non-null body
     * is parsed and stored on a newly started thread.
     */
    @Override
    public void onRequestComplete(boolean isError, final String result) {
        AppLog.logDebug(5, "CountryListHTTPRequest", "Result: " + result);
        if (isError) {
            AppLog.logDebug(5, "CountryListHTTPRequest", context.getString(R.string.connection_error_message));

        } else if (result != null) {
            Thread thread = (new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug(5, "CountryListHTTPRequest", "in thread");


                    ArrayList<Country> countryList = null;

                    // A JSONException leaves countryList null, so saving is skipped but the
                    // preference reset and saveService below still run.
                    try {
                        countryList = JSONReader.parseCountries(result);
                        AppLog.logDebug(5, "CountryListHTTPRequest", "countryList size:" + countryList.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (countryList != null && countryList.size() != 0) {
                        saveCountries(countryList);
                    }

                    // The currency list is marked as not synced after every non-error, non-null
                    // response, whether or not any country was saved.
                    AppSharedPreferences.saveCurrencyListSynced(context, false);
                    saveService();
                }
            }));

            thread.start();
        } else {
            AppLog.logError(5, "CountryListHTTPRequest", "Problem in fetching rates");
        }
    }
}
