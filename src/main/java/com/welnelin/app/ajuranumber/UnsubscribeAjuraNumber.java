/*
 * Asks the user to confirm unsubscribing one Ajura number. On confirmation it posts the user id
 * and the DID to the unsubscribe endpoint while a progress dialog shows. The HTTP task reports
 * back through onRequestComplete. On a "success" reply that method logs an analytics event,
 * deletes the row at the stored Uri and sends an empty message to the handler, and
 * ShowMainFragmentHandler then rebuilds the number list screen. Callers create the object and call
 * showUnsubscribeDialog; requestUnsubscribe is reached only through the Yes button.
 */
package com.welnelin.app.ajuranumber;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsubscribeAjuraNumber implements HttpPostTask.PostResultListener {
    Context context;
    /**
     * Declared as the base QueuedHandler, but the constructor takes a ShowMainFragmentHandler, so
     * a successful unsubscribe leads to the list fragment being rebuilt.
     */
    private QueuedHandler handler = null;
    /**
     * Content Uri of the local row for this number; it is deleted only on the success path of
     * onRequestComplete.
     */
    Uri uri;
    String did;

    public UnsubscribeAjuraNumber(Context context, ShowMainFragmentHandler handler, Uri uri, String did) {
        this.context = context;
        this.handler = handler;
        this.uri = uri;
        this.did = did;
    }

    private void requestUnsubscribe() {
        try {
            // When the list fragment reports itself visible, no request is sent and the success
            // branch of onRequestComplete runs at once, so the row is deleted and the list rebuilt
            // locally.
            if(AjuraNumberListFragment.sVisible) {
                onRequestComplete(false, "success");
            }

            else {
                JSONObject json = new JSONObject();
                json.put("tnumber", AppSharedPreferences.getUserId(context));
                json.put("did", did);
                ProgressDialog pDialog = HttpPostTask.createProgressDialog(context);
                // The post runs asynchronously, and the reply arrives later in onRequestComplete
                // on this same object.
                HttpPostTask.startPost(context, this, pDialog, json, ApiEndpoints.unsubscribeUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showUnsubscribeDialog() {
        final Dialog dialog;

        dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView textTitleContent, textMessageContent;
        Button buttonYes, buttonNo;

        textTitleContent = (TextView) dialog.findViewById(R.id.textTitleContent);
        textMessageContent = (TextView) dialog.findViewById(R.id.textMessageContent);
        buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        textTitleContent.setText(context.getString(R.string.unsubTitle));
        textMessageContent.setText(context.getString(R.string.unsubAjuraText));
        // Not cancelable, so the dialog closes only through the Yes or No button.
        dialog.setCancelable(false);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes starts the unsubscribe and then closes the dialog; No only closes it.
                requestUnsubscribe();
                dialog.dismiss();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestComplete(boolean httpFailure, String result) {
        if (httpFailure) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue),
                    context.getString(R.string.connection_error_message));
        } else if (result != null && result.equalsIgnoreCase("success")) {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("Action", "Unsubscribed");
            eventParams.put("Did Number", did);
            AnalyticsTracker.logEvent("Ajura Global Number", eventParams);
            // The row is deleted before the handler message, so it is already gone when the
            // handler rebuilds the screen.
            AjuraNumberUtils.deleteRow(context, uri);
            // The message carries no data; its arrival alone triggers deliverMessage.
            handler.sendMessage(new Message());
        }

        else {
            AppUtils.showOkDialog(context, context.getString(R.string.title_server_error),
                    context.getString(R.string.server_error));
        }
    }

    /**
     * Replaces the container with a new AjuraNumberListFragment. The FragmentManager queues the
     * two popBackStack requests, and the replace transaction built before them is committed
     * afterwards. The result is one new back-stack entry in place of the two popped ones.
     */
    public static class ShowMainFragmentHandler extends QueuedHandler {
        @Override
        protected final void deliverMessage(FragmentActivity context, Message message) {
            final AjuraNumberListFragment fragment = new AjuraNumberListFragment();
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment);
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

}
