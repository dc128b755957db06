/*
 * Opens the detail view for a tapped history row; position 0 is skipped because
 * HistoryListFragment places a header row first, and anonymous numbers open nothing.
 */
package com.welnelin.app.dialer.history;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;

import com.welnelin.app.R;
import com.welnelin.app.database.calllog.HistoryTable;

/**
 * listener class for history list items.
 */

public class HistoryItemClickListener implements AdapterView.OnItemClickListener {

    private FragmentActivity activity;
    /**
     * Its current cursor is read on every click, so it follows any swapCursor made after
     * construction.
     */
    private SimpleCursorAdapter adapter;

    public HistoryItemClickListener(FragmentActivity activity, SimpleCursorAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (position != 0) {
            //build the item context uri that open up the detail view
            Cursor cursor = adapter.getCursor();
            // The list position is the merged cursor's row, with the header at row 0.
            cursor.moveToPosition(position);
            String date = cursor.getString(cursor.getColumnIndexOrThrow("call_date"));
            String number = cursor.getString(cursor.getColumnIndexOrThrow("contact_number"));
            if (!number.equalsIgnoreCase("anonymous")) {
                // For number 12345, the URI is CONTENT_URI followed by "/12345", which the detail
                // fragment splits back into the number.
                Uri HisUri = Uri.parse(HistoryTable.CONTENT_URI + "/" + number);
                HistoryDetailFragment historyDetailFragment = new HistoryDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("vnd.android.cursor.item/history", HisUri);
                // Type 1 makes the detail view list every call on the date, not only mode 2 calls.
                bundle.putInt("show_history_detail_type", 1);
                bundle.putString("date", date);
                historyDetailFragment.setArguments(bundle);

                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, historyDetailFragment);
                // The back stack entry lets back, or the detail view's delete, return to the list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

    }


}
