/*
 * Shows the outcome of one balance transfer and lets the user repeat it. onCreateView binds the
 * views, reads the transfer and its error code from the arguments, and renders them through
 * updateStatusView, so the views must be bound before that method runs. The repeat button opens
 * the shared confirmation dialog from BalanceTransferUtils with a RepeatCallback. When the server
 * answers with a parsable errorCode, that callback updates the transfer's status and this
 * fragment's errorCode field. If the fragment is still added, it then renders the same views
 * again.
 */
package com.welnelin.app.balancetransfer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.net.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the status of the transfer
 * It contains a repeat button to repeat the transaction
 *
 */
public class BalanceSummaryFragment extends Fragment implements View.OnClickListener
{
    private ImageView statusIcon;
    private TextView statusText;
    private TextView summaryText;
    private Button repeatButton;

    /**
     * Result code that drives updateStatusView; first read from the "error_code" argument, then
     * replaced by RepeatCallback after each parsed repeat response.
     */
    private int errorCode;
    /**
     * Transfer that is shown and repeated; the same object is passed to the confirmation dialog
     * and has its status set by RepeatCallback.
     */
    private BalanceTransferModel transfer;

    private String contactName = null;

    /**
     * Code 0 shows success and 25 an unknown recipient; any other code shows a failed transfer. On
     * success the summary names the contact when the number matches one, otherwise the raw number.
     * For example, an amount of 5.0 gives "US$5.0" followed by the message.
     */
    public void updateStatusView()
    {
        switch (errorCode)
        {
            case 0:
                statusIcon.setImageResource(R.drawable.icon_success);
                statusText.setText(getString(R.string.congratulation));
                statusText.setTextColor(Color.parseColor("#00a651"));
                // The looked-up name is kept in the field; when it is null the summary below falls
                // back to the raw number.
                contactName = ContactUtils.lookupDisplayName(getActivity(), transfer.getNumber());
                if(contactName != null)
                {
                    summaryText.setText("US$" + transfer.getAmount() + getString(R.string.msg_successful_transfer) + contactName);
                }
                else
                {
                summaryText.setText("US$" + transfer.getAmount() + getString(R.string.msg_successful_transfer) + transfer.getNumber());
        }
                repeatButton.setText(getString(R.string.transfer_again));
                break;

            case 1:
            default:
                statusIcon.setImageResource(R.drawable.icon_failed);
                statusText.setText(getString(R.string.credit_transfer_failed));
                statusText.setTextColor(Color.parseColor("#d80027"));
                summaryText.setText(getString(R.string.msg_credit_transfer_failed));
                repeatButton.setText(getString(R.string.try_again));
                break;

            // Listed after default, but a switch matches 25 exactly, so this branch runs only for
            // 25; it hides the repeat button, so no repeat can be started from this screen.
            case 25:
                statusIcon.setImageResource(R.drawable.icon_failed);
                statusText.setText(getString(R.string.credit_transfer_failed));
                statusText.setTextColor(Color.parseColor("#d80027"));
                summaryText.setText(getString(R.string.recipient_is_not_an_ajura_user));
                repeatButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Asks for confirmation before resending; only the dialog's yes button sends the request, and
     * its answer arrives in a new RepeatCallback.
     */
    public void repeatTransaction()
    {
        AppLog.logDebug(4, this.getClass().getName(), "repeatTransaction");

        // pop up an alert asking for confirmation
        BalanceTransferUtils.showTransferConfirm(getActivity(), transfer, new RepeatCallback());
    }

    // handle button presses
    public void onClick(View v)
    {
        // Only the repeat button is registered with this listener in onCreateView; any other id
        // does nothing.
        switch (v.getId())
        {
            case R.id.txnRepeat:
                // repeat the transaction
                repeatTransaction();
                break;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //  get a reference to the layout -- fragment_balance_summary.xml
        View v = inflater.inflate(R.layout.fragment_balance_summary, container, false);

        statusIcon = (ImageView)v.findViewById(R.id.txnStatusIcon);
        statusText = (TextView)v.findViewById(R.id.txnStatus);
        summaryText = (TextView)v.findViewById(R.id.txnSummary);
        repeatButton = (Button)v.findViewById(R.id.txnRepeat);

        repeatButton.setOnClickListener(this);

        // show the status icon, status, and summary for the transaction
        Bundle args = getArguments();
        // These keys match the Bundle that BalanceTransferHistoryFragment's PaymentCallback
        // builds; a missing "error_code" reads as 0, which renders as success.
        transfer = args.getParcelable("balance_transfer_detail");
        errorCode = args.getInt("error_code");

        updateStatusView();

        return v;
    }

    /**
     * Result handler for a repeated transfer; a connection failure, a null or "{}" body,
     * unparsable JSON or a missing errorCode each show an error dialog and leave the status view
     * as it was.
     */
    private class RepeatCallback implements HttpPostTask.PostResultListener
    {
        /**
         * Captured when the callback is created, while the fragment is attached, so the dialogs
         * below do not call getActivity() when the answer arrives.
         */
        Context context = getActivity();
        public void onRequestComplete(boolean ioException, String result)
        {
            AppLog.logDebug(5, this.getClass().getName(), "result:" + result);

            if(ioException)
            {
                AppUtils.showOkDialog(context,
                        context.getString(R.string.title_connectivity_issue),
                        context.getString(R.string.connection_error_message));
            }
            else
            {
                if(result == null || result.equalsIgnoreCase("{}"))
                {
                    AppUtils.showOkDialog(context,
                            context.getString(R.string.title_server_error),
                            context.getString(R.string.server_error));
                }
                else
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);
                        int errorCode = obj.getInt("errorCode");

                        AppLog.logDebug(5, this.getClass().getName(), "errorCode:" + errorCode);

                        // Zero means the transfer went through: the balance is fetched again and
                        // the transfer is marked status 1; any other code marks it 0.
                        if (errorCode == 0)
                        {
                            BalanceFetcher balanceFetcher = new BalanceFetcher(context);
                            balanceFetcher.fetchBalance();
                            transfer.setStatus(1);
                        }
                        else
                        {
                            transfer.setStatus(0);
                        }

                        // The local errorCode shadows the field, so the outer instance is named
                        // explicitly.
                        BalanceSummaryFragment.this.errorCode = errorCode;
                        // The views belong to this fragment's layout, so re-rendering is skipped
                        // once the fragment is no longer added.
                        if (isAdded())
                            updateStatusView();
                    }
                    catch (JSONException e)
                    {
                        AppLog.logWarning(4, this.getClass().getName(), e);
                        AppUtils.showOkDialog(context,
                                context.getString(R.string.title_server_error),
                                context.getString(R.string.server_error));
                    }
                }
            }
        }
    }

}
