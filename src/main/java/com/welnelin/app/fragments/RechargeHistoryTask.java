/*
 * Background job that sends every recharge-history row with status "PENDING" to the mobile top-up
 * endpoint, one POST per row, and updates that row from the reply. start is the only way to create
 * the task; doInBackground runs syncPendingRecharges off the main thread. handleResponse parses
 * each reply and maps its status: "0" marks the row FAILED and "1" marks it SUCCESSFUL, both
 * followed by a balance refresh; "2" marks it INSUFFICIENT BALANCE; "3" deletes the row by its
 * order id. Any other reply leaves the row PENDING. The background method returns null, so
 * onPostExecute always receives null.
 */
package com.welnelin.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.database.calllog.RechargeHistoryTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask type, so doInBackground takes Object[] and the result reaches onPostExecute as
 * Object.
 */
public class RechargeHistoryTask extends AsyncTask {

    Context context;

    /**
     * Private, so every instance comes from start and is executed right away. An AsyncTask
     * instance can run only once.
     */
    private RechargeHistoryTask(Context context){
        this.context = context;
    }

    public static void start(Context context) {
        new RechargeHistoryTask(context).execute(new Void[0]);
    }

    private void handleResponse(String result){
        // A null reply skips all updates, and the row stays PENDING.
        if (result != null) {

            AppLog.logDebug(5, "HTTPHistoryTask",
                    "result:" + result);

            RechargeResult res = null;
            // On a parse error res stays null, so none of the branches below run and the row is
            // left unchanged.
            try {
                res = JSONReader.parseTransaction(result);
            } catch (JSONException e) {
                AppLog.logDebug(5, "HTTPHistoryTask",
                        e.toString());
            }

            if (res != null && res.getStatus().equals("0")) {
                RechargeHistoryUtils.updateStatus(context, res.getTransactionId(), "FAILED");
                new BalanceFetcher(context).fetchBalance();
            } else if (res != null && res.getStatus().equals("1")) {

                RechargeHistoryUtils.updateStatus(context, res.getTransactionId(), "SUCCESSFUL");
                new BalanceFetcher(context).fetchBalance();
                AppLog.logDebug(5, "HTTPHistoryTask",
                        "Balance updated after successful recharge.");
            } else if (res != null && res.getStatus().equals("2")) {
                RechargeHistoryUtils.updateStatus(context, res.getTransactionId(), "INSUFFICIENT BALANCE");
            } else if (res != null && res.getStatus().equals("3")) {
                RechargeHistoryUtils.deleteByOrderId(context, res.getTransactionId());
            }

        }
    }

    protected String syncPendingRecharges(Void...urls){

        Cursor history = null;
        try {
            // A query that throws is logged and then handled like an empty result.
            history = context.getContentResolver().query(RechargeHistoryTable.CONTENT_URI, RechargeHistoryFragment.RechargeHistoryColumns.projection,
                    "status=?", new String[]{"PENDING"}, null);
        }catch (Exception ex){
            AppLog.logWarning(5,"HTTPHistoryTask",ex);
        }
        if (history == null || history.getCount() == 0){
            if (history != null) {
                history.close();
            }
            return null;
        }

        String result = "";
        while(history.moveToNext()){
            // Each row has its own try, so one failing row is logged and the loop moves on to the
            // next.
            try{
                String subscriberId    = AppSharedPreferences.getUserId(context);
                String countryId       = history.getString(history.getColumnIndex("countryCode"));
                String oprId           = history.getString(history.getColumnIndex("operatorID"));
                String amount          = history.getString(history.getColumnIndex("amount"));
                String orderId         = history.getString(history.getColumnIndex("orderID"));
                String mobileNo        = history.getString(history.getColumnIndex("mobileNumber"));

                AppLog.logDebug(5,"HTTPHistoryTask","SUBSCRIBER_ID "+subscriberId);
                AppLog.logDebug(5,"HTTPHistoryTask","MTU_COUNTRY_CODE "+countryId);
                AppLog.logDebug(5,"HTTPHistoryTask","MTU_OPERATOR_ID "+oprId);
                AppLog.logDebug(5,"HTTPHistoryTask","MTU_AMOUNT "+amount) ;
                AppLog.logDebug(5,"HTTPHistoryTask","MTU_TRANSACTION_ID "+orderId);
                AppLog.logDebug(5,"HTTPHistoryTask","MTU_RECHARGE_NO "+mobileNo);

                JSONObject jobject = new JSONObject();
                jobject.put("tnumber",subscriberId);
                jobject.put("countryCode",countryId);
                jobject.put("operator",oprId);

                // The character class removes capital letters, commas, apostrophes and spaces, so
                // "EUR 1,000" becomes "1000".
                amount = amount.replaceAll("[A-Z,' ']","");
                jobject.put("amount",amount);
                jobject.put("transactionID",orderId);
                jobject.put("rechnum",mobileNo);

                // Runs on the background thread, so handleResponse's database writes and balance
                // fetch also start off the main thread.
                result= HttpPostTask.postJson(context, ApiEndpoints.mobileTopupUrl, jobject);

                handleResponse(result);

            }catch (Exception ex){
                AppLog.logWarning(5, "HTTPHistoryTask", ex);
            }
        }

        history.close();
        return null;
    }

    /**
     * Only forwards to AsyncTask's own onPostExecute; nothing else happens after the sync.
     */
    protected void handleResult(String result){
        super.onPostExecute(result);
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        // execute passes new Void[0], so the array really is a Void[] at run time and this cast
        // succeeds.
        return syncPendingRecharges((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
