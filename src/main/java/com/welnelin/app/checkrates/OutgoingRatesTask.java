/*
 * An AsyncTask that downloads the outgoing rate table and replaces the local copy. onPreExecute
 * sets the static isRunning flag, resets failed and can show a progress dialog. doInBackground
 * calls fetchRates, which posts the user id as "tnumber" to countryRateUrl, parses the reply into
 * CallRate items, replaces every CheckRatesTable row and records the service version.
 * onPostExecute hands off to finishRequest, which clears isRunning and cancels the dialog. failed
 * is set only when building or sending the post throws.
 */
package com.welnelin.app.checkrates;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.ServiceVersionTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.model.GlobalService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingRatesTask extends AsyncTask
{
    boolean failed = false;
    boolean showProgress = false;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Shared by all instances, it is true from onPreExecute until onPostExecute.
     */
    static boolean isRunning = false;
    private GlobalService serviceInfo;

    public OutgoingRatesTask(Context context, boolean showProgress, GlobalService serviceInfo)
    {
        AppLog.logDebug(5, "OutgoingRatesHTTPRequestTask", "Constructor");
        this.context = context;
        this.showProgress = showProgress;
        this.serviceInfo = serviceInfo;

    }

    /**
     * Writes the ServiceVersionTable row keyed by service id: an existing row has only its version
     * updated, otherwise id, name and version are inserted. It does nothing when serviceInfo is
     * null.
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
                // The cursor only signals that the row exists, and the update itself goes through
                // the resolver with the same selection.
                cursor.moveToNext();
                ContentValues values = new ContentValues();
                values.put("service_version", serviceInfo.getServiceVersion());

                int updateCount = resolver.update(contentUri, values, selectionClause, selectionArgs);
                AppLog.logDebug(4, "OutgoingRatesHTTPRequestTask", "updateCount=" + updateCount);
            } else
            {
                ContentValues values = new ContentValues();
                values.put("_id", serviceInfo.getServiceId());
                values.put("service_name", serviceInfo.getServiceName());
                values.put("service_version", serviceInfo.getServiceVersion());
                insertUri = resolver.insert(contentUri, values);
                AppLog.logDebug(4, "OutgoingRatesHTTPRequestTask", "insertUri=" + insertUri);
            }
            if (cursor != null)
                cursor.close();
        }
    }

    private void replaceRates(Context context, ArrayList<CallRate> rates)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = CheckRatesTable.CONTENT_URI;
        // A null selection deletes every row first, so the table ends up holding exactly this
        // download, and an empty list leaves it empty.
        int deleted = resolver.delete(contentUri, null, null);

        ContentValues values[] = new ContentValues[rates.size()];
        for (int i = 0; i < rates.size(); i++)
        {
            String destinationName = rates.get(i).getDestinationName();
            String callType = rates.get(i).getCallType();
            String ratePerMin = rates.get(i).getRatePerMin();
            String numberPrefix = rates.get(i).getNumberPrefix();
            String rateStatus = rates.get(i).getRateStatus();
            String countryIso = rates.get(i).getCountryIso();
            ContentValues value = new ContentValues();
            value.put("destinationName", destinationName);
            value.put("callType", callType);
            value.put("ratePerMin", ratePerMin);
            value.put("numberPrefix", numberPrefix);
            value.put("rateStatus", rateStatus);
            value.put("countryISO", countryIso);

            values[i] = value;
        }

        // All rows go to the provider in one bulkInsert call, built in the same order as the list.
        int updatedRow = context.getContentResolver().bulkInsert(
                CheckRatesTable.CONTENT_URI, values);

        AppLog.logDebug(5, "OutgoingRatesHTTPRequestTask",
                "Updated Row : " + updatedRow);
        // The outgoing-rates synced flag is stored as false after every replacement.
        AppSharedPreferences.saveOutgoingRatesSynced(context, false);
    }

    /**
     * Runs on the background thread through doInBackground and returns the raw response, or null
     * when the post threw.
     */
    protected String fetchRates(Void... params)
    {
        AppLog.logDebug(5, "OutgoingRatesHTTPRequestTask", "DoInBackground");
        JSONObject param = null;
        String result = null;
        try
        {
            param = new JSONObject();

            String userId = AppSharedPreferences.getUserId(context);
            param.put("tnumber", userId);

            result = HttpPostTask.postJson(context, ApiEndpoints.countryRateUrl, param);
        } catch (Exception e)
        {
            AppLog.logWarning(4, "OutgoingRatesHTTPRequestTask", e);
            failed = true;
        }


        if (result != null)
        {

            AppLog.logDebug(5, "OutgoingRatesHTTPRequestTask",
                    "result:" + result);

            ArrayList<CallRate> rates = null;
            // A parse failure leaves rates null, which leaves both the stored rates and the
            // service version untouched.
            try
            {
                rates = JSONReader.parseCallRates(result);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }


            if (rates != null)
            {
                // Rates are replaced before the service version is recorded, so the version is
                // written only after a successful parse.
                replaceRates(context, rates);
                saveServiceVersion();
            }

        }

        return result;
    }

    /**
     * Runs on the UI thread through onPostExecute.
     */
    protected void finishRequest(String result)
    {
        super.onPostExecute(result);

        isRunning = false;
        if (progressDialog != null)
            progressDialog.cancel();
    }


    @Override
    protected void onPostExecute(Object o)
    {
        finishRequest((String) o);
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The execute arguments are ignored.
        return fetchRates();
    }

    @Override
    protected void onPreExecute()
    {

        AppLog.logDebug(5, "OutgoingRatesHTTPRequestTask", "OnPreExecute");

        isRunning = true;
        failed = false;

        if (showProgress)
        {
            progressDialog = HttpPostTask.createProgressDialog(context);
            progressDialog.show();
        }

        super.onPreExecute();
    }
}
