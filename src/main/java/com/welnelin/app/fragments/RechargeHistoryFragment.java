/*
 * Shows the recharge history as a list backed by a CursorLoader on RechargeHistoryTable's content
 * URI, sorted by descending _id. onCreateView inflates the layout and sets up both the adapter and
 * the loader. onLoadFinished swaps the loaded cursor into the adapter and toggles the empty view.
 * The inner adapter reads columns by position from the projection in RechargeHistoryColumns, so
 * that order and those indices must change together. Tapping a row opens a bottom dialog that
 * offers to resubmit an unsuccessful recharge through RechargeResultHandler or to delete the row
 * through RechargeHistoryUtils.
 */
package com.welnelin.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.RechargeHistoryTable;

import java.util.Locale;

public class RechargeHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks ,AdapterView.OnItemClickListener
{
    private ListView listView ;
    private TextView emptyView ;
    private SimpleCursorAdapter adapter;




    /**
     * Lets SimpleCursorAdapter fill the mapped columns first, then overrides the date, number,
     * status and cost display for each row.
     */
    private class HistoryAdapter extends SimpleCursorAdapter {

        private int layoutRes;
        private Cursor cursor;
        private Context context;
        private final LayoutInflater inflater;
        private int flags;


        public  HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
            this.layoutRes = layout;
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.cursor = c;
            this.flags = flags;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // A ViewHolder is attached as the row's tag so bindView can reach every TextView
            // without calling findViewById again when the row is recycled.
            final View view = inflater.inflate(R.layout.row_recharge_history, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.numberView = (TextView) view.findViewById(R.id.rcNumber);
            holder.operatorView = (TextView) view.findViewById(R.id.rcOperator);
            holder.amountView = (TextView) view.findViewById(R.id.rcAmount);
            holder.dateView = (TextView) view.findViewById(R.id.rcDate);
            holder.monthView = (TextView) view.findViewById(R.id.rcMonth);
            holder.statusView = (TextView) view.findViewById(R.id.rcStatus);
            holder.orderIdView = (TextView) view.findViewById(R.id.rcOrderId);
            holder.costView = (TextView) view.findViewById(R.id.rcCost);
            holder.textCostView = (TextView) view.findViewById(R.id.textCost);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The base class sets text from the from/to column mapping; every step below runs
            // afterwards and overwrites or adjusts those views.
            super.bindView(view, context, cursor);

            ViewHolder holder = (ViewHolder) view.getTag();

            // Index 7 is "date" in RechargeHistoryColumns.projection.
            String dateg = cursor.getString(7);

            // Day is taken from the first two characters, the month from characters 3 to 6
            if(dateg != null)
            {
                holder.dateView.setText(dateg.substring(0, 2));
                // substring(3, 6) takes characters at indices 3 to 5, skipping the separator at
                // index 2; for a value starting "12-abc" the day shows "12" and the month "ABC".
                // The value must be at least six characters long, and the English locale keeps the
                // upper-casing independent of the device language.
                holder.monthView.setText(dateg.substring(3, 6).toUpperCase(Locale.ENGLISH));
            }

            // Index 2 is countryCode and index 1 is mobileNumber; "44" and "7000" display as
            // "+447000". If either value is null, the number view keeps the text set by the base
            // class from "mobileNumber".
            String countrycode = cursor.getString(2);
            String number = cursor.getString(1);

            if(countrycode != null && number !=null)
            {
                holder.numberView.setText("+"+countrycode+number);
            }

            // Index 8 is status. Both branches set the layout rule and the cost visibility
            // explicitly, because recycled rows keep the layout params and visibility left over
            // from the previous row; a nonzero value passed to addRule turns the rule on, and 0
            // turns it off.
            String status = cursor.getString(8);

            if (!status.equalsIgnoreCase("SUCCESSFUL")) {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.statusView.getLayoutParams();
                layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.rcOrderId);
                holder.statusView.setLayoutParams(layoutParams1);
                holder.textCostView.setVisibility(View.GONE);
                holder.costView.setVisibility(View.GONE);

            } else {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) holder.statusView.getLayoutParams();
                layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                holder.statusView.setLayoutParams(layoutParams1);
                holder.textCostView.setVisibility(View.VISIBLE);
                holder.costView.setVisibility(View.VISIBLE);
            }

            // Index 9 is cost; a null or empty cost hides only the value, even on a successful
            // row, while the textCost label stays visible.
            String costAmt = cursor.getString(9);

            if(costAmt == null || costAmt.equals(""))
            {
                holder.costView.setVisibility(View.GONE);

            }



