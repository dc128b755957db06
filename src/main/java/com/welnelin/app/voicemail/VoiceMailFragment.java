/*
 * Shows the stored voicemails as a list, loaded from VoiceMailsTable through a CursorLoader and
 * bound by an inner SimpleCursorAdapter subclass. onCreateView finds the views and calls
 * setupList, which starts loader 0 and attaches an adapter with no cursor; when loading finishes,
 * showCursor swaps the cursor in and switches between the empty message and the play-all row. Each
 * row shows the caller's contact name, a dated or today/yesterday label with a 12-hour time, red
 * text for unheard entries, and a play button that calls an address built from the row's serial
 * number and the user's ID.
 */
package com.welnelin.app.voicemail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.VoiceMailsTable;
import com.welnelin.app.dialer.call.CallActivity;
import com.welnelin.app.dialer.contacts.ContactUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VoiceMailFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private ListView voiceMailList;
    private TextView emptyText;
    private RelativeLayout playAllLayout;
    private ImageView playAllButton;
    private String myNumber = null;
    private SimpleCursorAdapter cursorAdapter;

    /**
     * The adapter starts with a null cursor, and rows appear only after onLoadFinished hands the
     * loaded cursor to showCursor. fromColumns and toViews pair by position, callerNumber to the
     * name view and date to the time view.
     */
    private void setupList() {

        String[] fromColumns = {"callerNumber", "date"};
        getLoaderManager().initLoader(0, null, this);

        int[] toViews = {R.id.contactNameAndNumber, R.id.contactTime};
        cursorAdapter = new VoiceMailCursorAdapter(getActivity(), R.layout.voice_mail_item_row, null, fromColumns, toViews, 0);
        voiceMailList.setAdapter(cursorAdapter);
    }

    public String getTodayDate() {
        String calDate;
        java.text.SimpleDateFormat dateFormat;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
        calDate = dateFormat.format(cal.getTime());
        return calDate;
    }

    public static String getYesterdayDate() {
        String calDate;
        java.text.SimpleDateFormat dateFormat;
        java.util.Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries, so on the first day of a month this
        // yields the last day of the previous month.
        cal.add(Calendar.DATE, -1);
        dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
        calDate = dateFormat.format(cal.getTime());
        return calDate;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disabling the drawer needs the host to be MainActivity; if the cast or the call throws,
        // the exception is only logged as a warning and creation carries on.
        try {
            MainActivity activity = ((MainActivity) getActivity());
            activity.setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, "VoiceMail", e);
        }
    }

    /**
     * Loads every row with the five VoiceMailColumns, sorted by the date column in descending
     * order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loader, Bundle args) {
        // selection - Get everything
        // selectionArgs = Get everything
        return new CursorLoader(getActivity(), VoiceMailsTable.CONTENT_URI, VoiceMailColumns.projection,
                VoiceMailColumns.selection, null, "date desc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_voicemail, container, false);

        voiceMailList = (ListView) rootView.findViewById(R.id.voiceMailListView);
        emptyText = (TextView) rootView.findViewById(R.id.noVoiceMail);

        playAllLayout = (RelativeLayout) rootView.findViewById(R.id.platAllLayout);
        playAllButton = (ImageView) rootView.findViewById(R.id.playAllVoiceMail);
        // The user ID read here is kept in myNumber and appended after "P" in every play address,
        // both for play-all and for single rows.
        myNumber = AppSharedPreferences.getUserId(getActivity());
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play-all uses serial number 0, so a user ID of 100 gives "VM0P100".
                CallActivity.startCall(getActivity(), "VM0P" + myNumber, 1);
            }
        });


        setupList();
        return rootView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor c = (Cursor) data;
        showCursor((Loader<Cursor>) loader, c);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        cursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the visible rows rebind on return, so contact names and today/yesterday labels are
        // worked out again against the current contacts and date.
        cursorAdapter.notifyDataSetChanged();
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        cursorAdapter.swapCursor(cursor);
        // An empty result shows the empty text and hides the play-all row; any other result
        // hides the empty text and shows the play-all row.
        if (cursor.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            playAllLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            playAllLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds per-row colors, contact-name lookup, day labels and a play listener on top of
     * SimpleCursorAdapter's column-to-view mapping.
     */
    private class VoiceMailCursorAdapter extends SimpleCursorAdapter {

        private final LayoutInflater inflater;
        private Context context;
        private int layout;
        private Cursor cursor;
        private int flags;

        public VoiceMailCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.cursor = c;
            this.flags = flags;
        }

        @Override
        public void bindView(View convertview, Context context, Cursor cursor) {
            // super.bindView first writes the raw callerNumber and date into the mapped views; the
            // code below replaces both texts and sets their colors, so it must run after this
            // call.
            super.bindView(convertview, context, cursor);
            ViewHolder holder = (ViewHolder) convertview.getTag();

            // status "0" marks an unheard voicemail
            if (cursor.getString(4).equalsIgnoreCase("0")) {
                holder.contactName.setTextColor(Color.RED);
                holder.contactTime.setTextColor(Color.RED);
            } else {
                holder.contactName.setTextColor(Color.BLACK);
                holder.contactTime.setTextColor(Color.BLACK);
            }

            int columnIndex = cursor.getColumnIndex("callerNumber");
            String number = cursor.getString(columnIndex);
            String name = ContactUtils.lookupDisplayName(getActivity(), number);
            if (name == null || name.length() == 0) {
                holder.contactName.setText(getString(R.string.unknown));
            } else {
                holder.contactName.setText(name);
            }


            columnIndex = cursor.getColumnIndex("date");
            String date = cursor.getString(columnIndex);
            // The date is split at the space into a day part and a time part; only the day part
            // goes to getDayLabel, and the time part is shown converted from 24-hour to 12-hour
            // form. A label equal to today's or yesterday's yyyy-MM-dd string is replaced by the
            // localized word.
            String[] parts = date.split(" ");
            String dayLabel = AppUtils.getDayLabel(context, parts[0]);
            if (dayLabel.equals(getTodayDate())) {
                holder.contactTime.setText(getString(R.string.today) + " " + AppUtils.convertTime24To12(parts[1]));
            } else if (dayLabel.equals(getYesterdayDate())) {
                holder.contactTime.setText(getString(R.string.yesterday) + " " + AppUtils.convertTime24To12(parts[1]));
            } else {
                holder.contactTime.setText(dayLabel + " " + AppUtils.convertTime24To12(parts[1]));
            }

            columnIndex = cursor.getColumnIndex("serialNumber");
            final String serialNumber = cursor.getString(columnIndex);
            // The listener is set again on every bind because row views are recycled; the final
            // serialNumber captures this row's value, so serial 12 with user ID 100 gives
            // "VM12P100".
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CallActivity.startCall(getActivity(), "VM" + serialNumber + "P" + myNumber, 1);
                }
            });
        } // end of method

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // A ViewHolder is created only when a row view is inflated and is stored as its tag,
            // so bindView reaches the three child views of recycled rows without searching again.
            View v = inflater.inflate(R.layout.voice_mail_item_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contactName = (TextView) v.findViewById(R.id.contactNameAndNumber);
            viewHolder.contactTime = (TextView) v.findViewById(R.id.contactTime);
            viewHolder.playButton = (ImageView) v.findViewById(R.id.playVoiceMail);

            v.setTag(viewHolder);
            return v;
        }

        private class ViewHolder {
            TextView contactName;
            TextView contactTime;
            ImageView playButton;
        }
    }

    public interface VoiceMailColumns {

        String[] projection = {"_id", "serialNumber", "callerNumber", "date", "status"};
        String selection = null;
    }
}
