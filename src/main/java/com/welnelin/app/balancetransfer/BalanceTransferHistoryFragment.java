/*
 * Lists past balance transfers and lets the user repeat outgoing ones. The first list comes from
 * the "balance_transfer_history" argument; TransferHistoryAdapter calls onRepeat, which checks the
 * stored balance and opens the shared confirmation dialog with a PaymentCallback. That callback
 * hands the outcome to historyHandler as a Message carrying the transfer and its error code. It
 * also sets refetchPending, so the next onCreateView requests the history again, and
 * RefetchCallback then parses, sorts and swaps in a new adapter. The handler's queue is held in
 * onPause and released in onResume.
 */
package com.welnelin.app.balancetransfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class shows the balance transfer history
 */
public class BalanceTransferHistoryFragment extends Fragment implements TransferHistoryAdapter.RepeatListener
{
    private ListView historyList;

    /**
     * Null while the list is empty; set in onCreateView, or replaced by RefetchCallback.
     */
    TransferHistoryAdapter adapter;
    /**
     * Receives the outcome of each repeat; it is attached to the activity in onCreate and follows
     * the fragment's pause and resume.
     */
    TransferResultHandler historyHandler = new TransferResultHandler();

    private TextView emptyView;
    private String logTag = "BalanceTransferHistory";
    /**
     * Set by PaymentCallback after a parsed transfer response; the next onCreateView resets it and
     * then acts on it.
     */
    private boolean refetchPending = false;

    //************* lifecycle - begin ***************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        historyHandler.attachActivity(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assumes the host is an AppCompatActivity; the cast throws for any other activity.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setTitle(getString(R.string.balance_transfer_history));

        AppLog.logDebug(4, logTag, "onCreateView");

        // get a reference to the layout -- fragment_balance_transfer_history.xml
        View v = inflater.inflate(R.layout.fragment_balance_transfer_history, container, false);
        historyList = (ListView)v.findViewById(R.id.balanceHistoryList);
        emptyView = (TextView)v.findViewById(R.id.emptyMessage);

        Bundle args = getArguments();
        ArrayList<BalanceTransferModel> results = args.getParcelableArrayList("balance_transfer_history");

        // Null and empty both show the empty message and create no adapter; a later refetch can
        // still install one.
        if(results == null || results.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            adapter = new TransferHistoryAdapter(this, R.layout.row_balancetransferhistory, results);
            historyList.setAdapter(adapter);
        }

        // Cleared before the request so that only one later view creation triggers a refetch; the
        // argument list is shown until RefetchCallback replaces the adapter.
        if(refetchPending)
        {
            refetchPending = false;
            refetchHistory();
        }

