/*
 * Cancels the user's roaming subscription, first on the server and then on the device.
 * showUnsubscribeDialog asks for confirmation and calls unsubscribe, which posts the user id and
 * DID with this object as the HTTP listener. onRequestComplete then either shows an error or runs
 * unsubscribeFromLocal. Local cleanup clears the stored DID and related preferences, can turn call
 * forwarding off, refreshes the drawer, posts to the optional QueuedHandler and broadcasts an
 * unsubscribe action. A static flag allows one pending server request across all instances, and
 * FragmentMessageHandler answers the posted message by showing the matching roaming screen.
 */
package com.welnelin.app.roaming;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.roamingdevice.RoamingDeviceFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingUnsubscriber implements HttpPostTask.PostResultListener {

    public RoamingUnsubscriber(Context context, QueuedHandler messageHandler) {
        this.context = context;
        this.messageHandler = messageHandler;
    }

    /**
     * The FragmentMessageHandler is stored as the generic QueuedHandler that unsubscribeFromLocal
     * notifies.
     */
    public RoamingUnsubscriber(Context context, FragmentMessageHandler fragmentMessageHandler, boolean showFragment) {
        this.context = context;
        this.messageHandler = fragmentMessageHandler;
        this.localOnly = showFragment;
    }

    Context context;
    private QueuedHandler messageHandler = null;
    private boolean localOnly = false;
    /**
     * Holds the argument of the last unsubscribe call, so onRequestComplete can pass it to
     * unsubscribeFromLocal as the call-forwarding switch.
     */
    boolean unsubscribeLocally = true;

    public void showUnsubscribeDialog() {

        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textMessageContent);
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        textViewTitle.setText(context.getString(R.string.disableRoaming));
        textViewMessage.setText(context.getString(R.string.unsubRoamingText));
        buttonYes.setText(context.getString(R.string.deactivate));
        buttonNo.setText(context.getString(R.string.cancel));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialog progressDialog = HttpPostTask.createProgressDialog(context);
                // Confirming always asks for call forwarding to be disabled once the server
                // accepts the request.
                unsubscribe(progressDialog, true);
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

    /**
     * Static, so the guard spans every instance. It is set before the request and cleared only in
     * onRequestComplete, so a second unsubscribe while a reply is pending returns without posting.
     */
    static private boolean unsubscribing = false;

    public void unsubscribe(ProgressDialog progressDialog, boolean unsubscribeLocally) {
        AppLog.logDebug(Log.WARN, "UnsubscribeRoaming", "unsubscribe");
        if (unsubscribing) {
            AppLog.logDebug(Log.WARN, "UnsubscribeRoaming", "already called");

            return;
        }
        unsubscribing = true;
        this.unsubscribeLocally = unsubscribeLocally;
        try {

            JSONObject json = new JSONObject();

            String tnumber = AppSharedPreferences.getUserId(context);
            String did = AppSharedPreferences.getDidNumber(context);
            json.put("tnumber", tnumber);
            json.put("did", did);
            if (AppSharedPreferences.isRoamingDevice(context)) {
                json.put("isDeviceRoaming", 1);
            }
            // The reply arrives in onRequestComplete on this same instance.
            HttpPostTask.startPost(context, this, progressDialog, json, ApiEndpoints.unsubscribeUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called directly, without a server round trip, as RoamingPriorityTask does when the
     * server reports that roaming is already unsubscribed.
     */
    public void unsubscribeFromLocal(boolean disableCallForwarding) {
        AppLog.logDebug(Log.WARN, "UnsubscribeRoaming", "unsubscribeFromLocal");
        if (disableCallForwarding) {
            RoamingUtils.disableCallForwarding(context);
        }
        // The DID is cleared every time; the next two values are written only when they are set,
        // so unset preferences are left untouched.
        AppSharedPreferences.saveDidNumber(context, null);
        if (AppSharedPreferences.getCallThroughRoaming(context) != null) {
            AppSharedPreferences.saveCallThroughRoaming(context, null);
        }
        if (AppSharedPreferences.getUpdateTravelingCountryNumber(context) != null) {
            AppSharedPreferences.saveUpdateTravelingCountryNumber(context, null);
        }
        AppSharedPreferences.saveTestCallForwardingStatus(context, false);
        AppSharedPreferences.saveVerificationFailedCount(context, 0);
        try {
            // Only a MainActivity context gets its drawer refreshed; other contexts skip this
            // step.
            if (context instanceof com.welnelin.app.MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.refreshDrawer();
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "UnsubscribeRoaming", e);
        }

        if (messageHandler != null) {
            // An empty Message is enough, because FragmentMessageHandler ignores its contents and
            // acts only on its own showFragment flag.
            messageHandler.sendMessage(new Message());
        }
        AppSharedPreferences.saveUnsubscribeRoamingCalled(context, false);

        //sending broadcast
        Intent intent = new Intent("com.welnelin.app.ROAMING_UNSUBSRCIBE");
        context.sendBroadcast(intent);
    }

    @Override
    public void onRequestComplete(boolean success, String result) {
        AppLog.logDebug(Log.WARN, "UnsubscribeRoaming", "result:" + result);

        if (success) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.connection_error_message));
        } else {
            if (result != null) {
                // Only the text "failed", in any case, counts as a server refusal. Any other
                // non-null reply is treated as a completed unsubscribe and triggers the analytics
                // event and local cleanup.
                if (result.equalsIgnoreCase("failed")) {
                    AppUtils.showOkDialog(context, context.getString(R.string.title_server_error), context.getString(R.string.server_error));
                } else {
                    Map<String, String> properties = new HashMap<String, String>();
                    properties.put("Action", "Deactivate Roaming");
                    AnalyticsTracker.logEvent("Roaming", properties);
                    unsubscribeFromLocal(unsubscribeLocally);
                }
            } else {
                // A null reply leaves the local roaming state untouched.
                AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.server_error));
            }
        }
        // Cleared on every reply path, so the next unsubscribe can post.
        unsubscribing = false;

    }

    /**
     * Message handler built with a showFragment flag. When the flag is true, it puts
     * RoamingFragment in the main container if roaming is still available, or
     * RoamingDeviceFragment otherwise. When it is false, it does nothing.
     */
    public static class FragmentMessageHandler extends QueuedHandler {
        private boolean showFragment = false;

        public FragmentMessageHandler(boolean showFragment) {
            this.showFragment = showFragment;
        }

        @Override
        protected final void deliverMessage(final FragmentActivity activity, final Message msg) {
            if (showFragment) {
                //show correct fragment
                Fragment roamingFragment = null;

                if (AppSharedPreferences.isRoamingAvailable(activity)) {
                    roamingFragment = new RoamingFragment();
                } else {
                    roamingFragment = new RoamingDeviceFragment();
                }
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, roamingFragment);
                // The pop is queued before this transaction is committed, so the current
                // back-stack entry is removed first and the new fragment takes its place instead
                // of stacking on top.
                fragmentManager.popBackStack();
                fragmentTransaction.addToBackStack(null);

                // Commit the transaction
                fragmentTransaction.commit();
            }

        }
    }


}
