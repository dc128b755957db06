/*
 * Binds call-history rows to list items for the history fragment and treats a row whose
 * contact_name is history_list_header as a tab bar of All, App and Roaming. getItemViewType,
 * newView and bindView each test that marker, so the header gets its own layout and recycling
 * pool, and isEnabled disables position 0. Tapping a tab writes fragment.historyFilter and
 * restarts the fragment's loader 0, so the list is queried again; updateTabColors then restyles
 * the tabs from that same value. Ordinary rows read number, name, date, charge, duration and call
 * mode from the cursor and load the contact photo through the shared ContactImageLoader.
 */
package com.welnelin.app.dialer.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.contacts.ContactImageLoader;
import com.welnelin.app.dialer.contacts.ContactUtils;

public class HistoryCursorAdapter extends SimpleCursorAdapter {

    /**
     * The owning fragment: tab styling reads its historyFilter, tab clicks write it, and its
     * loader manager is restarted on each click.
     */
    HistoryListFragment fragment;
    private Cursor cursor;
    private Context context;
    private final LayoutInflater inflater;
    private int layoutId;
    private int flags;
    private ContactImageLoader imageLoader;

    public HistoryCursorAdapter(HistoryListFragment act, int layout, Cursor c,
                                String[] from, int[] to, int flags, ContactImageLoader imageLoader) {
        super(act.getActivity(), layout, c, from, to, flags);

        this.layoutId = layout;
        this.context = act.getActivity();
        this.inflater = LayoutInflater.from(context);
        this.cursor = c;
        this.flags = flags;
        this.imageLoader = imageLoader;
        this.fragment = act;

    }

    /**
     * Filter 1 highlights the All tab (accent colour, bold) and dims the App tab, and filter 2
     * does the reverse. Any other value, including 3 from the Roaming tab, leaves the styles
     * unchanged. In the header holder, nameView and numberView are the All and App tabs.
     */
    public void updateTabColors(ViewHolder holder) {

        switch (fragment.historyFilter) {

            // all calls
            case 1:

                AppLog.logDebug(Log.INFO, "HistoryCursorAdapter", "HISTORY_TYPE_ALL");
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                holder.numberView.setTextColor(ContextCompat.getColor(context, R.color.primary_light));
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.numberView.setTypeface(null, Typeface.NORMAL);

                break;

            // app calls
            case 2:

                AppLog.logDebug(Log.INFO, "HistoryCursorAdapter", "HISTORY_TYPE_VELTRO");
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.primary_light));
                holder.numberView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.numberView.setTypeface(null, Typeface.BOLD);

                break;

            default:

