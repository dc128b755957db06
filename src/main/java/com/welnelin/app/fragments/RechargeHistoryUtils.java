/*
 * Static helpers that insert, update and delete rows of RechargeHistoryTable through the
 * ContentResolver, matching existing rows by their orderID column and logging each step. Inserting
 * needs all nine values. Updating changes only the status column of the matching rows.
 */
package com.welnelin.app.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.RechargeHistoryTable;

public class RechargeHistoryUtils
{

    public static void deleteByOrderId(Context context, String mOrderId)
    {
        String selection = null;
        String[] selectionArgs = null;

        // When mOrderId is null, no where clause or arguments are passed, so the delete is not
        // limited to a single order.
        if(mOrderId != null)
        {
            selection = "orderID=?";
            selectionArgs = new String[]{ mOrderId };
        }

        final Uri uri = RechargeHistoryTable.CONTENT_URI;

        // The orderID is bound as an argument rather than joined into the SQL text.
        final int rows = context.getContentResolver().delete(uri, selection, selectionArgs);

        // The count comes from the provider; 0 means no row matched.
        AppLog.logDebug(5, "RechargeHistoryUtils", "rows delete:" + rows);

    }

    public static void updateStatus(Context context, String mOrderId, String mStatus) {

        AppLog.logInfo(5, "RechargeHistoryUtils", "Order ID:" + mOrderId);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Status:" + mStatus);

        // If either value is null, nothing is written and the method returns after logging.
        if (mOrderId == null || mStatus == null) {

            AppLog.logInfo(5, "RechargeHistoryUtils", "Transaction status is " + null);
            return;
        } else {
            final ContentValues values = new ContentValues();
            values.put("status", mStatus);

            final String selection = "orderID=?";
            final String[] selectionArgs = {mOrderId};
            final Uri updateUri = RechargeHistoryTable.CONTENT_URI;

            // Every row sharing this orderID gets the new status, so duplicate order IDs all
            // change together.
            final int rowsUpdated = context.getContentResolver().update(updateUri, values, selection, selectionArgs);

            if (rowsUpdated == 0) {
                AppLog.logInfo(5, "RechargeHistoryUtils", "Transaction status not updated for order ID: " + mOrderId);
            } else {
                AppLog.logInfo(5, "RechargeHistoryUtils", "Transaction status updated for order ID: " + mOrderId);
            }
        }
    }

    public static void insertTransaction(Context context, String mMobNumber, String mCountryCode, String mOperator, String mOperatorId, String mOrderId, String mAmount, String mCost, String mDate, String mStatus) {

        AppLog.logInfo(5, "RechargeHistoryUtils", "Mobile Number:" + mMobNumber);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Country Code:" + mCountryCode);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Operator:" + mOperator);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Operator Id:" + mOperatorId);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Order ID:" + mOrderId);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Amount:" + mAmount);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Cost:" + mCost);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Date:" + mDate);
        AppLog.logInfo(5, "RechargeHistoryUtils", "Status:" + mStatus);

        // Any single null aborts the whole insert, but empty strings pass; for example, an empty
        // cost is stored and the history list then hides the cost value for that row.
        if (mMobNumber == null || mCountryCode == null || mOperator == null || mOperatorId == null || mOrderId == null || mAmount == null || mCost == null || mDate == null || mStatus == null) {

            AppLog.logInfo(5, "RechargeHistoryUtils", "Transaction details are " + null);
            return;
        } else {

            final ContentValues values = new ContentValues();
            values.put("mobileNumber", mMobNumber);
            values.put("countryCode", mCountryCode);
            values.put("operator", mOperator);
            values.put("operatorID", mOperatorId);
            values.put("orderID", mOrderId);
            values.put("amount", mAmount);
            values.put("cost", mCost);
            values.put("date", mDate);
            values.put("status", mStatus);

            // The provider returns the URI of the new row, which is logged.
            final Uri generatedRow = context.getContentResolver().insert(RechargeHistoryTable.CONTENT_URI, values);
            AppLog.logDebug(5, "uri", generatedRow.toString());
        }
    }
}
