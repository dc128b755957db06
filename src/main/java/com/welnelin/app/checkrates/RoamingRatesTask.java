/*
 * Fetches roaming rates from the server and stores them locally. requestRates posts the user id as
 * "tnumber" to roamingRatesUrl through HttpPostTask.startPost, with this object as listener, and
 * sets the static ratesUpdating flag. onRequestComplete parses the reply on a new thread, updates
 * or inserts each rate in RoamingRatesTable keyed by ISO, then stores the roaming synced flag as
 * false and records the service version. ratesUpdating is cleared on each completion path.
 */
package com.welnelin.app.checkrates;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.model.GlobalService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingRatesTask implements HttpPostTask.PostResultListener
{
    /**
     * Shared across instances, it is true from a started request until its result has been
     * handled.
     */
    public static boolean ratesUpdating = false;
    Context context;
    private GlobalService serviceInfo;

    public RoamingRatesTask(Context context, GlobalService serviceInfo)
    {
        this.context = context;
        this.serviceInfo = serviceInfo;
    }


    /**
     * Makes one update, or an insert, per rate. Nothing is deleted, so rows for ISO codes missing
     * from the download stay in the table.
     */
    public static void storeRates(final Context context, final ArrayList<RoamingRate> rates)
    {
        for (int i = 0; i < rates.size(); i++)
        {
            String countryName = rates.get(i).getCountryName();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "country name:" + countryName);
            String callType = rates.get(i).getCallType();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "callType:" + callType);
            String normalRates = rates.get(i).getNormalRates();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "normalRate:" + normalRates);
            String ajuraRates = rates.get(i).getAjuraRates();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "ajuraRate:" + ajuraRates);
            String costSaved = rates.get(i).getCostSaved();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "costSaved:" + costSaved);
            String countryIso = rates.get(i).getCountryIso();
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "countryIso:" + countryIso);

            ContentValues contentValues = new ContentValues();
            contentValues.put("countryName", countryName);
            contentValues.put("type", callType);
            contentValues.put("normalRates", normalRates);
            contentValues.put("ajuraRates", ajuraRates);
            contentValues.put("costSaved", costSaved);

            // Insert the rate when no row for this country exists yet
            int updatedRow = context.getContentResolver().update(RoamingRatesTable.CONTENT_URI, contentValues,
                    "countryIso=?", new String[]{countryIso});
            // A count of 0 means no row has this ISO, so a new row is inserted with countryIso
            // added, because on the update path countryIso served only as the selection.
            if (updatedRow == 0)
            {
                contentValues.put("countryName", countryName);
                contentValues.put("countryIso", countryIso);

                Uri uri = context.getContentResolver().insert(RoamingRatesTable.CONTENT_URI, contentValues);
                AppLog.logDebug(5, "RoamingRatesHTTPRequest", "rate inserted, uri : " + uri);
            } else
            {
                AppLog.logDebug(5, "RoamingRatesHTTPRequest", "rate updated");
            }
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", "*****************************");

        }

    }

    /**
     * Writes the ServiceVersionTable row keyed by service id, updating only the version when the
     * row exists and inserting id, name and version when it does not. It does nothing when
     * serviceInfo is null.
     */
    private void saveServiceVersion()
    {
        if (serviceInfo != null)
        {

            ContentResolver resolver = context.getContentResolver();
            Uri contentUri = ServiceVersionTable.CONTENT_URI;
            String[] projection = {
                    "_id",
                    "service_name",
                    "service_version",
            };

            String selectionClause = "_id=?";
            String[] selectionArgs = {serviceInfo.getServiceId() + ""};

            Cursor cursor = resolver.query(contentUri, projection,
                    selectionClause, selectionArgs, null);
            Uri insertUri = null;
            if (cursor != null && cursor.getCount() != 0)
            {
                cursor.moveToNext();
                ContentValues values = new ContentValues();
                values.put("service_version", serviceInfo.getServiceVersion());

                int updateCount = resolver.update(contentUri, values, selectionClause, selectionArgs);
                AppLog.logDebug(4, "RoamingRatesHTTPRequest", "updateCount=" + updateCount);
            } else
            {
                ContentValues values = new ContentValues();
                values.put("_id", serviceInfo.getServiceId());
                values.put("service_name", serviceInfo.getServiceName());
                values.put("service_version", serviceInfo.getServiceVersion());
                insertUri = resolver.insert(contentUri, values);
                AppLog.logDebug(4, "RoamingRatesHTTPRequest", "insertUri=" + insertUri);
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public void requestRates()
    {
        AppLog.logInfo(5, "RoamingRatesHTTPRequest", "update");
        JSONObject param = new JSONObject();
        try
        {
            param.put("tnumber", AppSharedPreferences.getUserId(context));
            // ratesUpdating is set only once startPost has returned without throwing. If the
            // parameters or the post throw, the stack trace is printed and the flag keeps its
            // previous value.
            HttpPostTask.startPost(context, this, null, param, ApiEndpoints.roamingRatesUrl);
            ratesUpdating = true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestComplete(boolean failed, final String result)
    {
        AppLog.logDebug(5, "RoamingRatesHTTPRequest", "Result: " + result);
        // A failed request only logs and clears the flag, and the stored rates are left as they
        // were.
        if (failed)
        {
            AppLog.logDebug(5, "RoamingRatesHTTPRequest", context.getString(R.string.connection_error_message));
            ratesUpdating = false;
        } else
        {
            if (result != null)
            {
                // Parsing and all provider writes run on a separate thread, not on the thread that
                // delivers the callback.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ArrayList<RoamingRate> rates = null;
                        try
                        {
                            rates = JSONReader.parseRoamingRates(result);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // A null or empty parse result skips storing, but the synced flag and the
                        // service version are still written below.
                        if (rates != null && rates.size() != 0)
                        {
                            storeRates(context, rates);
                        }

                        ratesUpdating = false;
                        AppSharedPreferences.saveRoamingRatesSynced(context, false);

                        saveServiceVersion();
                    }
                }).start();
            } else
            {
                AppLog.logError(5, "RoamingRatesHTTPRequest", "Problem in fetching rates");
                ratesUpdating = false;
            }
        }
    }
}
