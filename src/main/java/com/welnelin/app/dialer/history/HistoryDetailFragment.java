/*
 * Shows one phone number's calls for a single day: a header with the contact's name, photo and
 * number, and a list of that day's calls. onCreateView reads the item URI, detail type and date
 * from the arguments, fills the header and attaches an adapter with no cursor. onResume then
 * starts or restarts loader 0, and onLoadFinished swaps its cursor into the adapter. Tapping the
 * number row opens the calling-options dialog, tapping the name or photo shows or creates the
 * contact, and the delete menu item removes calls for the number before popping back.
 */
package com.welnelin.app.dialer.history;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.call.CallingOptionsDialog;
import com.welnelin.app.dialer.contacts.ContactUtils;

/**
 * This Fragment display detailed history item information.
 */
public class HistoryDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private TextView nameView;
    private TextView numberView;
    TextView dayView;
    private ImageView thumbView;
    ListView listView;
    /**
     * Item URI from the arguments; its last path segment is the phone number, and the same URI is
     * the loader's query target and the delete target.
     */
    Uri historyUri;
    private SimpleCursorAdapter adapter;
    private RelativeLayout relativeLayout;
    /**
     * Phone number taken from historyUri; the value "0" is shown as an unknown caller.
     */
    String number = null;
    /**
     * Contact id looked up for number; only the view-contact listener reads it.
     */
    String contactId = null;
    /**
     * Written by bindView with the call_date of each row it binds, so when the delete dialog reads
     * it, it holds the date of the last row bound.
     */
    String callDate = null;
    /**
     * 1 loads every call on the date; any other value limits the query to call_mode 2 on that
     * date.
     */
    private int detailType = 1;
    /**
     * call_date value from the arguments; it is the loader's selection argument and the source of
     * the day label.
     */
    private String date = null;
    /**
     * Kept so onRequestPermissionsResult can hand permission results to the dialog that asked for
     * them.
     */
    CallingOptionsDialog callDialog = null;

    /**
     * set data into list view
     */
    private void setupAdapter() {
        // The base SimpleCursorAdapter copies these columns, by position, into the view ids in
        // views; bindView then overwrites the mode, duration and charge views.
        String[] projection = {"call_time", "call_duration", "call_mode", "call_charge"};
        int[] views = {R.id.callTime, R.id.callDuration, R.id.callMode, R.id.callCharge};

        // Starts with no cursor; rows appear once onLoadFinished swaps in the loader's cursor.
        adapter = new HistoryDetailAdapter(getActivity(), R.layout.history_detail_row, null, projection, views, 0);


        listView.setAdapter(adapter);
    }

    /**
     * set as a Adapter of list for displaying data
     */
    private class HistoryDetailAdapter extends SimpleCursorAdapter {

        private int layout;
        private Context context;
        private final LayoutInflater inflater;

        private Cursor cursor;
        private int flags;

        public HistoryDetailAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.cursor = c;
            this.flags = flags;
        }


        /**
         * view of the  list
         */
        private class DetailViewHolder {
            TextView numberText;
            TextView durationText;
            TextView chargeText;
            TextView modeText;
            /**
             * The mode text colours as inflated, saved so bindView can undo the red it sets for
             * mode 2 when a view is reused.
             */
            ColorStateList modeTextColors;
            ImageView modeIcon;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The base binding fills the mapped columns first; the lines below replace mode,
            // duration and charge with formatted values.
            super.bindView(view, context, cursor);

            DetailViewHolder vh = (DetailViewHolder) view.getTag();

            //call mode
            String modeStr = null;
            int modeId = 0;
            // Modes 1 to 4 each pick a label and an icon. Mode 0 and unknown values leave modeId
            // at 0, and setBackgroundResource(0) removes the icon; mode 0 sets empty text, while
            // an unknown mode passes null.
            int callMode = cursor.getInt(cursor.getColumnIndexOrThrow("call_mode"));
            // Reset before the switch because list rows are recycled: a view last bound to mode 2
            // would otherwise keep its red text.
            vh.modeText.setTextColor(vh.modeTextColors);
            switch (callMode) {
                case 0:
                    modeStr = "";
                    break;
                case 1:
                    modeStr = getString(R.string.callmode_outgoing);
                    modeId = R.drawable.ic_dialed;
                    break;
                case 2:
                    modeStr = getString(R.string.callmode_missed);
                    modeId = R.drawable.ic_missed;
                    vh.modeText.setTextColor(Color.RED);
                    break;
                case 3:
                    modeStr = getString(R.string.callmode_incoming);
                    modeId = R.drawable.ic_received;
                    break;
                case 4:
                    modeStr = getString(R.string.family_sharing);
                    modeId = R.drawable.ic_mode_family_sharing;
                    break;
                default:
                    break;
            }
            vh.modeText.setText(modeStr);
            vh.modeIcon.setBackgroundResource(modeId);

            //duration formatting
            int callDuration = cursor.getInt(cursor.getColumnIndexOrThrow("call_duration"));
            AppLog.logDebug(5, "HistoryDetailFragment", "callDuration:" + callDuration);
            // An empty formatted duration hides the view; otherwise the formatted text is shown
            // after a "  |  " separator.
            if (AppUtils.formatDuration(context, callDuration).toString().isEmpty()) {
                vh.durationText.setVisibility(View.GONE);
            } else {
                vh.durationText.setVisibility(View.VISIBLE);
                vh.durationText.setText("  |  " + AppUtils.formatDuration(context, callDuration));
            }


            float callCharge = cursor.getFloat(cursor.getColumnIndexOrThrow("call_charge"));
            AppLog.logInfo(5, "HistoryDetailFragment", "callCharge:" + callCharge);
            // The float is appended straight after the dollar sign, so 0.5 shows as "$0.5" and 2
            // as "$2.0", with no rounding to cents.
            vh.chargeText.setText("$" + callCharge);

            // This is a fragment field, not part of the row: each bind overwrites it, and the
            // delete action uses whichever value was bound last.
            callDate = cursor.getString(cursor.getColumnIndexOrThrow("call_date"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to parent, since the ListView attaches it. The holder
            // cached in the tag lets bindView skip findViewById.
            View v = inflater.inflate(R.layout.history_detail_row, parent, false);

            //set to view tag
            DetailViewHolder vh = new DetailViewHolder();
            vh.numberText = (TextView) v.findViewById(R.id.contactNumber);
            vh.durationText = (TextView) v.findViewById(R.id.callDuration);
            vh.chargeText = (TextView) v.findViewById(R.id.callCharge);
            vh.modeText = (TextView) v.findViewById(R.id.callMode);
            vh.modeTextColors = vh.modeText.getTextColors();
            vh.modeIcon = (ImageView) v.findViewById(R.id.callModeIcon);
            v.setTag(vh);

            return v;
        }
    }

    /**
     * Load Contact information from table to ui
     */
    private void loadContactInfo() {
        // For a URI ending in "/12345", the number is "12345".
        number = historyUri.getLastPathSegment(); //parse
        contactId = ContactUtils.lookupContactId(getActivity(), number);

        //photo
        try {
            // Any failure in the photo lookup or decode is logged, and the thumbnail keeps its
            // image from the layout.
            Uri photoUri = ContactUtils.lookupDisplayPhotoUri(getActivity(), number);
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
            thumbView.setImageBitmap(bitmap);
        } catch (Exception e) {
            AppLog.logWarning(4, "HistoryDetailFragment", e);
        }

        //name
        String cName = ContactUtils.lookupDisplayName(getActivity(), number);
        // For a known contact, the name and photo open that contact; otherwise the number stands
        // in as the name, and the same taps open the create-contact screen.
        if (cName != null) {
            this.nameView.setText(cName);
            this.nameView.setOnClickListener(viewContactListener);
            this.thumbView.setOnClickListener(viewContactListener);
        } else {
            this.nameView.setText(number);
            this.nameView.setOnClickListener(createContactListener);
            this.thumbView.setOnClickListener(createContactListener);
        }

        //number
        if (!number.equalsIgnoreCase("0")) {
            numberView.setText(number);
        } else {
            relativeLayout.setVisibility(View.GONE);
            this.nameView.setText(getString(R.string.unknown));
        }
    }

    public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader that produced it manages it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the delete menu.
        setHasOptionsMenu(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Turns off the navigation drawer for this screen; if the host is not MainActivity,
            // the failed cast is only logged.
            MainActivity act = (MainActivity) getActivity();
            act.setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, "HistoryDetailFragment", e);
        }
    }

    private View.OnClickListener dialClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Highlights the number row while the dialog is open; the cancel listener below sets
            // it back to white.
            relativeLayout.setBackgroundResource(R.color.color_number_selected);
            boolean isAjura = AppUtils.isAjuraContact(getActivity(), number);
            callDialog = new CallingOptionsDialog(HistoryDetailFragment.this, "HistoryDetailFragment", number, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    relativeLayout.setBackgroundResource(R.color.white_color);
                }
            }, isAjura);
            callDialog.show();
        }
    };

    private View.OnClickListener createContactListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));
            // EXTRA_FORCE_CREATE skips the confirmation prompt otherwise shown before creating a
            // contact when no match exists.
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
            startActivity(intent);
        }
    };

    private View.OnClickListener viewContactListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW);
            // Builds the standard contact item URI from contactId. This listener is only attached
            // when a display name was found for the number.
            intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
            startActivity(intent);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AppLog.logDebug(4, "HistoryDetailFragment", "onCreateLoader");
        String[] projection = {"_id", "contact_number", "contact_name", "call_time", "call_duration", "call_mode", "call_charge", "call_date"};
        String selection;
        String[] selectionArgs;
        // detailType 1 selects every call on date; any other value selects only call_mode 2 on
        // that date. Rows come back newest first by _id.
        if (detailType == 1) {
            selection = "call_date=?";
            selectionArgs = new String[]{date};
        } else {
            selection = "call_mode=? and call_date=?";
            selectionArgs = new String[]{"2", date};
        }
        return new CursorLoader(getActivity(), historyUri, projection, selection, selectionArgs,
                "_id desc");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history_clear, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, because the header views must exist
        // before loadContactInfo fills them.
        View v = inflater.inflate(R.layout.activity_history_detail, container, false);

        relativeLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout);
        nameView = (TextView) v.findViewById(R.id.contactName);
        numberView = (TextView) v.findViewById(R.id.contactNumber);
        thumbView = (ImageView) v.findViewById(R.id.userThumb);
        listView = (ListView) v.findViewById(R.id.listView);
        dayView = (TextView) v.findViewById(R.id.day);

        numberView.setOnClickListener(dialClickListener);
        relativeLayout.setOnClickListener(dialClickListener);

        Bundle args = getArguments();
        if (args != null) {
            // These keys match the bundle built by HistoryItemClickListener, which always sends
            // type 1.
            historyUri = args.getParcelable("vnd.android.cursor.item/history");
            detailType = args.getInt("show_history_detail_type");
            date = args.getString("date");

            // The adapter must exist before onResume starts the loader, because onLoadFinished
            // swaps into it.
            setupAdapter();
            loadContactInfo();
            dayView.setText(AppUtils.getDayLabel(getActivity(), date));
        }

        return v;
    }

    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use the raw Loader type, so the result is cast back to Cursor.
        updateCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(Loader loader) {
        // Empties the list when the loader's data is reset.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_delete_all) {
            // A full-width yes/no dialog anchored at the bottom; setCancelable(false) means only
            // its two buttons close it.
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
            dialog.setContentView(R.layout.dialog_yes_no);
            int dialogWidth = WindowManager.LayoutParams.MATCH_PARENT;
            int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            TextView textTitleContent = (TextView) dialog.findViewById(R.id.textTitleContent);
            TextView textMessageContent = (TextView) dialog.findViewById(R.id.textMessageContent);
            Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
            Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);
            textTitleContent.setText(getString(R.string.clear_history));
            textMessageContent.setText(getString(R.string.historyMenuAlertMessageForSingleItem));
            dialog.setCancelable(false);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Deletes calls for historyUri on callDate, the date of the last row bindView
                    // bound, then returns to the previous screen and closes the dialog.
                    CallHistoryUtils.deleteCalls(getActivity(), historyUri, callDate);
                    getActivity().getSupportFragmentManager().popBackStack();
                    dialog.dismiss();
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            dialog.show();

        }

        // Reaches super even after showing the dialog, so this method does not itself mark the
        // event as consumed.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results only go to a dialog that has already been created; results that arrive before
        // any tap are ignored here.
        if (callDialog != null) {
            callDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        AppLog.logDebug(4, "HistoryDetailFragment", "onResume");
        // Loader 0 is reused across resumes: the first resume creates it, and later ones restart
        // it so the list queries again with the current detailType and date.
        Loader loader = getLoaderManager().getLoader(0);
        if (loader == null) {
            AppLog.logDebug(4, "HistoryDetailFragment", "init loader");
            getLoaderManager().initLoader(0, null, this);
        } else {
            AppLog.logDebug(4, "HistoryDetailFragment", "restart loader");
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
