/*
 * Lets the user pick either their own number or another SIM number, posts a DID request to the
 * subscriber roaming endpoint, and on a "success" status moves on to DeviceVerificationFragment.
 * onCreate reads deviceId from the arguments and attaches the activity to mNavHandler.
 * onCreateView wires the views and a radio listener that unlocks the proceed button once a choice
 * is made. Proceed runs requestDid, whose reply reaches ServerResponseListener; that listener
 * sends a Message to mNavHandler, and deliverMessage performs the fragment swap on the attached
 * activity. onPause and onResume call holdQueue and releaseQueue on the same handler, and
 * onDestroy detaches it.
 */
package com.welnelin.app.roamingdevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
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

public class GsmSimSetupFragment extends Fragment implements View.OnClickListener {

    /**
     * Static so the static NavigationHandler can log under the same tag without a fragment
     * reference.
     */
    private static String logTag = "GsmSimSetupFragment";
    private Context mContext;

    private RadioGroup radioGroup;
    private RadioButton useMySimOption, anotherSimOption;
    private TextView myNumber, countryCode;
    private EditText anotherNumber;
    private Button proceedButton, cancelButton;

    /**
     * deviceId comes from the fragment arguments and is forwarded to the next screen;
     * countryCodeText is "+" plus the country code and is prefixed to any number typed for another
     * SIM.
     */
    private String myNumberText = null, simNumberText = null, deviceId = null, countryCodeText = null;

    private NavigationHandler mNavHandler = new NavigationHandler();
    /**
     * Static nested handler: it holds no fragment reference and works only with the activity
     * passed into deliverMessage.
     */
    static class NavigationHandler extends QueuedHandler {
        @Override
        protected void deliverMessage(FragmentActivity activity, Message msg) {
            AppLog.logDebug(5, GsmSimSetupFragment.logTag, "processMessage");
            Bundle msgData = msg.getData();
            // The message bundle becomes the new fragment's arguments: always "deviceId", plus
            // "sim_number" when another SIM was chosen.
            DeviceVerificationFragment newFragment = new DeviceVerificationFragment();
            newFragment.setArguments(msgData);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Create new transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // remove myself with no history
            fragmentManager.popBackStack();
            // go to new fragment
            transaction.addToBackStack(null);
            transaction.replace(R.id.container, newFragment);
            transaction.commit();
        }
    }

