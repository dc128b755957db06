/*
 * Collects the subscriber's country and phone number, asks the user to confirm them, then posts a
 * one-time-password request and moves to the verification screen when the server answers success.
 * Country details come from saved state, from a content URI in the arguments, or from the SIM once
 * phone-state permission is granted, and onResume writes the stored fields back into the views.
 * Continue trims and checks the number and opens a confirm dialog whose Yes button calls
 * requestOtp, or defers it through readPhoneStatePending until the permission callback. A success
 * result is posted to a QueuedHandler that is attached in onCreate, held in onPause, released in
 * onResume and detached in onDestroy.
 */
package com.welnelin.app.subscription;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.gcm.GcmRegistrationHelper;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.roaming.RoamingSimInfo;
import com.welnelin.app.roaming.RoamingUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the post listener so the OTP request started in requestOtp reports back through
 * onRequestComplete.
 */
public class SubscriptionFragment extends Fragment implements HttpPostTask.PostResultListener {

    private EditText countryNameField;
    private EditText countryCodeField;
    /**
     * Stays null until set by saved state, the content URI or the SIM; onResume and
     * onSaveInstanceState skip it while null.
     */
    private String countryName = null;
    private String countryIso;
    /**
     * May carry a leading plus, because Continue copies it from the code field, for example "+44";
     * onResume removes every plus and requestOtp strips plus and spaces before the number is sent.
     */
    private String countryCode = null;
    private EditText phoneNumberField;
    private CheckBox termsCheckBox;
    private Button continueButton;
    /**
     * Set only by the Continue click, from the phone field with its leading zeros removed.
     */
    private String phoneNumber;
    private Context context;
    private ImageView flagImageView;
    private TextView termsTextView;



    /**
     * Created with the fragment, so it exists before onCreate attaches the activity to it.
     */
    private SubscriptionMessageHandler handler = new SubscriptionMessageHandler();
    /**
     * Set when Yes is tapped but phone-state permission still has to be requested; it makes the
     * READ_PHONE_STATE grant call requestOtp instead of readPhoneState.
     */
    private boolean readPhoneStatePending = false;
    GcmRegistrationHelper gcmRegistrar;

