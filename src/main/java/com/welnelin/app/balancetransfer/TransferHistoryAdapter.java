/*
 * Binds each transfer model to a history row and forwards repeat clicks. Rows are recycled through
 * a ViewHolder kept in the view's tag. Each bind sets the amount, the counterparty label, the date
 * and time and the status visibility from the entry at that position. The repeat link calls the
 * RepeatListener that the constructor takes from the parent fragment by cast, so that fragment
 * must implement the interface.
 */
package com.welnelin.app.balancetransfer;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.support.SupportUtils;

import java.util.ArrayList;

public class TransferHistoryAdapter extends ArrayAdapter<BalanceTransferModel>
{
    public String logTag = "TransferHistoryAdapter";
    /**
     * The same list that is handed to ArrayAdapter, read directly by position in getView.
     */
    private ArrayList<BalanceTransferModel> items;
    Activity activity;

    TransferHistoryAdapter.RepeatListener listener = null;

    public interface RepeatListener
    {
        public void onRepeat(BalanceTransferModel transfer);
    }

    public TransferHistoryAdapter(Fragment parent, int resourceId, ArrayList<BalanceTransferModel> items)
    {
        // The fragment supplies both the context and, through the cast below, the repeat listener;
        // a parent that does not implement RepeatListener throws ClassCastException.
        super(parent.getActivity(), resourceId, items);
        this.items = items;
        this.activity = parent.getActivity();
        this.listener = (TransferHistoryAdapter.RepeatListener)parent;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView numberText;
        TextView amountText;
        TextView statusText;
        TextView dateTimeText;
        TextView repeatText;
        ImageView typeIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        View view = convertView;
        // A null convertView means there is no row to reuse: a new one is inflated and its holder
        // stored in the tag; otherwise the stored holder is reused.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_balancetransferhistory, null);
            holder = new ViewHolder();
            holder.numberText = (TextView)view.findViewById(R.id.numberTextView);
            holder.amountText = (TextView)view.findViewById(R.id.amountTextView);
            holder.statusText = (TextView)view.findViewById(R.id.statusTextView);
            holder.dateTimeText = (TextView)view.findViewById(R.id.dateTimeTextView);
            holder.repeatText = (TextView)view.findViewById(R.id.repeatTextView);
            holder.typeIcon = (ImageView)view.findViewById(R.id.typeImageView);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        final BalanceTransferModel entry = items.get(position);

        Float amount = entry.getAmount();
        holder.amountText.setText("$" + amount);

        String name = null;
        String number = entry.getNumber();

        if(number != null)
            name = ContactUtils.lookupDisplayName(activity, number);

        // 1 marks an outgoing transfer with a repeat link and 2 an incoming one without it. The
        // label uses the contact name when one is found, otherwise "+" and the number, so number
        // 123 gives the transfer_to text followed by "+123". Other codes change none of these
        // three views.
        int errorCode = entry.getErrorCode();
        if(errorCode == 1)
        {
            holder.repeatText.setVisibility(View.VISIBLE);
            holder.typeIcon.setImageResource(R.drawable.ic_balance_paid);
            if(name != null)
                holder.numberText.setText(activity.getString(R.string.transfer_to) + name);
            else
                holder.numberText.setText(activity.getString(R.string.transfer_to) + "+" + number);
        }
        else if(errorCode == 2)
        {
            holder.repeatText.setVisibility(View.GONE);
            holder.typeIcon.setImageResource(R.drawable.ic_balance_received);
            if(name != null)
                holder.numberText.setText(activity.getString(R.string.transfer_from) + name);
            else
                holder.numberText.setText(activity.getString(R.string.transfer_from) + "+" + number);
        }

        long timestamp = entry.getTimestamp();
        // Date from formatDate and time from SupportUtils.formatTime, joined by one space.
        String dateTimeStr = BalanceTransferUtils.formatDate(timestamp) + " " + SupportUtils.formatTime(timestamp);
        holder.dateTimeText.setText(dateTimeStr);

        int status = entry.getStatus();
        AppLog.logDebug(4, logTag, "status:"+status);

        // Status 1, which the repeat callbacks set on success, hides the status text; any other
        // value shows it.
        if (status == 1)
        {
            holder.statusText.setVisibility(View.GONE);
        }
        else
        {
            holder.statusText.setVisibility(View.VISIBLE);
        }

        ViewHolder vh = (ViewHolder)view.getTag();
        // A new listener is set on every bind, so the click repeats this position's entry and not
        // the one from the row's earlier use.
        vh.repeatText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            // The BalanceTransferHistoryFragment handles the actual repeat
            if(listener != null)
                listener.onRepeat(entry);
            else
                AppLog.logError(4, logTag, "onRepeatClickListener is null");
        }

        });

        return view;
    }
}
