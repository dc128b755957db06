/*
 * Drives a mobile top-up form: the user picks a country, enters a number, gets the operator and
 * its price list from the server, picks an amount, then confirms and submits the recharge. The
 * country starts from a stored traveling-country number or stored country ISO, looked up in the
 * countries content provider. applyUri takes what a list screen chose and stores it in fields, and
 * onResume then copies those fields into the views. The operator lookup posts the number through
 * HttpPostTask, and OperatorResponseHandler fills the operator, currency and priceMap that the
 * amount screen and the confirmation price depend on. Submitting writes a PENDING history row and
 * hands the same order id to RechargeResultHandler.
 */
package com.welnelin.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.PriceListTable;
import com.welnelin.app.database.calllog.TpCountriesTable;
import com.welnelin.app.database.calllog.TpOperatorTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileTopUpFragment extends Fragment implements OnClickListener {

    public String logTag = "MTU_FRAGMENT";
    private TextView countryNameView;
    private TextView countryCodeView;
    private TextView operatorView;
    private TextView topUpAmountView;
    private TextView rechargeHistoryView;
    private EditText mobileNumberField;
    private Button submitButton;
    private Button resetButton;
    private Context context;
    private String countryName = null;
    private String countryCode = null;
    /**
     * Number used for the last operator lookup; numberWatcher compares each edit against it to
     * decide whether the operator is still valid.
     */
    private String mobileNumber;
    private String operatorName = null;
    private String operatorId = null;
    private String amount = null;
    private String currency = null;
    private float balance;
    /**
     * Price of the chosen amount, taken from priceMap in applyUri; shown in the confirmation
     * dialog and stored with the history row.
     */
    private float price;
    private String countryIso = null;
    /**
     * Passed to submitRecharge as its last argument, which RechargeResultHandler keeps as
     * resultCode; with 1 its OK button opens the recharge history with a back-stack entry.
     */
    int paymentType = 1;
    private ImageView flagView;
    OperatorInfo operatorInfo = null;
    /**
     * Maps each top-up amount to its price, filled by OperatorResponseHandler; applyUri reads it
     * by integer amount and the amount list screen receives the whole map.
     */
    HashMap<Integer, Float> priceMap = null;
    /**
     * True when the country came from loadCountryFromSim rather than a list choice; onResume then
     * reloads it, while applyUri sets it false so a picked country is kept.
     */
    boolean countryLoaded = false;

    TextWatcher numberWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            AppLog.logDebug(5, logTag, "onTextChanged");
            // An edit that differs from the number used for the last lookup clears the operator
            // and amount, so the operator tap and the Done key fetch again; the compare ignores
            // case, and a null mobileNumber (no lookup yet) changes nothing.
            if (mobileNumber != null
                    && !mobileNumber.equalsIgnoreCase(s.toString())) {

                operatorName = null;
                operatorId = null;
                amount = null;
                operatorView.setText("");
                topUpAmountView.setText("");
            } else {
                AppLog.logDebug(5, logTag, "Text before and after same");
            }
        }
    };

    /**
     * Used by Reset, after a submit and on cancel; keeps the country but clears number, operator
     * and amount. Setting the number text fires numberWatcher, which clears the same fields again.
     */
    private void clearSelection() {
        operatorView.setText("");
        mobileNumberField.setText("");
        topUpAmountView.setText("");
        operatorName = null;
        operatorId = null;
        amount = null;
    }

    private void loadCountryFromSim() {
        try {
            String number = AppSharedPreferences
                    .getUpdateTravelingCountryNumber(context);
            AppLog.logInfo(5, logTag, "number:" + number);
            // A stored traveling-country number takes priority over the stored country ISO; it
            // gets a '+' prefix before being turned into an ISO code.
            if (number != null) {
                countryIso = AppUtils
                        .toIso3Country("+" + number);
            } else {
                countryIso = AppSharedPreferences.getCountryIso(getActivity());
            }
            AppLog.logInfo(5, logTag, "countryIso:" + countryIso);
            String column[] = { "_id", "countryName", "countryCode", "countryIso",
                    "ttCode" };
            String selection = "countryIso=?";
            // The table is queried by lowercase ISO; a null ISO throws here, is logged by the
            // catch below, and leaves countryLoaded unchanged.
            String[] selectionArgs = { countryIso.toLowerCase(Locale.getDefault()) };
            Cursor cur = getActivity().getContentResolver().query(
                    TpCountriesTable.CONTENT_URI, column, selection,
                    selectionArgs, null);
            if (null != cur && cur.moveToFirst()) {
                countryName = cur.getString(cur
                        .getColumnIndexOrThrow("countryName"));
                countryCode = cur.getString(cur
                        .getColumnIndex("countryCode"));
                countryIso = cur.getString(cur
                        .getColumnIndexOrThrow("countryIso"));

                mobileNumberField.setPadding(10, 0, 0, 0);
                showFlag(countryIso, countryName);
            } else
            {
                AppLog.logDebug(5, logTag, "No country found");
            }
            if (null != cur) {
                cur.close();
            }
            // Marks the country as defaulted so the next onResume loads it again.
            countryLoaded = true;
        } catch (Exception e) {
            AppLog.logWarning(5, logTag, e);
        }
    }

    /**
     * Tells country, operator and price-list choices apart by which table's content URI the given
     * URI contains; it only stores fields, and the views are refreshed later in onResume.
     */
    public void applyUri(Uri uri) {
        if (uri != null) {
            AppLog.logDebug(5, logTag, "uri:" + uri);

            if (uri.toString().contains(TpCountriesTable.CONTENT_URI.toString())) {
                String column[] = { "_id", "countryName", "countryCode",
                        "countryIso", "ttCode" };
                Cursor cur = getActivity().getContentResolver().query(uri,
                        column, null, null, null);

                if (null != cur) {
                    cur.moveToFirst();
                    countryName = cur.getString(cur
                            .getColumnIndexOrThrow("countryName"));
                    countryCode = cur.getString(cur
                            .getColumnIndex("countryCode"));
                    countryIso = cur.getString(cur
                            .getColumnIndexOrThrow("countryIso"));
                    // Clears the flag so onResume keeps this choice instead of reloading the
                    // default country.
                    countryLoaded = false;
                    cur.close();
                }
            } else if (uri.toString().contains(TpOperatorTable.CONTENT_URI.toString())) {
                AppLog.logDebug(5, logTag, "CountryOperatorTable block");
                String column[] = { "_id", "operatorName", "operatorID",
                        "countryCode", "ttCode" };
                Cursor cur = getActivity().getContentResolver().query(uri,
                        column, null, null, null);

                if (null != cur) {
                    cur.moveToFirst();
                    operatorName = cur.getString(cur
                            .getColumnIndexOrThrow("operatorName"));
                    operatorId = cur.getString(cur
                            .getColumnIndex("operatorID"));
                    cur.close();
                }
                AppLog.logDebug(5, logTag, "CountryOperatorTable block end");
            } else if (uri.toString().contains(PriceListTable.CONTENT_URI.toString())) {
                // The selected amount is the second whitespace-separated part of the uri
                String urec[] = uri.toString().split("\\s+");
                amount = urec[1];
                // The amount part must parse as an integer key of priceMap, which the last
                // operator lookup filled; for an amount of 10, price becomes priceMap.get(10).
                price = priceMap.get(Integer.parseInt(urec[1]));
            }
        }
    }

    /**
     * Builds a drawable name from the normalized country key and resolves it by name in the app
     * package; getIdentifier returns 0 when no such drawable exists, which falls back to the
     * noflag image.
     */
    public void showFlag(String countryIso, String countryName) {
        flagView.setVisibility(View.VISIBLE);

        String imageName = "drawable/"
                + AppUtils.normalizeKey(countryIso, countryName);
        int resId = getResources().getIdentifier(imageName, null,
                AppUtils.getAppPackageName(context));
        if (resId != 0) {
            flagView.setImageResource(resId);
        } else {
            flagView.setImageResource(R.drawable.noflag);
        }
    }

    /**
     * Logs a 'Number Entered' analytics event with the full international number, then posts
     * number and country code to the operator endpoint behind a progress dialog; the reply goes to
     * a new OperatorResponseHandler. A JSONException while building the request only prints a
     * stack trace and nothing is sent.
     */
    public void fetchOperators(String mobileNumber, String countryCode) {
        AppLog.logDebug(5, logTag, "MTU_COUNTRY_CODE " + countryCode);
        AppLog.logDebug(5, logTag, "MTU_RECHARGE_NO " + mobileNumber);
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("Action", "Number Entered");
        attrs.put("Number", "+" + countryCode + mobileNumber);
        AnalyticsTracker.logEvent("MTU", attrs);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("rechnum", mobileNumber);
            requestJson.put("countryCode", countryCode);

            HttpPostTask.PostResultListener listener = new OperatorResponseHandler();
            ProgressDialog dialog = HttpPostTask.createProgressDialog(context);
            dialog.setMessage(context.getString(R.string.fetching_operators));
            HttpPostTask.startPost(context, listener, dialog, requestJson,
                    ApiEndpoints.getMtuOperatorUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Every form view and button shares this handler and is told apart by view id.
        switch (v.getId()) {
            case R.id.mtuCountryName:
                CountryListFragment fragobj = new CountryListFragment();
                Bundle bu = new Bundle();
                bu.putString("caller_class_tag",
                        "PHONE_FRAGMENT");
                fragobj.setArguments(bu);
                android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragobj);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // A new country makes the operator and its prices invalid, so they are cleared
                // before the list screen returns.
                operatorName = null;
                operatorId = null;
                amount = null;
                operatorView.setText("");
                topUpAmountView.setText("");
                break;
            case R.id.mtuOperator:
                // A country counts as missing only when both its name and code are null.
                if (countryName == null && countryCode == null) {
                    AppUtils.showOkDialog(
                            context,
                            getString(R.string.title_validation_error),
                            getString(R.string.select_country_before_mobile_operator));
                } else if (mobileNumberField.getText().length() == 0) {
                    AppUtils.showOkDialog(
                            context,
                            getString(R.string.title_validation_error),
                            getString(R.string.enter_mobile_number));
                } else {
                    mobileNumber = mobileNumberField.getText().toString();
                    // An operator already set by an earlier lookup is kept; numberWatcher clears
                    // it when the number changes, which allows a new lookup.
                    if (operatorName == null && operatorId == null) {
                        fetchOperators(mobileNumber, countryCode);
                    }
                }
                break;
            case R.id.mtuTopUpAmount:
                if (operatorName == null && operatorId == null) {
                    AppUtils.showOkDialog(
                            context,
                            getString(R.string.title_validation_error),
                            getString(R.string.select_mobile_operator_before_amount));
                } else {
                    // The previous amount is dropped; the list screen gets the full price map and
                    // currency and reports the choice back through applyUri.
                    amount = null;
                    DenominationListFragment fragobj1 = new DenominationListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("caller_class_tag",
                            "PHONE_FRAGMENT");
                    bundle.putSerializable("amount", priceMap);
                    AppLog.logDebug(5, logTag, "priceMap : " + priceMap);
                    bundle.putString("currency", currency);
                    fragobj1.setArguments(bundle);
                    android.support.v4.app.FragmentTransaction fragmentTransaction1 = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    fragmentTransaction1.replace(R.id.container, fragobj1);
                    fragmentTransaction1.addToBackStack(null);
                    fragmentTransaction1.commit();
                }
                break;
            case R.id.mtuRechargeHistory:
                RechargeHistoryFragment historyFragment = new RechargeHistoryFragment();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, historyFragment)
                .addToBackStack(null).commit();
                break;
            case R.id.mtuButtonReset:
                clearSelection();
                break;
            case R.id.mtuButtonSubmit:
                // Checks run in form order and stop at the first missing item, with connectivity
                // checked last.
                if (countryName == null && countryCode == null) {
                    AppUtils.showOkDialog(context,
                            getString(R.string.title_validation_error),
                            getString(R.string.select_country_name));
                } else if (mobileNumberField.getText().length() == 0) {
                    AppUtils.showOkDialog(
                            context,
                            getString(R.string.title_validation_error),
                            getString(R.string.enter_mobile_number));
                } else if (operatorName == null && operatorId == null) {
                    AppUtils.showOkDialog(context,
                            getString(R.string.title_validation_error),
                            getString(R.string.select_mobile_operator));
                } else if (amount == null) {
                    AppUtils.showOkDialog(
                            context,
                            getString(R.string.title_validation_error),
                            getString(R.string.select_top_up_amount));
                } else if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showOkDialog(context,
                            getString(R.string.title_connectivity_issue),
                            getString(R.string.internet_not_available));
                } else {
                    // Values are reread from the views, so amount becomes the displayed text with
                    // its currency prefix, for example 'USD 10'; RechargeResultHandler strips it
                    // back to '10'.
                    countryName = countryNameView.getText().toString();
                    operatorName = operatorView.getText().toString();
                    mobileNumber = mobileNumberField.getText().toString();
                    amount = topUpAmountView.getText().toString();

                    // The order id is the Unix timestamp text followed by a random number from 0
                    // to 8998 without zero padding, so appending 42 or 8998 gives ids of different
                    // lengths.
                    Random random = new Random();
                    int r = random.nextInt(8999);
                    String timestamp = AppUtils.getUnixTimestamp() + String.valueOf(r);
                    Date date = new Date();
                    // English-locale date with the full time-zone name, stored with the history
                    // row.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "dd MMMM yyyy zzzz", Locale.ENGLISH);
                    final String formettedTime = sdf.format(date);
                    final String orderId = timestamp;

                    final Dialog dialog1 = new Dialog(context,
                            R.style.DialogSlideAnim);
                    dialog1.setContentView(R.layout.dialog_yes_no);
                    dialog1.getWindow().setLayout(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    dialog1.getWindow().setGravity(Gravity.BOTTOM);
                    TextView descriptionTitle = (TextView) dialog1
                            .findViewById(R.id.textTitleContent);
                    TextView descriptionTextView = (TextView) dialog1
                            .findViewById(R.id.textMessageContent);
                    Button btnYes = (Button) dialog1
                            .findViewById(R.id.buttonYes);
                    Button buttonNo = (Button) dialog1
                            .findViewById(R.id.buttonNo);
                    descriptionTitle.setText(getString(R.string.confirm));
                    descriptionTextView.setText(getString(R.string.mtu_cost_msg_1) + price + " " + getString(R.string.mtu_cost_msg_2));
                    // Not cancelable, so the user has to choose continue or cancel.
                    dialog1.setCancelable(false);

                    buttonNo.setText(getActivity().getString(R.string.cancel));
                    btnYes.setText(getActivity().getString(
                            R.string.txtcontinue));
                    btnYes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The PENDING row is written before the request so
                            // RechargeResultHandler can later update or delete it by the same
                            // order id, which is sent as the transaction id.
                            RechargeHistoryUtils.insertTransaction(getActivity(),
                                    mobileNumber, countryCode,
                                    operatorName, operatorId, orderId,
                                    amount, String.valueOf(price), formettedTime, "PENDING");
                            RechargeResultHandler resultHandler = new RechargeResultHandler(context);
                            resultHandler.submitRecharge(AppSharedPreferences.getUserId(context),
                                    countryCode, operatorId,
                                    amount, orderId,
                                    mobileNumber, paymentType);
                            // Clearing happens after the values were handed over, so the request
                            // already holds them.
                            clearSelection();
                            Map<String, String> attrs = new HashMap<String, String>();
                            attrs.put("Action", "Submit");
                            attrs.put("Number", "+" + countryCode + mobileNumber);
                            AnalyticsTracker.logEvent("MTU", attrs);
                            dialog1.dismiss();
                        }
                    });
                    buttonNo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling also discards the number, operator and amount, keeping
                            // only the country.
                            clearSelection();
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback for the operator lookup: a reply that parses sets operator id, name, currency and
     * priceMap, while one that does not parse shows an invalid-number message.
     */
    public class OperatorResponseHandler implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean hasError, String result) {
            AppLog.logDebug(5, logTag, "result:" + result);
            if (hasError) {
                AppUtils.showOkDialog(
                        context,
                        context.getString(R.string.title_connectivity_issue),
                        context.getString(R.string.connection_error_message));
            } else if (null != result) {
                // priceMap is reset before parsing, so a failed parse leaves an empty map rather
                // than the previous operator's prices.
                priceMap = new HashMap<Integer, Float>();
                operatorInfo = null;
                try {
                    operatorInfo = JSONReader.parseOperatorPrices(result);
                } catch (JSONException e) {
                    AppLog.logDebug(5, logTag, e.toString());
                }
                if (operatorInfo != null) {
                    operatorId = operatorInfo.getOperatorId();
                    operatorName = operatorInfo.getOperatorName();
                    currency = operatorInfo.getCurrency();
                    priceMap = operatorInfo.getPriceMap();

                    // Only the operator label is updated here, and only while the fragment is
                    // attached to an activity; the amount view is refreshed in onResume.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                operatorView.setText(operatorName);
                            }
                        });
                    }
                } else {
                    AppUtils.showOkDialog(
                            context,
                            context.getString(R.string.title_validation_error),
                            context.getString(R.string.mtu_number_invalid));
                }
            } else {
                // A null reply without an error flag is only logged, and the form stays as it was.
                AppLog.logDebug(5, logTag,"parsing_error_message");
            }
        }
    }

    /**
     * Binds the views, routes their taps to onClick and watches number edits; context is taken
     * from the hosting activity here, so the methods that use it depend on the view having been
     * created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_mtu, container, false);
        countryNameView = (TextView) rootView
                .findViewById(R.id.mtuCountryName);
        countryCodeView = (TextView) rootView
                .findViewById(R.id.mtuCountryCode);
        operatorView = (TextView) rootView.findViewById(R.id.mtuOperator);
        topUpAmountView = (TextView) rootView
                .findViewById(R.id.mtuTopUpAmount);
        flagView = (ImageView) rootView.findViewById(R.id.flagImageView);
        rechargeHistoryView = (TextView) rootView.findViewById(R.id.mtuRechargeHistory);
        mobileNumberField = (EditText) rootView
                .findViewById(R.id.mtuMobileNumber);
        submitButton = (Button) rootView.findViewById(R.id.mtuButtonSubmit);
        resetButton = (Button) rootView.findViewById(R.id.mtuButtonReset);
        context = getActivity();
        countryNameView.setOnClickListener(this);
        operatorView.setOnClickListener(this);
        topUpAmountView.setOnClickListener(this);
        rechargeHistoryView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        mobileNumberField.addTextChangedListener(numberWatcher);
        try {
            // A failure reading the stored balance is logged and balance keeps its previous value.
            balance = AppSharedPreferences.getBalance(context);
        } catch(Exception e) {
            AppLog.logWarning(5, logTag, e);
        }
        mobileNumberField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean handled = false;
                        mobileNumber = mobileNumberField.getText().toString();
                        // The Done key starts a lookup only for a non-empty number with no
                        // operator set yet; otherwise false is returned so the default editor
                        // action runs.
                        if ((actionId == EditorInfo.IME_ACTION_DONE)
                                && mobileNumber.length() != 0) {
                            if (operatorName == null && operatorId == null) {
                                AppUtils.hideKeyboard(getActivity());
                                fetchOperators(mobileNumber, countryCode);
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the stored selection into the views; this is where choices made through applyUri
        // appear after returning from a list screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Reloads the default country when it was defaulted before or when none is chosen;
                // a country picked in the list (countryLoaded false) is kept.
                if(countryLoaded || (countryCode == null && countryName == null)) {
                    loadCountryFromSim();
                }
                if (countryName != null && countryCode != null) {
                    countryNameView.setText(countryName);
                    countryCodeView.setVisibility(View.VISIBLE);
                    countryCodeView.setText("+" + countryCode);
                    mobileNumberField.setPadding(10, 0, 0, 0);
                    showFlag(countryIso, countryName);
                }
                if (null != operatorName) {
                    operatorView.setText(operatorName);
                }
                if (null != amount) {
                    // Shows the amount with its currency prefix, which submit later reads back
                    // from this view.
                    topUpAmountView.setText(currency + " " + amount);
                }
            }
        });
    }
}