    /**
     * Only afterTextChanged acts: every edit of the phone field re-evaluates whether Continue is
     * enabled.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateContinueButton();
        }
    };


    /**
     * Reads the keys written by onSaveInstanceState; a key that was not saved comes back as null.
     * It runs before checkArguments, so a URI in the arguments overrides restored values.
     */
    private void restoreCountryState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            countryName = savedInstanceState.getString("country_name");
            countryIso = savedInstanceState.getString("country_iso");
            countryCode = savedInstanceState.getString("country_code");
        }
    }


    /**
     * With a "uri" argument, reads the first row of that query and shows its country name, code
     * and flag. With arguments but no uri, it fills SIM data and the callback contact if those
     * permissions are already granted, then asks for the three permissions, whose grants arrive in
     * onRequestPermissionsResult. With no arguments nothing happens.
     */
    private void checkArguments() {

        AppLog.logDebug(5, "SubscriptionFragment", "checkArguments");

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = args.getParcelable("uri");
            if (uri != null) {

                // These column names must match the provider's; getColumnIndexOrThrow throws
                // IllegalArgumentException for a missing column.
                String[] projection = {"_id",
                        "countryName",
                        "countryCode",
                        "countryISO"};


                ContentResolver contentResolver = getActivity().getContentResolver();
                Cursor cursor = contentResolver.query(uri, projection, null, null, null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    countryName = cursor.getString(cursor
                            .getColumnIndexOrThrow("countryName"));
                    countryCode = cursor.getString(cursor
                            .getColumnIndexOrThrow("countryCode"));
                    countryIso = cursor.getString(cursor
                            .getColumnIndexOrThrow("countryISO"));
                    AppLog.logDebug(5, "SubscriptionFragment", "countryName:" + countryName);
                    countryNameField.setText(countryName);
                    // The field shows the code with one plus, so a stored "44" displays as "+44".
                    countryCodeField.setText("+" + countryCode);
                    showFlag(countryIso, countryName);
                    cursor.close();
                }

            } else {


                if (PermissionRequester.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    readPhoneState();
                }

                if (PermissionRequester.isPermissionGranted(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                    ensureCallBackContact();
                }
                new PermissionRequester(this, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS).requestPermissions();
            }
        }
    }

    /**
     * Fills the country from the SIM and pre-fills the number from the line-1 number. Any
     * exception, such as a SecurityException without the permission, is logged and leaves the
     * fields as they were.
     */
    private void readPhoneState() {

        AppLog.logDebug(5, "SubscriptionFragment","accessPhoneState");

        try {

            RoamingSimInfo simInfo = RoamingSimInfo.getInstance(getActivity());

            boolean sim0

                    = simInfo.isSim1Ready();
            boolean sim1

                    = simInfo.isSim2Ready();

            // With neither SIM ready there is no country to show, so the code field and flag are
            // hidden and only the name hint remains; the change is posted to the UI thread.
            if(!sim0 && !sim1) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        countryNameField.setHint(getString(R.string.countryname));
                        countryCodeField.setVisibility(View.GONE);
                        flagImageView.setVisibility(View.GONE);


                    }
                });


            } else {

                // A null country leaves the country fields untouched, and countryCode keeps
                // whatever value it had for the number trimming below.
                Country country = AppUtils.getSimCountry(getActivity());

                if (country != null) {

                    countryName = country.getCountryName();
                    countryNameField.setText(countryName);

                    String simIso = country.getCountryIso();
                    countryCode = country.getCountryCode();
                    countryCodeField.setText("+" + countryCode);
                    countryIso = simIso;
                    showFlag(countryIso, country.getCountryName().toString());


                }

            }


            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            // A null or empty line-1 number skips the pre-fill entirely.
            String mPhoneNumber = tm.getLine1Number();

            if (mPhoneNumber != null && !mPhoneNumber.equalsIgnoreCase("")) {

                // Example: "+447700900123" loses the plus here, then the matching code "44" is
                // removed below, leaving "7700900123".
                if (mPhoneNumber.charAt(0) == '+') {
                    mPhoneNumber = mPhoneNumber.substring(1);
                }

                // When the code does not match, a single leading zero is dropped instead:
                // "07700900123" becomes "7700900123".
                if (countryCode != null && mPhoneNumber.startsWith(countryCode)) {
                    mPhoneNumber = mPhoneNumber.substring(countryCode.length());
                } else if (mPhoneNumber.charAt(0) == '0') {
                    mPhoneNumber = mPhoneNumber.substring(1);
                }

                phoneNumberField.setText(mPhoneNumber);

            }

        } catch (Exception e) {
            AppLog.logWarning(5, "SubscriptionFragment", e);
        }

    }

    /**
     * Looks up the callback number among the contacts and adds it only when no contact has it, so
     * repeated calls do not create duplicates. Failures are logged and ignored.
     */
    private void ensureCallBackContact() {
        try
        {
            String ajuraCallBackNo = getString(R.string.ajuraCallBackNo);

            if (ContactUtils.lookupContactId(getActivity(), ajuraCallBackNo) == null)
            {
                RoamingUtils.addContact(getActivity(), getString(R.string.ajuraCallBack), getString(R.string.ajuraCallBackNo));
            }
        }
        catch (Exception e)
        {
            AppLog.logWarning(5, "SubscriptionFragment", e);
        }

    }


    /**
     * Shows the number-verification prompt built from countryCode and phoneNumber as the Continue
     * click left them.
     */
    private void showConfirmDialog() {
        // Initiate the Dialog class
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        // Set content view.
        dialog.setContentView(R.layout.dialog_yes_no);
        // Change dialog layout.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Set dialog background as transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set dialog gravity.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Show the dialog.
        dialog.show();

        // Find the text view for the dialog title.
        TextView textTitleContent = (TextView) dialog.findViewById(R.id.textTitleContent);
        // Find the text view for the dialog message.
        TextView textMessageContent = (TextView) dialog.findViewById(R.id.textMessageContent);
        // Find the button for the dialog.
        Button yes = (Button) dialog.findViewById(R.id.buttonYes);
        Button no = (Button) dialog.findViewById(R.id.buttonNo);

        textTitleContent.setText(getString(R.string.number_verification));
        // countryCode still holds the field text here, so the message reads like "+44-7700900123".
        textMessageContent.setText(getString(R.string.alert_sms_msg) + " " + countryCode + "-"
                + phoneNumber + getString(R.string.do_you_want_to_continue));

        // Back and outside taps cannot close it; only Yes or Edit number dismiss it.
        dialog.setCancelable(false);
        // Set the actual click event for the "Yes" button.
        no.setText(getString(R.string.edit_number));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chosen country ISO is stored before the request goes out.
                if (countryIso != null) {
                    AppSharedPreferences.saveCountryIso(getActivity(), countryIso);
                }

                PermissionRequester permRequester = new PermissionRequester(SubscriptionFragment.this, Manifest.permission.READ_PHONE_STATE);
                // When requestPermissions returns true the OTP request is sent at once; otherwise
                // the pending flag lets onRequestPermissionsResult send it after the grant.
                if (permRequester.requestPermissions()) {
                    requestOtp();
                } else {
                    readPhoneStatePending = true;
                }
                // Come out of the dialog.
                dialog.dismiss();
            }
        });
        // Set the custom action for the "No" button.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggle the soft keyboard so the number can be edited
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, in which case the keyboard is left as it is.
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                HashMap<String, String> properties = new HashMap<>();

                properties.put("Action", "Edit Number");

                AnalyticsTracker.logEvent("Registration", properties);
                // Come out of the dialog.
                dialog.dismiss();
            }
        });
    }


    /**
     * Builds the OTP request and posts it with a progress dialog; the server's answer arrives in
     * onRequestComplete. Device id falls back to "NA" and an empty operator id to "0". A
     * JSONException is only printed, and then no request is sent.
     */
    private void requestOtp() {

        AppLog.logDebug(4, "SubscriptionFragment","request for otp");

        try {
            // Uses countryCode before it is stripped, so the tracking id can include the plus, for
            // example "+447700900123". Tracking failures are logged and do not stop the request.
            String trackingNumber = countryCode + phoneNumber;
            FlurryAgent.setUserId(trackingNumber);

            if (AnalyticsTracker.googleAnalyticsTracker != null) {
                AnalyticsTracker.googleAnalyticsTracker.a(trackingNumber);
            }

        } catch (Exception e) {
            AppLog.logWarning(5, "SubscriptionFragment",e);
        }

        String deviceId = AppUtils.getDeviceId(getActivity());

        if (deviceId == null) {
            deviceId = "NA";
        }


        String operatorId = RoamingUtils.getSimOperator2(context);
        if (operatorId.isEmpty() && operatorId.length() == 0) {
            operatorId = "0";
        }

        JSONObject data = new JSONObject();

        try {
            // Overwrites the field, so "+44" becomes "44" and tnumber becomes "447700900123";
            // onRequestComplete later passes this stripped code on.
            countryCode = AppUtils.stripPlusAndSpaces(countryCode);
            data.put("tnumber", countryCode + phoneNumber);
            data.put("countryISO", countryIso);
            data.put("imei", deviceId);
            data.put("originator", "ANDROID");
            data.put("version", AppUtils.getAppVersionName(context));
            data.put("operatorId", operatorId);
            data.put("osVersion", AppUtils.getOsVersion());

            ProgressDialog dialog = HttpPostTask.createProgressDialog(getActivity());
            HttpPostTask.startPost(getActivity(), this, dialog, data, ApiEndpoints.otpRequestUrl);

            HashMap<String, String> properties = new HashMap<>();

            properties.put("Action", "OTP Send");

            AnalyticsTracker.logEvent("Registration", properties);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The button is enabled only while a phone number is entered and the terms checkbox is ticked.
     */
    public void updateContinueButton() {
        // Called from the phone field's watcher, the checkbox click and onResume. The text color
        // is switched together with the enabled state.
        if (phoneNumberField.getText().length() != 0 && termsCheckBox.isChecked()) {
            continueButton.setEnabled(true);
            continueButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white_color));
        } else {
            continueButton.setEnabled(false);
            continueButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_button_disabled_text));
        }
    }

    /**
     * Builds a drawable name from the ISO and country name and resolves it in the app package.
     * getIdentifier returns 0 when no such drawable exists, and the noflag image is used instead.
     * The flag is made visible here, even if readPhoneState hid it.
     */
    public void showFlag(String countryIso, String countryName) {
        flagImageView.setVisibility(View.VISIBLE);
        String key = "drawable/" + AppUtils.normalizeKey(countryIso, countryName);
        int resId = getResources().getIdentifier(key, null,
                AppUtils.getAppPackageName(context));
        if (resId != 0) {
            flagImageView.setImageResource(resId);
        } else {
            flagImageView.setImageResource(R.drawable.noflag);
        }
    }

    /**
     * A transport error shows a connectivity dialog. A null body shows a server error. Otherwise
     * the body is compared case-insensitively: "success" moves on, "blocked" and "false" show
     * their dialogs, and any other text shows nothing.
     */
    @Override
    public void onRequestComplete(boolean error, String result) {
        AppLog.logDebug(4, "SubscriptionFragment","OTP result:" + result);
        if (error){
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue),
                    getString(R.string.connection_error_message));
        } else if (result != null) {
            if (result.equalsIgnoreCase("success")) {
                Bundle subscriberData = new Bundle();
                subscriberData.putString("contact_number", phoneNumber);
                subscriberData.putString("country_code", countryCode);
                // The number and code go through the handler, so the switch to the verification
                // screen happens in deliverMessage rather than directly in this callback.
                final Message message = new Message();
                message.setData(subscriberData);
                handler.sendMessage(message);
                AppSharedPreferences.saveAppVersion(context, AppUtils.getAppVersionName(context), AppUtils.getOsVersion());
            } else if (result.equalsIgnoreCase("blocked")) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                        getString(R.string.msg_block_for_otp_request));
            } else if (result.equalsIgnoreCase("false")) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                        getString(R.string.server_error));
            }
        } else {
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                    getString(R.string.server_error));
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with detachActivity in onDestroy; the handler needs the activity to run its
        // fragment transaction.
        handler.attachActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        AppLog.logDebug(5, "SubscriptionFragment","onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
        // Cached here; showFlag, requestOtp and onRequestComplete read it, so they depend on the
        // view having been created first.
        context = getActivity();
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox1);
        flagImageView = (ImageView) rootView.findViewById(R.id.flagImageView);
        termsTextView = (TextView) rootView.findViewById(R.id.textviewTerms);
        continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        countryNameField = (EditText) rootView.findViewById(R.id.tv_country_name);
        countryCodeField = (EditText) rootView.findViewById(R.id.tv_country_code);
        phoneNumberField = (EditText) rootView.findViewById(R.id.subsciber_number);
        // Caps the phone field at 15 characters.
        phoneNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        phoneNumberField.addTextChangedListener(textWatcher);

        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                if (AppUtils.isNetworkAvailable(getActivity())) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-terms.example/terms-conditions"));
                    getActivity().startActivity(browserIntent);


                } else {
                    AppUtils.showOkDialog(getActivity(),
                            getActivity().getString(R.string.title_connectivity_issue),
                            getActivity().getString(R.string.internet_not_available));
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumber = phoneNumberField.getText().toString();
                // Takes the code field text, which carries the plus, for example "+44".
                countryCode = countryCodeField.getText().toString();
                // Removes leading zeros but never the last character: "0077" becomes "77" and
                // "000" becomes "0". Then "012345" becomes "12345", which has five characters and
                // is rejected below.
                phoneNumber = phoneNumber.replaceFirst("^0+(?!$)", "");

                if (phoneNumber.length() < 6) {
                    Toast.makeText(getActivity(), getString(R.string.alert_enter_valid_number), Toast.LENGTH_SHORT).show();
                } else {
                    showConfirmDialog();
                }
                AppUtils.hideKeyboard(getActivity());
            }
        });

        // Opens the country list in the same container and adds it to the back stack, so Back
        // returns to this screen.
        countryNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryListFragment countryListFragment = new CountryListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("caller_class_tag", "SubscriptionFragment");
                countryListFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.container, countryListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateContinueButton();
                AppUtils.hideKeyboard(getActivity());
            }
        });

        gcmRegistrar = new GcmRegistrationHelper(getActivity());
        // Restores state before reading the arguments, so argument data wins; onResume later
        // writes the fields back into the views.
        restoreCountryState(savedInstanceState);
        checkArguments(); //for country name and phone number
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Holds queued messages while paused; onResume releases them.
        handler.holdQueue();
    }


    /**
     * Handles each granted permission. READ_PHONE_STATE either reads the SIM or sends the deferred
     * OTP request, and WRITE_CONTACTS adds the callback contact. Denials and READ_SMS are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.logDebug(4, "SubscriptionFragment","onRequestPermissionsResult");
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                switch (permissions[i]) {
                    case Manifest.permission.READ_PHONE_STATE:
                        AppLog.logDebug(4, "SubscriptionFragment","i: " + i + " READ_PHONE_STATE");
                        if (!readPhoneStatePending) {
                            readPhoneState();
                        } else {
                            requestOtp();
                        }
                        break;
                    case Manifest.permission.WRITE_CONTACTS:
                        AppLog.logDebug(4, "SubscriptionFragment","i: " + i + " WRITE_CONTACTS");
                        ensureCallBackContact();
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.logDebug(5, "SubscriptionFragment","onResume");

        updateContinueButton();
        // Writes the stored country back into the views; the flag is shown only when the ISO is
        // known too.
        if (countryName != null) {
            AppLog.logDebug(5, "SubscriptionFragment","set country name");
            countryNameField.setText(countryName);

            if (countryIso != null) {
                AppLog.logDebug(5, "SubscriptionFragment","setting flag");
                showFlag(countryIso, countryName.toString());
            }
        }
        if (countryCode != null) {
            // Removes every plus, then shows exactly one: "+44" becomes "44" and is displayed as
            // "+44".
            countryCode = countryCode.replace("+", "");
            countryCodeField.setText("+" + countryCode);
        }

        handler.releaseQueue();
    }

    /**
     * Saves only the non-null country values, under the keys that restoreCountryState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logDebug(5, "SubscriptionFragment", "onSaveInstanceState");
        if (countryName != null) {
            outState.putString("country_name", countryName);
        }
        if (countryIso != null) {
            outState.putString("country_iso", countryIso);
        }
        if (countryCode != null) {
            outState.putString("country_code", countryCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logDebug(5, "SubscriptionFragment","onstart");
    }



    /**
     * Static, so it holds no reference to the fragment. It pops the top back-stack entry, then
     * shows OtpVerificationFragment with the message bundle (contact_number and country_code) and
     * adds it to the back stack under that fragment's tag.
     */
    static class SubscriptionMessageHandler extends QueuedHandler {
        @Override
        final protected void deliverMessage(FragmentActivity activity, Message message) {
            AppLog.logDebug(5, "SubscriptionFragment","processMessage");
            activity.getSupportFragmentManager().popBackStack();
            Bundle subscriberData = message.getData();
            OtpVerificationFragment otpVerificationFragment = new OtpVerificationFragment();
            otpVerificationFragment.setArguments(subscriberData);
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.container, otpVerificationFragment, OtpVerificationFragment.TAG);
            transaction.addToBackStack(OtpVerificationFragment.TAG);
            transaction.commit();
        }

    }

}
