/*
 * Lets the user send credit to another number. It collects a number, an amount and a remark,
 * checks them against the balance saved in shared preferences, and hands a BalanceTransferModel to
 * BalanceTransferUtils for confirmation and posting. Transfer replies come back to
 * TransferSubmitCallback, and a tap on the history card fetches past transfers into
 * TransferHistoryCallback. Both callbacks pack their outcome into a Bundle message for
 * TransferResultHandler, which swaps in a summary or history fragment. The handler is attached to
 * the activity in onCreate, its queue is held in onPause and it is released in onResume.
 */
package com.welnelin.app.balancetransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTransferFragment extends Fragment implements View.OnClickListener {

    private CardView historyCardView;
    private ImageView walletIcon, pickContactIcon;
    private EditText mobileNumberField, amountField, remarkField;
    private Button submitButton;
    private TextView availableCreditView, addCreditView;
    private String tag = "BalanceTransferFragment";
    private String mobileNumber = null;
    private String remark = null;
    /**
     * The last parsed amount; it is 0 when the field is empty or not a number.
     */
    private float amount = 0;
    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    private int contactRequestCode = 1;
    /**
     * Set by submitTransfer just before confirmation. TransferSubmitCallback then gives it a
     * status and bundles it into the result message.
     */
    BalanceTransferModel model;
    /**
     * One handler per fragment instance; both callbacks send their results through it.
     */
    TransferResultHandler resultHandler = new TransferResultHandler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultHandler.attachActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.credit));
        View rootView = inflater.inflate(R.layout.fragment_balance_transfer, container, false);
        historyCardView = (CardView) rootView.findViewById(R.id.historyCardView);
        walletIcon = (ImageView) rootView.findViewById(R.id.walletIcon);
        pickContactIcon = (ImageView) rootView.findViewById(R.id.pickAjuraContact);
        pickContactIcon.setOnClickListener(this);
        mobileNumberField = (EditText) rootView.findViewById(R.id.mobileNumber);
        amountField = (EditText) rootView.findViewById(R.id.transferAmount);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Rejects a leading "0" or "." by clearing the field when it holds only one of these
            // characters. Typing "0" empties the field, while "10" is kept. Deleting the 1 from
            // "10" leaves "0", which is cleared too.
            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if (s.length() == 1) {
                    if (s.equalsIgnoreCase("0") || s.equalsIgnoreCase(".")) {
                        amountField.getText().clear();
                    }
                }

            }
        });
        remarkField = (EditText) rootView.findViewById(R.id.remark);
        availableCreditView = (TextView) rootView.findViewById(R.id.availableCredit);
        addCreditView = (TextView) rootView.findViewById(R.id.addCredit);
        submitButton = (Button) rootView.findViewById(R.id.submit);

        addCreditView.setOnClickListener(this);
        historyCardView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addCredit:
                Intent intent = new Intent(getActivity(), BuyCreditsActivity.class);
                startActivity(intent);
                break;
            case R.id.pickAjuraContact:
                AppLog.logDebug(4, tag, "pickAjuraContact");
                Intent contactIntent = new Intent(getActivity(), PickContactActivity.class);
                // contact_type 2 is passed to the picker, and the chosen number comes back under
                // "contact_number".
                contactIntent.putExtra("contact_type", 2);
                startActivityForResult(contactIntent, contactRequestCode);
                break;
            case R.id.submit:
                submitTransfer();
                break;
            case R.id.historyCardView:
                fetchTransferHistory();
                break;
        }
    }

    public void submitTransfer() {
        mobileNumber = mobileNumberField.getText().toString().trim();

        String strAmount = amountField.getText().toString();
        try {
            // An empty or non-numeric field throws here and leaves amount at 0. The empty case is
            // reported separately below through strAmount.
            amount = Float.valueOf(strAmount);
        } catch (NumberFormatException e) {
            AppLog.logWarning(4, tag, e);
            amount = 0;
        }

        remark = remarkField.getText().toString().trim();

        AppLog.logDebug(4, tag, "amount:" + amount);
        AppLog.logDebug(4, tag, "remark:" + remark);

        // The saved balance. onResume treats a value of -1 as unset.
        Float balance = AppSharedPreferences.getBalance(getActivity());
        // res is positive only when the amount exceeds the balance, so an amount equal to the
        // balance is allowed.
        int res = Float.compare(amount, balance);

        // The checks run in order, and only the first failing one shows a dialog: a number of 7 to
        // 15 characters, a non-empty amount, an amount of at least 1, then an amount within the
        // balance. For example, with a saved balance of 5.0 an amount of 7.5 gives res = 1 and
        // opens the low balance dialog. With an unset balance of -1, any amount of 1 or more does
        // the same.
        if (mobileNumber.length() < 7 || mobileNumber.length() > 15) {
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error),
                    getString(R.string.enter_valid_ajura_user));
        } else if (strAmount.length() == 0) {
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error),
                    getString(R.string.transfer_amount_empty));
        } else if (Float.compare(amount, 1) < 0) {
            AppUtils.showOkDialog(getActivity(), getString(R.string.title_validation_error),
                    getString(R.string.transfer_amount_more_then_1));
        } else if (res > 0) {
            AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal), null);
        } else {
            // The model is kept in the field because TransferSubmitCallback later sets its status
            // and passes it on.
            model = new BalanceTransferModel(mobileNumber, amount);
            model.setRemark(remark);
            BalanceTransferUtils.showTransferConfirm(getActivity(), model, new TransferSubmitCallback());
        }
    }

    public void fetchTransferHistory() {
        AppLog.logDebug(4, tag, "fetchTransferHistory");
        // The reply is handled by TransferHistoryCallback.
        BalanceTransferUtils.fetchHistory(getActivity(), new TransferHistoryCallback());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick changes the field; a cancelled picker leaves the typed number as
        // it was.
        if (requestCode == contactRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String number = data.getStringExtra("contact_number");
                AppLog.logDebug(4, tag, "contactNumber : " + number);
                mobileNumberField.setText(number);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            float balance = AppSharedPreferences.getBalance(getActivity());
            // -1 marks an unsaved balance and is shown as "0". Otherwise two fraction digits are
            // shown, so 3.5 appears as 3.50.
            if (balance != -1) {
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                availableCreditView.setText(df.format(balance));
            } else
                availableCreditView.setText("0");

            // Below 2, including the unset value -1, the wallet icon turns red.
            if (Float.compare(balance, 2) < 0)//balance < 2
                walletIcon.setImageResource(R.drawable.ic_add_money_red);
            else
                walletIcon.setImageResource(R.drawable.ic_add_money_green);
        } catch (Exception e) {
            AppLog.logWarning(4, tag, e);
        }
        // The queue is released at the end of onResume and held again in onPause, which brackets
        // the period in which the fragment is resumed.
        resultHandler.releaseQueue();
    }


    @Override
    public void onPause() {
        super.onPause();
        resultHandler.holdQueue();
    }

    /**
     * Handles the reply to a confirmed transfer. The body must be a JSON object with an integer
     * errorCode; "{}" and null are shown as server errors.
     */
    private class TransferSubmitCallback implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean httpFailure, String result) {
            AppLog.logDebug(5, tag, "result:" + result);
            // A reply that arrives after the fragment was destroyed, e.g. on rotation, is dropped.
            if (!isAdded())
                return;
            if (httpFailure) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            } else if (result != null && !result.equalsIgnoreCase("{}")) {
                try {
                    int errorCode = new JSONObject(result).getInt("errorCode");
                    AppLog.logDebug(5, tag, "errorCode:" + errorCode);

                    // Zero means the transfer went through: the form and its cached values are
                    // cleared, a fresh balance is fetched, and the model gets status 1. Any other
                    // code sets status 0 but still opens the summary screen.
                    if (errorCode == 0) {
                        mobileNumber = null;
                        amount = 0;
                        remark = null;
                        mobileNumberField.getText().clear();
                        amountField.getText().clear();
                        remarkField.getText().clear();
                        // The balance is fetched again from the server rather than computed
                        // locally. BalanceFetcher saves and broadcasts it when the reply arrives.
                        new BalanceFetcher(getActivity()).fetchBalance();
                        model.setStatus(1);
                    } else {
                        model.setStatus(0);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("balance_transfer_detail", model);
                    // errorCode travels as its own extra because the model's writeToParcel does
                    // not write its errorCode field.
                    bundle.putInt("error_code", errorCode);
                    // The value 1 makes TransferResultHandler show BalanceSummaryFragment.
                    bundle.putInt("fragment_to_display", 1);
                    Message msg = new Message();
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);

                } catch (JSONException e) {
                    AppLog.logWarning(4, tag, e);
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                            getString(R.string.server_error));
                }
            } else {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                        getString(R.string.server_error));
            }
        }
    }

    /**
     * Handles the transfer history reply, which must be a JSON object whose errorCode is 0. Only
     * then is the list parsed, sorted newest first and sent on. "[]", null, a non-zero code or a
     * parse error shows the server error dialog and sends nothing.
     */
    private class TransferHistoryCallback implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean httpFailure, String result) {
            AppLog.logDebug(5, tag, "result:" + result);
            // A reply that arrives after the fragment was destroyed, e.g. on rotation, is dropped.
            if (!isAdded())
                return;
            if (httpFailure) {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            } else if (result != null && !result.equalsIgnoreCase("[]")) {
                try {
                    int errorCode = new JSONObject(result).getInt("errorCode");
                    AppLog.logDebug(5, tag, "errorCode:" + errorCode);

                    ArrayList<BalanceTransferModel> historyList = null;
                    if (errorCode == 0) {
                        try {
                            // The same result string is parsed a second time, now as the list of
                            // transfers.
                            historyList = JSONReader.parseBalanceTransfers(result);
                            historyList = BalanceTransferUtils.sortNewestFirst(historyList);
                        } catch (JSONException e) {
                            AppLog.logWarning(4, tag, e);
                            AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                    getString(R.string.server_error));
                            return;
                        }
                    } else {
                        AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                                getString(R.string.server_error));
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("balance_transfer_history", historyList);
                    // The value 2 makes TransferResultHandler show BalanceTransferHistoryFragment.
                    bundle.putInt("fragment_to_display", 2);

                    Message msg = new Message();
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);

                } catch (JSONException e) {
                    AppLog.logWarning(4, tag, e);
                    AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                            getString(R.string.server_error));
                }
            } else {
                AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error),
                        getString(R.string.server_error));
            }
        }
    }
}