                break;

        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        AppLog.logDebug(4, "HistoryCursorAdapter", "bind view");
        // super.bindView applies the from/to column mapping first, and the code below then
        // overwrites the views through the holder.
        super.bindView(view, context, cursor);
        try {

            ViewHolder holder = (ViewHolder) view.getTag();
            String name = null;
            // The header marker is found by column name, while ordinary rows go on to the
            // fixed-index reads below.
            String headerTitle = cursor.getString(cursor
                    .getColumnIndex("contact_name"));
            if (headerTitle != null
                    && headerTitle.equalsIgnoreCase("history_list_header")) {

                holder.nameView.setText(context.getString(R.string.all));
                holder.numberView.setText(context.getString(R.string.app));
                holder.dateView.setText(context.getString(R.string.roaming));


            } else {

                String number = cursor.getString(1);

                // The name comes from a contacts lookup of the stored number with "+" in front,
                // e.g. 441234 is looked up as +441234. If that fails it comes from cursor column
                // 2, and if that is null too the unknown label is used.
                name = ContactUtils.lookupDisplayName(this.context, "+" + number);
                if (name == null) {
                    name = cursor.getString(2);
                    if (name == null) {
                        name = context.getString(R.string.unknown);
                    }
                }

                String lookupKey = "0";

                // A stored number of "0" hides the number line instead of showing 0.
                if (number.equalsIgnoreCase(lookupKey)) {
                    holder.numberView.setVisibility(View.GONE);
                } else {
                    holder.numberView.setVisibility(View.VISIBLE);
                    holder.numberView.setText(number);
                }

                if (name != null) {
                    holder.nameView.setText(AppUtils.truncateText(name));
                }

                // The photo lookup uses the number as stored, without the "+" added for the name
                // lookup.
                String photoUri = ContactUtils.lookupPhotoThumbUri(this.context, number);

                String date = cursor.getString(4);

                // Column 4 holds the raw date string, which AppUtils turns into a day label.
                date = AppUtils.getDayLabel(context, date);
                holder.dateView.setText(date);

                String charge = cursor.getString(6);

                // A charge of exactly "0" is shown as "$ 0.00". Any other text is shown as stored
                // after "$ ", e.g. "0.25" becomes "$ 0.25", with no rounding.
                if (!charge.equalsIgnoreCase("0")) {
                    holder.chargeView.setText("$ " + charge);
                } else {
                    holder.chargeView.setText("$ 0.00");
                }
                int duration = cursor.getInt(7);

                // A zero duration shows the default duration string, and any other value is
                // formatted by AppUtils.formatDuration.
                if (duration != 0) {

                    String durationString = AppUtils.formatDuration(context, duration);
                    holder.durationView.setText(durationString);


                } else {

                    holder.durationView.setText(context.getString(R.string.default_call_duration));
                }

                imageLoader.loadImage(photoUri, holder.iconView);


            }

            // call_mode is found by name, and values 1, 2 and 3 choose the dialed, missed and
            // received icons. Any other value leaves the background as it is.
            int callMode = cursor.getInt(cursor.getColumnIndex("call_mode"));

            AppLog.logDebug(5, "HistoryCursorAdapter", "callMode : " + callMode);

            switch (callMode) {

                // received
                case 3:
                    holder.modeView.setBackgroundResource(R.drawable.ic_received);
                    break;

                // missed
                case 2:
                    holder.modeView.setBackgroundResource(R.drawable.ic_missed);
                    break;

                // dialed
                case 1:
                    holder.modeView.setBackgroundResource(R.drawable.ic_dialed);
                    break;

                default:

                    break;
            }
        } catch (Exception ex) {
            // A failure while binding, such as a missing column, is logged, and the row keeps
            // whatever its views already showed.
            AppLog.logWarning(Log.WARN, "HistoryCursorAdapter", ex);
        }


    }

    /**
     * Must agree with the header test in newView: type 0 is the header layout and type 1 the
     * history_row layout, so a recycled view is only bound to its own kind.
     */
    @Override
    public int getItemViewType(int position) {

        Cursor cursor = (Cursor) getItem(position);
        String headerTitle = cursor.getString(cursor
                .getColumnIndex("contact_name"));
        if (headerTitle != null
                && headerTitle.equalsIgnoreCase("history_list_header")) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the two values getItemViewType returns.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 cannot be clicked as a list item, and the tabs inside it handle their own
        // clicks. This relies on the header being the first row.
        if (position == 0) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        AppLog.logDebug(4, "HistoryCursorAdapter", "new view");
        final ViewHolder holder = new ViewHolder();
        Cursor headerCursor = cursor;
        String headerTitle = headerCursor.getString(headerCursor
                .getColumnIndex("contact_name"));

        View itemLayout;
        if (headerTitle != null
                && headerTitle.equalsIgnoreCase("history_list_header")) {
            // For the header, nameView, numberView and dateView hold the All, App and Roaming
            // tabs, and the other holder fields stay null.
            itemLayout = inflater.inflate(R.layout.history_list_header,
                    viewGroup, false);

            holder.nameView = (TextView) itemLayout.findViewById(R.id.history_all);
            holder.numberView = (TextView) itemLayout.findViewById(R.id.history_ajura);
            holder.dateView = (TextView) itemLayout.findViewById(R.id.history_roaming);

            // Styles the tabs for the current filter as soon as the header is created.
            updateTabColors(holder);

            // One listener serves all three tabs and keeps this holder, so it can restyle the tabs
            // after a click.
            TabClickListener listener = new TabClickListener(holder);
            holder.nameView.setOnClickListener(listener);
            holder.numberView.setOnClickListener(listener);
            holder.dateView.setOnClickListener(listener);
        } else {
            itemLayout = inflater.inflate(R.layout.history_row, viewGroup,
                    false);

            holder.nameView = (TextView) itemLayout.findViewById(R.id.contactName);
            holder.numberView = (TextView) itemLayout.findViewById(R.id.contactNumber);
            holder.iconView = (ImageView) itemLayout.findViewById(R.id.icon);
            holder.dateView = (TextView) itemLayout.findViewById(R.id.callDate);
            holder.typeView = (ImageView) itemLayout.findViewById(R.id.callType);

            holder.chargeView = (TextView) itemLayout.findViewById(R.id.callCharge);
            holder.durationView = (TextView) itemLayout.findViewById(R.id.callDuration);
            holder.modeView = (ImageView) itemLayout.findViewById(R.id.callMode);
        }

        itemLayout.setTag(holder);

        return itemLayout;

    }

    private class TabClickListener implements View.OnClickListener {

        ViewHolder holder;

        public TabClickListener(ViewHolder holderParam) {

            holder = holderParam;
        }

        @Override
        public void onClick(View view) {

            AppLog.logDebug(Log.INFO, "HistoryCursorAdapter", "onClick");


            // Tab ids map to filter values All 1, App 2 and Roaming 3. An unknown id leaves the
            // filter unchanged but still restarts the query.
            switch (view.getId()) {

                case R.id.history_all:
                    fragment.historyFilter = 1;
                    break;

                case R.id.history_ajura:
                    fragment.historyFilter = 2;
                    break;

                case R.id.history_roaming:
                    fragment.historyFilter = 3;
                    break;

                default:
                    break;

            }
            // Restarting loader 0 with the fragment as callbacks makes the fragment build a new
            // query from the updated historyFilter.
            fragment.getLoaderManager().restartLoader(0, null, fragment);

            updateTabColors(holder);
        }
    }

    /**
     * Shared by both layouts; which fields are filled depends on whether newView inflated the
     * header or a history row.
     */
    private class ViewHolder {

        TextView nameView;
        TextView numberView;
        TextView dateView;
        ImageView iconView;
        ImageView typeView;
        TextView chargeView;
        TextView durationView;
        ImageView modeView;
    }
}