            // Matching is case-sensitive, unlike the check above; any other value, including a
            // lower-case "successful", keeps the raw text the base class put in the status view.
            switch (status){

                case "SUCCESSFUL":
                    holder.statusView.setText(getString(R.string.res_successful));
                    break;
                case "FAILED":
                    holder.statusView.setText(getString(R.string.res_failed));
                    break;
                case "PENDING":
                    holder.statusView.setText(getString(R.string.res_pending));
                    break;
                case "INSUFFICIENT BALANCE":
                    holder.statusView.setText(getString(R.string.res_insufficient_balance));
                    break;
            }


        }

        private class ViewHolder {
            TextView numberView;
            TextView operatorView;
            TextView amountView;
            TextView dateView;
            TextView monthView;
            TextView statusView;
            TextView orderIdView;
            TextView costView;
            TextView textCostView;
        }

    }

    private void setupAdapter(){

        // Each column is bound to the view id at the same position in the array passed below, so
        // both arrays must keep the same order and length.
        final String[] mColumns = new String[] {
                "mobileNumber",
                "operator",
                "amount",
                "date",
                "orderID",
                "status",
                "cost"
        };

        getLoaderManager().initLoader(0, null, this);

        // The adapter starts with a null cursor and receives data when the loader finishes; flags
        // 0 registers no content observer, so updates reach the list only through the loader.
        adapter = new HistoryAdapter(
                getActivity(),
                R.layout.row_recharge_history,
                null,
                mColumns,
                new int[] {
                        R.id.rcNumber,
                        R.id.rcOperator,
                        R.id.rcAmount,
                        R.id.rcDate,
                        R.id.rcOrderId,
                        R.id.rcStatus,
                        R.id.rcCost
                } , 0);

        listView.setAdapter(adapter);
    }

    /**
     * swapCursor does not close the previous cursor, which the loader owns. The empty view is only
     * ever shown or hidden here.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
        // A cursor with no rows shows the "no recharge history" text in place of the list.
        if(data.getCount() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // listView is assigned in onCreateView, which runs before onActivityCreated.
        if(listView != null)
        {
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The cast fails when the host is not MainActivity; that exception is only logged, and
            // the fragment carries on with the drawer left unchanged.
            MainActivity activity = (MainActivity) getActivity();
            activity.setDrawerEnabled(false);
        }catch (Exception e)
        {
            AppLog.logWarning(5,"MTURechargeHistory",e);
        }

        // Runs on every onCreate, including when the fragment is recreated.
        RechargeHistoryTask.start(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A null selection with no arguments loads every row, with the highest _id first.
        final CursorLoader loader = new CursorLoader(getActivity(),
                RechargeHistoryTable.CONTENT_URI,
                RechargeHistoryColumns.projection,
                RechargeHistoryColumns.selection, null, "_id desc");
        return loader;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.mturechargehistory, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        emptyView= (TextView)view.findViewById(R.id.noRechargeHistory);

        setupAdapter();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter maps rows one to one onto the cursor, so the clicked list position is also
        // the cursor position.
        final Cursor cursor = adapter.getCursor();

        // The click listeners below use values read from this row when the dialog opens.
        cursor.moveToPosition(position);

        final Dialog dialog = new Dialog(getActivity(),R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_ioslikelistdialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView listItem1 = (TextView) dialog.findViewById(R.id.listItem1);
        TextView listItem2 = (TextView) dialog.findViewById(R.id.listItem2);
        Button buttonRemove = (Button)dialog.findViewById(R.id.buttonNo);

        cursor.moveToPosition(position);
        // These columns are looked up by name, so unlike bindView they do not depend on the
        // projection order.
        final String status = cursor.getString(cursor.getColumnIndex("status"));
        final String rowCountryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
        final String rowOperatorId = cursor.getString(cursor.getColumnIndex("operatorID"));
        final String rowAmount = cursor.getString(cursor.getColumnIndex("amount"));
        final String rowOrderId = cursor.getString(cursor.getColumnIndex("orderID"));
        final String rowMobNum = cursor.getString(cursor.getColumnIndex("mobileNumber"));

        listItem1.setText(getActivity().getString(R.string.refresh));
        listItem2.setText(getActivity().getString(R.string.remove));

        // A successful recharge offers only Remove and the cancel button; Refresh is hidden.
        if(status.equalsIgnoreCase("SUCCESSFUL"))
        {
            listItem1.setVisibility(View.GONE);
        }

        // Back and outside taps do not close the dialog; only the three buttons dismiss it.
        dialog.setCancelable(false);

        listItem1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The user id comes from shared preferences at click time, while the order details
                // are the values captured from the row when the dialog opened.
                String loginId = AppSharedPreferences.getUserId(getActivity());

                String countryCode = rowCountryCode;
                String operatorId = rowOperatorId;
                String amount = rowAmount;
                final String orderId = rowOrderId;
                final String mobNum=rowMobNum;

                final RechargeResultHandler handler = new RechargeResultHandler(getActivity());
                handler.submitRecharge(loginId,countryCode,operatorId,amount,orderId,mobNum,2);
                dialog.dismiss();
            }

        });

        listItem2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String orderId = rowOrderId;
                // Deletes every row with this orderID; the list is not reloaded here, so any
                // change reaches it only through the loader.
                RechargeHistoryUtils.deleteByOrderId(getActivity(),orderId);
                dialog.dismiss();
            }
        });

        buttonRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });



        dialog.show();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are declared with the raw LoaderCallbacks type, so the data arrives as
        // Object and must be cast.
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's reference before the loader closes the old cursor.
        adapter.swapCursor(null);
    }

    public interface RechargeHistoryColumns
    {

        /**
         * Index order used by bindView: 0 _id, 1 mobileNumber, 2 countryCode, 3 operator, 4
         * operatorID, 5 orderID, 6 amount, 7 date, 8 status, 9 cost. CursorAdapter requires the
         * _id column.
         */
        String[] projection = {
                "_id",
                "mobileNumber",
                "countryCode",
                "operator",
                "operatorID",
                "orderID",
                "amount",
                "date",
                "status",
                "cost" };

        String selection = null;
    }

    @Override
    public void onResume() {
        super.onResume();

            // Redraws the rows from the current cursor without querying again.
            adapter.notifyDataSetChanged();

    }


}
