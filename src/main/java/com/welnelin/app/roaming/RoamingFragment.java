/*
 * Screen for activating roaming. A button click checks the READ_PHONE_STATE permission, then
 * activateRoaming compares the stored balance with requiredAmount. It either shows a low-balance
 * dialog or posts the user's number to the subscriber roaming endpoint. ActivationResultCallback
 * reads a "did" and a "ussd" value from the reply and stores both, then refreshes the balance and
 * drawer, logs analytics and schedules freeing of the DID. It also sends a message to a queued
 * handler that swaps in the call forwarding screen. That handler is attached in onCreate, its
 * queue is held in onPause and released in onResume.
 */
package com.welnelin.app.roaming;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingFragment extends Fragment implements View.OnClickListener
{
    /**
     * Static, so every instance shares it; set in onCreate from the stored user id and sent as
     * "tnumber".
     */
    private static String phoneNumber;
    /**
     * Only ever 0 in this class, so the low-balance branch runs only when the stored balance is
     * negative.
     */
    private float requiredAmount = 0;
    private Button activateButton;
    private int unusedCounter = 0;
    /**
     * Host activity captured in onCreate; null before that, and used for preferences and
     * BalanceFetcher.
     */
    private Context context;
    /**
     * Filled from the activation reply and written to shared preferences.
     */
    String didNumber = null, ussdCode = null;

    private ShowStatusHandler activationHandler = new ShowStatusHandler();

    // handler that shows the call forwarding screen
    private class ShowStatusHandler extends QueuedHandler {
        /**
         * Uses the fragment's getActivity() rather than the activity argument. popBackStack is
         * queued before this commit, so the top history entry is dropped and the call forwarding
         * screen takes its place.
         */
        @Override
        protected final void deliverMessage(FragmentActivity activity, Message message) {
            // show Call Forwarding screen
            Fragment cForwardingFragment = new CallForwardingFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, cForwardingFragment);
            fragmentManager.popBackStack();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    // verify phone state permission
    final void checkPermissionAndActivate()
    {
        // When this returns false, activation continues only through onRequestPermissionsResult
        // below.
        PermissionRequester phonePermissionRequester = new PermissionRequester(RoamingFragment.this, "android.permission.READ_PHONE_STATE");
        if (phonePermissionRequester.requestPermissions()) {
            // permission granted
            activateRoaming();
        }
    }

    private void activateRoaming()
    {
        float balance = 0;
        try {
            balance = AppSharedPreferences.getBalance(context);
        } catch (Exception e) {
            // A failed read is logged and balance stays 0, so activation still proceeds.
            AppLog.logWarning(5, "RoamingFragment", e);
        }

        if (balance < requiredAmount) {
            // Example: balance -1.5 with requiredAmount 0 gives a shortfall of 1.5, formatted as
            // "1.50" (the separator follows the default locale).
            AppUtils.showLowBalanceDialog(
                    RoamingFragment.this.getActivity(),
                    getString(R.string.txt_you_are_short_by)
                            + String.format("%.2f", requiredAmount - balance)
                            + getString(R.string.txt_please_add_credit),
                    "Roaming");

        }
        else {   // enough balance
            try {
                JSONObject jsonObject = new JSONObject();
                // Request body: the user's number and serviceid as the string "1".
                jsonObject.put("tnumber", phoneNumber);
                jsonObject.put("serviceid", String.valueOf(1));

                ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
                // The reply arrives in ActivationResultCallback.
                HttpPostTask.startPost(getActivity(), new ActivationResultCallback(), progressDialog, jsonObject, ApiEndpoints.subscriberRoamingUrl);
            } catch (JSONException e) {
                // A JSON error here is only printed; no dialog is shown and no request is sent.
                e.printStackTrace();
            }
        }

        // analytics event
        Map<String, String> eventAttributes = new HashMap<>();
        // Logged on every activation attempt, whether or not the balance check passed or a request
        // was sent.
        eventAttributes.put("Action", "Activate Roaming");
        AnalyticsTracker.logEvent("Roaming", eventAttributes);
    }

    public class ActivationResultCallback implements HttpPostTask.PostResultListener
    {
        @Override
        public void onRequestComplete(boolean errorInResponse, String result) {
            AppLog.logDebug(5, "RoamingFragment", "result:" + result);
            if (errorInResponse)
            {
                // The reply can arrive after the fragment is detached; in that case no dialog is
                // shown.
                if (RoamingFragment.this.getActivity() == null) return;
                AppUtils.showOkDialog(RoamingFragment.this.getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            }
            else
            {
                // A null body or an empty "{}" object counts as a server error.
                if (result != null && !result.equalsIgnoreCase("{}"))
                {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        // getString throws when a key is missing. If "did" is present but "ussd"
                        // is not, the DID is already saved before the catch runs.
                        didNumber = jObj.getString("did");
                        AppLog.logDebug(5, "RoamingFragment", "didNumber:" + didNumber);
                        AppSharedPreferences.saveDidNumber(context, didNumber);
                        ussdCode = jObj.getString("ussd");
                        AppLog.logDebug(5, "RoamingFragment", "ussd:" + ussdCode);

                        // save USSD number
                        AppSharedPreferences.saveUssdNumber(context, ussdCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (RoamingFragment.this.getActivity() == null) return;
                        AppUtils.showOkDialog(RoamingFragment.this.getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                        return;
                    }

                    // These steps run only when both values were parsed above.
                    new BalanceFetcher(context).fetchBalance();
                    // refresh drawer
                    if (RoamingFragment.this.getActivity() != null) {
                        ((MainActivity)RoamingFragment.this.getActivity()).refreshDrawer();
                    }

                    // analytics event
                    Map<String, String> eventAttributes = new HashMap<>();
                    eventAttributes.put("Action","Did Received");
                    eventAttributes.put("Did Number",didNumber);
                    AnalyticsTracker.logEvent("Roaming", eventAttributes);

                    // An empty message; the handler only needs the signal to switch screens.
                    Message msg = new Message();
                    // Sent through the queued handler rather than committing the transaction here,
                    // because this callback may run while the fragment is paused.
                    activationHandler.sendMessage(msg);

                    RoamingUtils.scheduleFreeingDid(context);
                }
                else {
                    if (RoamingFragment.this.getActivity() == null) return;
                    AppUtils.showOkDialog(RoamingFragment.this.getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }
            }
        }
    }

    /**
     * Only the activate button is handled; other ids are ignored.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_activateroaming:
                checkPermissionAndActivate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything that uses context, including the balance read and the result
        // callback.
        context = getActivity();

        phoneNumber = AppSharedPreferences.getUserId(context);
        // disable drawer on this screen
        try {
            ((MainActivity) context).setDrawerEnabled(false);
        } catch (Exception e) {
            // If the cast fails, a warning is logged and the screen still loads.
            AppLog.logWarning(5, "RoamingFragment", e);
        }

        // Attached here so activation results can reach the screen swap.
        activationHandler.attachActivity(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.roaming, container,false);
        activateButton = (Button)view.findViewById(R.id.btn_activateroaming);
        // The fragment itself handles the click and dispatches on the view id.
        activateButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onPause() {
        AppLog.logDebug(5, "RoamingFragment", "on pause");
        super.onPause();
        // Held after super.onPause; messages sent while paused wait for releaseQueue in onResume.
        activationHandler.holdQueue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of the result is checked. A denial or an empty result does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (permissions[0]) {
                case "android.permission.READ_PHONE_STATE":
                    activateRoaming();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        AppLog.logDebug(5, "RoamingFragment", "on resume");
        super.onResume();
        // Releases any screen-swap message that was queued while paused.
        activationHandler.releaseQueue();
    }

    @Override
    public void onStart() {
        AppLog.logDebug(5, "RoamingFragment", "on start");
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.logDebug(5, "RoamingFragment", "on stop");
        super.onStop();
    }
}