        return v;
    }

    /**
     * Called by the adapter's repeat link. The amount is compared with the stored balance: 5.0
     * against a balance of 3.5 gives a positive result and shows the low-balance dialog, while 5.0
     * against exactly 5.0 gives 0 and goes ahead.
     */
    @Override
    public void onRepeat(BalanceTransferModel entry)
    {
        String number = entry.getNumber();
        float amount = entry.getAmount();
        String remark = entry.getRemark();

        if(Float.compare(amount, Float.valueOf(AppSharedPreferences.getBalance(getActivity()))) > 0)
        {
            AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal), null);
        }
        else
        {
            // The dialog gets a fresh model holding only number, amount and remark, while
            // PaymentCallback keeps the original list entry and sets its status.
            BalanceTransferModel history = new BalanceTransferModel(number, amount);
            history.setRemark(remark);

            // This reuses the confirmDialog -- for verifying the amount again -- before proceeding
            BalanceTransferUtils.showTransferConfirm(getActivity(), history, new PaymentCallback(entry));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with releaseQueue in onResume, so the handler's queue is held for as long as the
        // fragment is paused.
        historyHandler.holdQueue();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        historyHandler.releaseQueue();
    }

    //************* lifecycle - end ***************

    private void refetchHistory()
    {
        // Requests the history without a progress dialog, and the answer goes to RefetchCallback;
        // if building the params throws, the error is only logged and no request is made.
        AppLog.logDebug(5, logTag, "refetchHistory");

        try
        {
            // make the network request
            JSONObject params = new JSONObject();
            params.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            HttpPostTask.startPost(getActivity(), new RefetchCallback(), null, params, ApiEndpoints.fetchTransferHistoryUrl);
        }
        catch (JSONException e)
        {
            AppLog.logWarning(5, logTag, e);
        }
    }

    /**
     * Handles the transfer response for a repeat started from this list. A null or "{}" body,
     * unparsable JSON or a missing errorCode is a server error.
     */
    private class PaymentCallback implements HttpPostTask.PostResultListener
    {
        BalanceTransferModel transfer;
        // Captured here, while attached, so the balance is refreshed even after the user leaves.
        Context context = getActivity();

        public PaymentCallback(BalanceTransferModel transfer)
        {
            this.transfer = transfer;
        }

        public void onRequestComplete(boolean ioException, String result)
        {
            AppLog.logDebug(5, logTag, "result:" + result);

            if(ioException)
            {
                if(isAdded())
                    AppUtils.showOkDialog(getActivity(),
                        getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            }
            else
            {
                if(result == null || result.equalsIgnoreCase("{}"))
                {
                    if(isAdded())
                        AppUtils.showOkDialog(getActivity(),
                            getActivity().getString(R.string.title_server_error),
                            getActivity().getString(R.string.server_error));
                }
                else
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);
                        // A missing errorCode throws JSONException here, which is handled below as
                        // a server error.
                        int errorCode = obj.getInt("errorCode");
                        AppLog.logDebug(5, logTag, "errorCode:"+errorCode);

                        // Zero marks the list entry as succeeded (status 1) and refreshes the
                        // balance through the context captured at construction; any other code
                        // marks it 0.
                        if (errorCode == 0)
                        {
                            // refresh the balance
                            BalanceFetcher balanceFetcher = new BalanceFetcher(context);
                            balanceFetcher.fetchBalance();

                            transfer.setStatus(1);
                        }
                        else
                        {
                            transfer.setStatus(0);
                        }

                        // The first two keys match what BalanceSummaryFragment reads from its
                        // arguments; "fragment_to_display" is also read by whatever the handler
                        // starts.
                        Bundle data = new Bundle();
                        data.putParcelable("balance_transfer_detail", transfer);
                        data.putInt("error_code", errorCode);
                        data.putInt("fragment_to_display", 1);

                        Message msg = new Message();
                        msg.setData(data);
                        // Sent whether or not the fragment is added, unlike the dialogs in this
                        // callback, which check isAdded first.
                        historyHandler.sendMessage(msg);

                        // refetch the history the next time the view is created
                        refetchPending = true;

                    }
                    catch (JSONException e)
                    {
                        AppLog.logWarning(4, logTag, e);
                        if(isAdded())
                            AppUtils.showOkDialog(getActivity(),
                                getString(R.string.title_server_error),
                                getString(R.string.server_error));
                    }
                }
            }
        }
    }

    /**
     * Handles the refetch answer and returns at once when the fragment is detached, because it
     * uses views and getString. A null or "[]" body shows a server error, while a non-zero
     * errorCode or any parse failure is only logged and leaves the current list in place.
     */
    private class RefetchCallback implements HttpPostTask.PostResultListener
    {
        public void onRequestComplete(boolean ioException, String result)
        {
            AppLog.logDebug(5, logTag, "refetchHistory result:" + result);

            if(!isAdded())
                return;

            if(ioException)
            {
                AppUtils.showOkDialog(getActivity(),
                        getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            }
            else
            {
                if(result == null || result.equalsIgnoreCase("[]"))
                {
                    AppUtils.showOkDialog(getActivity(),
                            getString(R.string.title_server_error),
                            getString(R.string.server_error));
                }
                else
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);
                        int errorCode = obj.getInt("errorCode");
                        AppLog.logDebug(5, logTag, "errorCode:" + errorCode);

                        if (errorCode == 0)
                        {
                            try
                            {
                                // The same response string is parsed again into models, which are
                                // sorted in place by timestamp, newest first, before a new adapter
                                // replaces the old one.
                                ArrayList<BalanceTransferModel> results = JSONReader.parseBalanceTransfers(result);

                                // sort newest first
                                BalanceTransferUtils.sortNewestFirst(results);

                                adapter = new TransferHistoryAdapter(BalanceTransferHistoryFragment.this, R.layout.row_balancetransferhistory, results);
                                historyList.setAdapter(adapter);
                            }
                            catch (Exception e)
                            {
                                // catch all exception handler
                                AppLog.logWarning(4, logTag, e);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        AppLog.logWarning(4, logTag, e);
                    }
                }
            }
        }
    }

}
