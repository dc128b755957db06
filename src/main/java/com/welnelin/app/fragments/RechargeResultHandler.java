/*
 * Sends a top-up request to the server and turns the answer into a dialog, a status change on the
 * pending history row and an analytics event. submitRecharge has to run first: it stores the mode
 * and amount text that the callback and dialog read, then posts the request with this object as
 * listener. onRequestComplete maps the server status to an outcome and calls showResultDialog,
 * whose OK button may open the recharge history depending on resultCode.
 */
package com.welnelin.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeResultHandler implements HttpPostTask.PostResultListener {
    private Context context;
    /**
     * Set from the caller's last argument; 1 and 2 make the OK button open recharge history, and
     * statuses 3 and 4 overwrite it so OK only closes the dialog.
     */
    private int resultCode;
    /**
     * Amount text as passed in, with any currency prefix, used in the success message.
     */
    private String amountText;

    private static final String logTag = RechargeResultHandler.class.getName();

    public RechargeResultHandler(Context context) {
        this.context = context;
    }

    public void submitRecharge(String subscriberId, String countryCode, String operatorId, String amount, String transactionId, String rechargeNumber, int resultCode) {
        int rc = resultCode;
        this.resultCode = rc;
        this.amountText = amount;

        JSONObject requestjson = new JSONObject();
        try {
            requestjson.put("tnumber", subscriberId);
            requestjson.put("countryCode", countryCode);
            requestjson.put("operator", operatorId);
            // Uppercase letters, commas, apostrophes and spaces are removed, so 'USD 10' is sent
            // as '10' and '1,000' as '1000'; lowercase letters stay.
            String amount1 = amount.replaceAll("[A-Z,' ']", "");
            requestjson.put("amount", amount1);
            requestjson.put("transactionID", transactionId);
            requestjson.put("rechnum", rechargeNumber);

            AppLog.logDebug(5, logTag, "SUBSCRIBER_ID " + subscriberId);
            AppLog.logDebug(5, logTag, "MTU_COUNTRY_CODE " + countryCode);
            AppLog.logDebug(5, logTag, "MTU_OPERATOR_ID " + operatorId);
            AppLog.logDebug(5, logTag, "MTU_AMOUNT " + amount);
            AppLog.logDebug(5, logTag, "MTU_TRANSACTION_ID " + transactionId);
            AppLog.logDebug(5, logTag, "MTU_RECHARGE_NO " + rechargeNumber);

            ProgressDialog dialog = HttpPostTask.createProgressDialog(context);
            // This object is the listener, so onRequestComplete receives the reply; a
            // JSONException above skips the request and only prints a stack trace.
            HttpPostTask.startPost(context, this, dialog, requestjson, ApiEndpoints.mobileTopupUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the yes/no layout as a one-button message by hiding No; it is cancelable, so back
     * dismisses it without any navigation.
     */
    private void showResultDialog(String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView descriptionTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView descriptionTextView = (TextView) dialog.findViewById(R.id.textMessageContent);

        Button btnYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        descriptionTitle.setText(title);
        descriptionTextView.setText(message);

        dialog.setCancelable(true);
        buttonNo.setVisibility(View.GONE);
        btnYes.setText(context.getString(R.string.ok));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1 opens history with a back-stack entry, 2 replaces the screen without one; the
                // cast requires the context to be a FragmentActivity, and any failure is only
                // logged.
                if (resultCode == 1) {
                    try {
                        RechargeHistoryFragment rhf = new RechargeHistoryFragment();
                        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, rhf)
                                .addToBackStack(null)
                                .commit();
                    } catch (Exception e) {
                        AppLog.logDebug(5, logTag, "Result : " + e);
                    }
                    dialog.dismiss();
                } else if (resultCode == 2) {
                    try {
                        RechargeHistoryFragment rhf = new RechargeHistoryFragment();
                        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, rhf)
                                .commit();
                    } catch (Exception e) {
                        AppLog.logDebug(5, logTag, "Result : " + e);
                    }
                    dialog.dismiss();
                }

                // Closes the dialog for every other resultCode as well.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestComplete(boolean hasError, String result) {
        AppLog.logDebug(5, logTag, "result:" + result);
        if (hasError) {
            AppUtils.showOkDialog(
                    context, context.getString(R.string.title_connectivity_issue),
                    context.getString(R.string.connection_error_message));

        } else if (null != result) {
            Map<String, String> attrs = new HashMap<String, String>();
            RechargeResult rechargeResult = null;
            try {
                rechargeResult = JSONReader.parseTransaction(result);
            } catch (JSONException e) {
                AppLog.logDebug(5, logTag, e.toString());
            }
            // Status '0' means failure: the row is marked FAILED and the balance is fetched again
            // so the shown balance follows the server.
            if (rechargeResult != null && rechargeResult.getStatus().equals("0")) {
                showResultDialog(
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.server_error));

                RechargeHistoryUtils.updateStatus(context, rechargeResult.getTransactionId(), "FAILED");
                BalanceFetcher balanceFetcher = new BalanceFetcher(context);
                balanceFetcher.fetchBalance();
                attrs.put("Action", "Failed");

            } else if (rechargeResult != null && rechargeResult.getStatus().equals("1")) {
                showResultDialog(
                        context.getString(R.string.transaction_confirmation),
                        amountText + " "
                                + context.getString(R.string.rec_msg_1)
                                + " "
                                + rechargeResult.getTransactionId()
                                + context.getString(R.string.rec_msg_2)
                                + rechargeResult.getDetail() + ".");

                RechargeHistoryUtils.updateStatus(context, rechargeResult.getTransactionId(), "SUCCESSFUL");
                BalanceFetcher balanceFetcher = new BalanceFetcher(context);
                balanceFetcher.fetchBalance();
                AppLog.logDebug(5, logTag, "Balance updated after successful recharge.");
                attrs.put("Action", "Success");

            } else if (rechargeResult != null && rechargeResult.getStatus().equals("2")) {
                showResultDialog(
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.ajurapacklowbal));

                RechargeHistoryUtils.updateStatus(context, rechargeResult.getTransactionId(), "INSUFFICIENT BALANCE");
                attrs.put("Action", "Insufficient Balance");

            } else if (rechargeResult != null && rechargeResult.getStatus().equals("3")) {
                // Overwrites the mode so OK only closes the dialog; the pending row is deleted
                // rather than marked.
                resultCode = 3;
                showResultDialog(
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.mtu_free_rec_msg));

                RechargeHistoryUtils.deleteByOrderId(context, rechargeResult.getTransactionId());
                attrs.put("Action", "Unauthorized");

            } else if (rechargeResult != null && rechargeResult.getStatus().equals("4")) {
                // Leaves the history row and balance untouched and adds no analytics action.
                resultCode = 4;
                showResultDialog(
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.mtu_limit_reached_msg));

            } else {
                AppUtils.showOkDialog(
                        context,
                        context.getString(R.string.title_server_error),
                        context.getString(R.string.server_error));
            }

            // Logged for every non-null reply, with an empty attribute map when no branch set an
            // action.
            AnalyticsTracker.logEvent("MTU", attrs);

        } else {
            AppUtils.showOkDialog(
                    context,
                    context.getString(R.string.title_server_error),
                    context.getString(R.string.server_error));
        }
    }
}