    /**
     * Requests a DID for the selected SIM number
     */
    public void requestDid() {

        JSONObject dataSet = new JSONObject();
        try {
            dataSet.put("tnumber", AppSharedPreferences.getUserId(mContext));
            dataSet.put("serviceid", String.valueOf(3));
            if(anotherSimOption.isChecked())
                dataSet.put("gsmDeviceSim", countryCodeText + anotherNumber.getText().toString().trim());
            else
                dataSet.put("gsmDeviceSim", AppSharedPreferences.getUserId(mContext));
        } catch (JSONException e) {
            AppLog.logWarning(5, logTag, e);
        }

        // The dialog is built on the current activity and handed to the post task together with
        // the payload and endpoint.
        ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
        HttpPostTask.startPost(getActivity(), new ServerResponseListener(),
                progressDialog, dataSet, ApiEndpoints.subscriberRoamingUrl);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_proceed:
                // -1 means no radio button is checked; the proceed button also stays disabled
                // until the radio listener first fires.
                if(radioGroup.getCheckedRadioButtonId() != -1) {{
                    if (anotherSimOption.isChecked()) {
                        // The length check runs on the raw text, so the country code is not
                        // counted and spaces are. Seven characters are rejected and eight pass.
                        if (anotherNumber.getText().length() < 8) {
                            AppUtils.showOkDialog(getActivity(),
                                    getActivity().getString(R.string.title_validation_error),
                                    getActivity().getString(R.string.alert_enter_valid_number));
                            // Leaves the switch before requestDid, so an invalid number sends no
                            // request and logs no analytics.
                            break;
                        }
                    }
                    // The analytics event is logged as soon as the request starts, before any
                    // reply and whatever its outcome.
                    requestDid();
                    Map<String, String> segmentation = new HashMap<>();
                    segmentation.put("Action", "Request DID");
                    String type = (useMySimOption.isChecked()) ? "My SIM" : "Another SIM";
                    segmentation.put("Type", type);
                    AnalyticsTracker.logEvent("Device Roaming", segmentation);
                }}

                break;
            case R.id.btn_cancel:
                // Cancel just pops the back stack and sends nothing.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context; the cast is guarded so that a host other
        // than MainActivity only logs a warning.
        mContext = getActivity();
        mNavHandler.attachActivity(getActivity());
        try {
            ((MainActivity) mContext).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, logTag, e);
        }
        // The fragment must be created with arguments; a null arguments bundle throws here, and a
        // missing key leaves deviceId null.
        deviceId = getArguments().getString("deviceId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_gsm_sim_setup, container, false);

        radioGroup = (RadioGroup) fragView.findViewById(R.id.radioGroup);
        useMySimOption = (RadioButton) fragView.findViewById(R.id.radio_useMySIM);
        anotherSimOption = (RadioButton) fragView.findViewById(R.id.radio_useAnotherSIM);
        myNumber = (TextView) fragView.findViewById(R.id.myNumber);
        countryCode = (TextView) fragView.findViewById(R.id.text_country_code);
        anotherNumber = (EditText) fragView.findViewById(R.id.text_another_number);
        proceedButton = (Button) fragView.findViewById(R.id.btn_proceed);
        cancelButton = (Button) fragView.findViewById(R.id.btn_cancel);

        proceedButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        //Set default country code and phone number
        myNumberText = "+" + AppSharedPreferences.getUserId(mContext);
        // The country code is looked up from the stored ISO country and shown next to the input
        // for another SIM.
        countryCodeText = "+" + AppUtils.getCountryCodeByIso(mContext, AppSharedPreferences.getCountryIso(mContext));
        myNumber.setText(myNumberText);
        countryCode.setText(countryCodeText);

        // Both stay disabled until the user picks an option in the radio group.
        anotherNumber.setEnabled(false);
        proceedButton.setEnabled(false);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Choosing my SIM disables the input, clears any typed number and hides the
                // keyboard.
                if (checkedId == R.id.radio_useMySIM) {
                    anotherNumber.setEnabled(false);
                    anotherNumber.setCursorVisible(false);
                    anotherNumber.getText().clear();
                    simNumberText = null;
                    AppUtils.hideKeyboard(getActivity());
                }
                // Choosing another SIM enables and focuses the input and toggles the keyboard so
                // typing can begin.
                if (checkedId == R.id.radio_useAnotherSIM) {
                    anotherNumber.setEnabled(true);
                    anotherNumber.setCursorVisible(true);
                    anotherNumber.requestFocus();
                    simNumberText = countryCodeText + anotherNumber.getText().toString().trim();
                    AppUtils.toggleKeyboard(getActivity());
                }
                // Either choice enables proceed, which is why onClick's unchecked case is normally
                // unreachable.
                proceedButton.setEnabled(true);
            }
        });

        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNavHandler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        mNavHandler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNavHandler.releaseQueue();
    }

    /**
     * Inner class, so it reads the fragment's views and fields at reply time: an error flag gives
     * the connectivity dialog, a null result or a non-"success" status gives the server-error
     * dialog, and "success" triggers navigation.
     */
    public class ServerResponseListener implements HttpPostTask.PostResultListener {
        @Override
        public void onRequestComplete(boolean isError, String result) {

            AppLog.logDebug(5, logTag, "result:" + result);
            if (isError) {
                //network communication error
                AppUtils.showOkDialog(mContext, getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
                return;
            } else if (result != null) {

                try {
                    JSONObject root = new JSONObject(result);
                    String status = root.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // save Did number
                        AppSharedPreferences.saveDidNumber(getActivity(), deviceId);

                        Bundle bundle = new Bundle();
                        bundle.putString("deviceId", deviceId);
                        // The radio state is read when the reply arrives, not when the request was
                        // sent.
                        if(anotherSimOption.isChecked())
                            bundle.putString("sim_number", countryCodeText + anotherNumber.getText().toString().trim());

                        Message navMsg = new Message();
                        navMsg.setData(bundle);
                        // Navigation goes through mNavHandler instead of a direct transaction, so
                        // the swap runs in deliverMessage against the attached activity.
                        mNavHandler.sendMessage(navMsg);

                        Map<String, String> segmentation = new HashMap<>();
                        segmentation.put("Action", "Did Received");
                        segmentation.put("Did Number", deviceId);
                        AnalyticsTracker.logEvent("Device Roaming", segmentation);


                    } else {
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing "status" is logged and shown as a server error.
                    AppLog.logWarning(5, logTag, e);
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                }

            } else {
                // no response from server
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
            }
        }
    }
}
