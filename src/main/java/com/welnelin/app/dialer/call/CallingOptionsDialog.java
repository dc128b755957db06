/*
 * A bottom slide-up dialog offering up to four ways to call one number: a free in-app call, a VoIP
 * call, a GSM callback request, and a GSM call-through dialled by the phone. The constructor
 * decides which options show or are greyed out from the free-call flag and the saved call-through
 * settings. onClick runs the chosen path and then logs an analytics "Call" event with the action
 * and source module. The VoIP and call-through paths first ask for a permission; when
 * requestPermissions returns true they start at once, otherwise onRequestPermissionsResult can
 * resume them by request code.
 */
package com.welnelin.app.dialer.call;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.dialer.dialpad.DialpadCaller;

import java.util.HashMap;
import java.util.Map;

public class CallingOptionsDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = CallingOptionsDialog.class.getName();

    /**
     * number may gain a "PING" prefix in startFreeCall. sourceScreen must be non-null, because
     * onClick calls equalsIgnoreCase on it.
     */
    String number, sourceScreen;
    Fragment fragment = null;
    boolean freeCallEnabled;
    private Context context;

    /**
     * These hold the roaming call-through number, which is preferred, and the regular one. Both
     * are read once in the constructor, and null or "0" means unusable.
     */
    String callThroughNumber = null;
    String callThroughNumberAlt = null;


    public CallingOptionsDialog(final Fragment fragment, String sourceScreen, final String number, OnCancelListener listener, boolean freeCallEnabled) {
        super(fragment.getActivity(), R.style.DialogSlideAnim);
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.sourceScreen = sourceScreen;
        this.number = number;
        this.freeCallEnabled = freeCallEnabled;

        setContentView(R.layout.callingoptionslideupdialog);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        Button callVoipOut = (Button) findViewById(R.id.callAjuraOut);
        Button callGSMCallBack = (Button) findViewById(R.id.callGSMCallBack);
        Button callGSMCallOut = (Button) findViewById(R.id.callGSMCallOut);
        Button callForFree = (Button) findViewById(R.id.callForFree);

        TextView voipOutRate = (TextView) findViewById(R.id.rateAjuraOut);
        TextView gsmCallBackRate = (TextView) findViewById(R.id.rateGSMCallBack);
        TextView gsmCallOutRate = (TextView) findViewById(R.id.rateGSMCallOut);
        TextView callThroughLabel = (TextView) findViewById(R.id.callThroughAvailablity);

        AppUtils.getRateByCountry(context, number);
        AppUtils.getRateByNumber(context, number);

        // The free-call option is hidden entirely, rather than disabled, when the caller passes
        // false.
        if(freeCallEnabled) {
            callForFree.setVisibility(View.VISIBLE);
        } else {
            callForFree.setVisibility(View.GONE);
        }

        callForFree.setOnClickListener(this);
        callVoipOut.setOnClickListener(this);
        callGSMCallBack.setOnClickListener(this);
        callThroughNumber = AppSharedPreferences.getCallThroughRoaming(context);
        callThroughNumberAlt = AppSharedPreferences.getCallThrough(context);
        boolean status = AppSharedPreferences.isTestCallForwardingStatus(context);
        String localNumber = AppSharedPreferences.getUpdateTravelingCountryNumber(context);
        // Decides whether GSM call-out stays enabled. With the isTestCallForwardingStatus flag set
        // and no travelling-country number, it is disabled. With a travelling-country number, only
        // the roaming number counts. Otherwise either number counts. The empty branches leave the
        // button enabled, and a disabled button shows "unavailable" at half alpha (128 of 255).
        if(status && localNumber==null) {
            callGSMCallOut.setEnabled(false);
            callThroughLabel.setText(context.getText(R.string.unavailable));
            callGSMCallOut.getBackground().setAlpha(128);
        }else if(localNumber!=null){
            if (callThroughNumber != null && !callThroughNumber.equalsIgnoreCase("0")) {

            } else {
                callGSMCallOut.setEnabled(false);
                callThroughLabel.setText(context.getText(R.string.unavailable));
                callGSMCallOut.getBackground().setAlpha(128);
            }
        } else if ((callThroughNumberAlt != null && !callThroughNumberAlt.equalsIgnoreCase("0")) || (callThroughNumber != null && !callThroughNumber.equalsIgnoreCase("0"))) {

        } else {
            callGSMCallOut.setEnabled(false);
            callThroughLabel.setText(context.getText(R.string.unavailable));
            callGSMCallOut.getBackground().setAlpha(128);
        }
        // The listener is attached even to a disabled button; Android delivers no clicks to
        // disabled views.
        callGSMCallOut.setOnClickListener(this);

        if (listener != null) {
            setOnCancelListener(listener);
        }

        if(isShowing()) {
            AppUtils.hideKeyboard((Activity) context);
            AppLog.logDebug(5, TAG, "isShowing");
        }

        // Every option path calls dismiss, so the keyboard is hidden after any choice as well as
        // on cancel.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.hideKeyboard((Activity) context);
                AppLog.logDebug(5, TAG, "onDismiss Dismissed");
            }
        });
    }

    /**
     * Rewrites the number field itself, so a direct call resumed later from
     * onRequestPermissionsResult also carries the "PING" prefix. dismiss runs whether or not
     * permission was already granted.
     */
    private void startFreeCall() {
        number = "PING" + number;
        if(new PermissionRequester(this.fragment, Manifest.permission.RECORD_AUDIO).requestPermissions())
            startDirectCall();

        dismiss();
    }

    private void startVoipOutCall() {
        if(new PermissionRequester(this.fragment, Manifest.permission.RECORD_AUDIO).requestPermissions())
            startDirectCall();

        dismiss();
    }

    /**
     * On a null or empty number, an error dialog is shown and this dialog stays open. Otherwise
     * DialpadCaller requests the callback and the dialog closes.
     */
    private void startGsmCallback() {
        if (number == null || number.equals("")) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_validation_error), context.getString(R.string.invalid_number_call));
        } else {
            DialpadCaller dialpadCaller = new DialpadCaller(context);
            dialpadCaller.requestCallback(number);
            dismiss();
        }
    }

    /**
     * Uses the same empty-number check as the callback path. The CALL_PHONE permission is needed
     * for ACTION_CALL in startCallThrough.
     */
    private void startGsmCallOut() {
        if (number == null || number.equals("")) {
            AppUtils.showOkDialog(context, context.getString(R.string.title_validation_error), context.getString(R.string.invalid_number_call));
        } else {
            if (new PermissionRequester(this.fragment, Manifest.permission.CALL_PHONE).requestPermissions())
                startCallThrough();
            dismiss();
        }
    }

    /**
     * Both the free and VoIP options end here; they differ only by the "PING" prefix on number.
     */
    private void startDirectCall(){
        CallActivity.startCall(context, number, 2);
    }

    /**
     * The roaming number wins whenever it is non-null and not "0"; otherwise the alternate is used.
     * When neither is usable, uri stays null and nothing is dialed.
     */
    private void startCallThrough() {
        Uri uri = null;
        if (callThroughNumber != null && !callThroughNumber.equalsIgnoreCase("0")) {
            if (!callThroughNumber.equalsIgnoreCase("0")) {
                AppLog.logDebug(5, TAG, "CALL_THROUGH : " + callThroughNumber);
                // The comma makes the dialler pause and then send the number as tones after
                // connecting, and %23 is an encoded '#'. For example, call-through "4420" and
                // number "33123" give "tel:+4420,33123%23".
                uri = Uri.parse("tel:+" + callThroughNumber + "," + number + "%23");
            }
        } else if (callThroughNumberAlt != null && !callThroughNumberAlt.equalsIgnoreCase("0")) {
            AppLog.logDebug(5, TAG, "CALL_THROUGH : " + callThroughNumberAlt);
            uri = Uri.parse("tel:+" + callThroughNumberAlt + "," + number + "%23");
        }

        if (uri != null) {
            Intent callIntent = new Intent(Intent.ACTION_CALL,uri);
            // A refused permission or a missing dialler throws here; the exception is logged and
            // not rethrown.
            try {
                context.startActivity(callIntent);
            } catch (Exception ex) {
                AppLog.logWarning(5, TAG, ex);
            }
        }
    }

    /**
     * Only grantResults[0] is checked, so each request is treated as one permission. A denial or
     * any code other than 1 or 7 does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startCallThrough();
                    break;
                case 7:
                    startDirectCall();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Map<String, String> logMap = new HashMap<>();
        // The action runs before logging. An unmatched id still logs a "Call" event, just without
        // an Action entry.
        switch (id) {
            case R.id.callForFree:
                startFreeCall();
                logMap.put("Action", "Free Call");
                break;
            case R.id.callAjuraOut:
                startVoipOutCall();
                logMap.put("Action", "Nexora Out");
                break;
            case R.id.callGSMCallBack:
                startGsmCallback();
                logMap.put("Action", "GSM Callback");
                break;
            case R.id.callGSMCallOut:
                startGsmCallOut();
                logMap.put("Action", "GSM Callout");
                break;
        }

        // Maps the screen name case-insensitively to an analytics module. Unknown screens log
        // without a Module entry.
        String module = null;
        if (sourceScreen.equalsIgnoreCase("Dialpad")) {
            module = "Dialpad";
        } else if (sourceScreen.equalsIgnoreCase("HistoryDetailFragment")) {
            module = "History";
        } else if (sourceScreen.equalsIgnoreCase("ContactListFragment")) {
            module = "Contact";
        } else if (sourceScreen.equalsIgnoreCase("FavouriteFragment")) {
            module = "Favourites";
        }

        if (module != null) {
            logMap.put("Module", module);
        }
        AnalyticsTracker.logEvent("Call", logMap);
    }
}
