/*
 * Shows the call history list, filtered by historyFilter, with contact photos loaded in the
 * background. onCreateView finds the views, and initList starts loader 0 and attaches a
 * HistoryCursorAdapter with no cursor. Each load result passes through updateCursor, which puts a
 * one-row header in front of the data before swapping it in. onCreate builds the
 * ContactImageLoader the adapter uses; the scroll listener and onPause toggle its pause flag. The
 * delete menu removes the calls that match the current filter.
 */
package com.welnelin.app.dialer.history;

import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.HistoryTable;
import com.welnelin.app.dialer.contacts.ContactImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class HistoryListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    private SimpleCursorAdapter adapter;
    ListView listView = null;
    TextView messageView = null;
    ProgressBar progressBar = null;
    /**
     * Created in onCreate, which runs before onCreateView hands it to the adapter.
     */
    private ContactImageLoader imageLoader;

    /**
     * 1 means all calls, 2 means call_type "2", and 3 means call_type "1". It drives both the
     * loader query and the delete dialog's message and action.
     */
    int historyFilter = 1;

    //init the history data using a loader
    private void initList() {
        //source columns bound to the row views
        String[] fromColumns = {"contact_number", "call_time", "call_date", "call_charge", "call_duration"};
        //target view ids
        int[] toViews = {R.id.contactNumber, R.id.callTime, R.id.callDate, R.id.callCharge, R.id.callDuration};
        // Prepare the loader. Either re-connect with an existing one or start a new one.
        getLoaderManager().initLoader(0, null, this);
        // Instantiate an adapter to bind the data; pass a null cursor for now.
        adapter = new HistoryCursorAdapter(this, R.layout.history_row, null, fromColumns, toViews, 0, imageLoader);

        // Assign the adapter to the ListView.
        listView.setAdapter(adapter);
    }

    /**
     * Reset the history list scroll position
     */
    public void resetScroll() {
        // Jumps to the top, then ends any fling still running, which setSelection alone would
        // leave scrolling. The fling is reached through AbsListView's private mFlingRunnable
        // field; if the reflection fails, the exception is ignored and only the jump happens.
        listView.setSelection(0);
        try {
            Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
            f.setAccessible(true);
            Object flingRunnable = f.get(listView);
            if (flingRunnable != null) {
                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
            }
        } catch (Exception ignored) {
        }
    }

    //commit when loader finished or restart any update the cursor
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        AppLog.logDebug(4, "HistoryLoader", "onLoadFinished");
        // The load is done, so the spinner hides whether or not rows came back.
        progressBar.setVisibility(View.GONE);

        // The empty message depends only on the loaded data; the header row added below is not
        // counted.
        if (data != null && data.getCount() != 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
        String[] columns = new String[]{"_id", "contact_number", "contact_name", "call_mode", "call_time", "call_date", "call_duration", "call_charge", "call_charge_status", "call_type", "call_id"};
        // One made-up row, with _id -1 and contact_name "history_list_header", goes ahead of the
        // data. The adapter therefore always has at least one row, and each data row sits one
        // position lower, which is why HistoryItemClickListener ignores position 0.
        MatrixCursor headerCursor = new MatrixCursor(columns);
        headerCursor.addRow(new String[]{"-1", "A", "history_list_header", "-1", "B", "C", "-1", "-1", "-1", "-1", ""});
        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{headerCursor, data});
        adapter.swapCursor(mergeCursor);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // listener to open the history detail view
        listView.setOnItemClickListener(new HistoryItemClickListener(getActivity(), adapter));


        // Photo loading pauses only while the list flings, and resumes when scrolling stops or
        // follows a touch.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageLoader.setPauseWork(true);
                } else {
                    imageLoader.setPauseWork(false);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Images are sized to one list item's height; processBitmap takes the adapter's request
        // key as a String and loads that contact's photo.
        imageLoader = new ContactImageLoader(getActivity(),
                CallHistoryUtils.getListItemHeight(getActivity())) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return CallHistoryUtils.loadContactPhoto(
                        (String) data, getImageSize(), HistoryListFragment.this);
            }
        };
        imageLoader.setLoadingImage(R.drawable.ic_user_default);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // A filter outside 1 to 3 leaves cursorLoader null, and that null is returned.
        switch (historyFilter) {
            case 1: // ALl History
                // defaultSelection is null, so no WHERE clause applies and every row is returned,
                // newest _id first.
                cursorLoader = new CursorLoader(getActivity(),
                        HistoryTable.CONTENT_URI, HistoryProjection.columns,
                        HistoryProjection.defaultSelection, null, "_id desc");
                break;
            case 2: //Ajura History
                cursorLoader = new CursorLoader(getActivity(),
                        HistoryTable.CONTENT_URI, HistoryProjection.columns,
                        "call_type=?", new String[]{"2"}, "_id desc");
                break;
            case 3: //Phone Carrier History
                cursorLoader = new CursorLoader(getActivity(),
                        HistoryTable.CONTENT_URI, HistoryProjection.columns,
                        "call_type=?", new String[]{"1"}, "_id desc");
                break;
        }

        return cursorLoader;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        messageView = (TextView) rootView.findViewById(R.id.message);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressLoading);
        // initList needs listView, found above, before it can attach the adapter.
        initList();
        return rootView;
    }

    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use the raw Loader type, so the result is cast back to Cursor.
        updateCursor(loader, (Cursor) data);
    }

    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_delete_all) {
            // The same bottom-anchored, non-cancelable yes/no dialog as the detail view, with its
            // message chosen by historyFilter.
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
            if (historyFilter == 1) {
                textMessageContent.setText(getString(R.string.historyMenuAlertMessageAll));
            } else if (historyFilter == 2) {
                textMessageContent.setText(getString(R.string.historyMenuAlertMessageAjura));
            } else if (historyFilter == 3) {
                textMessageContent.setText(getString(R.string.historyMenuAlertMessageRoaming));
            }

            dialog.setCancelable(false);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each filter value maps to its own CallHistoryUtils delete call;
                    // invalidateOptionsMenu then has the activity rebuild its menu.
                    if (historyFilter == 1) {
                        CallHistoryUtils.deleteAllCalls(getActivity());
                    } else if (historyFilter == 2) {
                        CallHistoryUtils.deleteOutgoingCalls(getActivity());
                    } else if (historyFilter == 3) {
                        CallHistoryUtils.deleteIncomingCalls(getActivity());
                    }
                    getActivity().invalidateOptionsMenu();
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

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears a pause that a fling left set when the fragment paused, so photo loading is not
        // stuck when the fragment comes back.
        imageLoader.setPauseWork(false);
    }

    public void onResume() {
        super.onResume();
        // Rebinds the visible rows against the current cursor without running a new query.
        adapter.notifyDataSetChanged();
    }

}
