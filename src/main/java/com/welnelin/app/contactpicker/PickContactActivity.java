/*
 * Lets the user pick a contact from the app's phone book table and returns the chosen number as
 * the activity result under "contact_number". A CursorLoader with id 0 supplies the rows, and it
 * is filtered by the current search text. When the activity is launched with contact_type 2, a
 * background thread first collects the ids of phone book rows whose numbers appear among the
 * flagged Ajura numbers. It then restarts the loader so that only those ids are listed. While that
 * thread runs, loadingAjuraContacts keeps the list hidden behind a progress bar. Image loading for
 * contact photos is paused during fling scrolling.
 */
package com.welnelin.app.contactpicker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.dialer.contacts.ContactImageLoader;
import com.welnelin.app.dialer.contacts.ContactUtils;

import java.util.ArrayList;

/**
 * PickContactAdapter casts this activity to View.OnClickListener and SelectionListener, so both
 * interfaces must stay implemented.
 */
public class PickContactActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, View.OnClickListener, PickContactAdapter.SelectionListener {

    private ListView contactListView = null;

    private PickContactAdapter contactAdapter;

    private ProgressBar progressBar = null;
    private TextView emptyMessageView;
    /**
     * Defaults to 1, which lists all contacts; 2 restricts the list to the ids gathered by
     * loadAjuraContacts.
     */
    private int contactType = 1;
    /**
     * Comma-separated row ids that onCreateLoader places inside an "_id IN (...)" clause; it is
     * written by the background thread.
     */
    String selectedIdsCsv = null;

    /**
     * While true, updateContactList keeps the progress bar visible and the list hidden, even when
     * rows have arrived.
     */
    private boolean loadingAjuraContacts = false;



    /**
     * Matched row ids; the same list is handed to the adapter, which uses it to decide which rows
     * show the Ajura badge.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();

    private String searchQuery;
    private ContactImageLoader photoLoader;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contact);


        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contactListView = (ListView) findViewById(R.id.list_view_contact);
        emptyMessageView = (TextView) findViewById(R.id.message);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);
        contactType = getIntent().getIntExtra("contact_type", 1);


        // type 2 shows only contacts that are Ajura users
        if (contactType == 2){
            // The thread starts before setupList registers the loader; when the thread finishes,
            // it calls restartLoader, which replaces whatever the first load produced.
            loadAjuraContacts(this);
        }
        setupPhotoLoader();

        setupList();
    }



    private void setupList (){
        // The base adapter binds display_name into contactName, and bindView then overwrites it
        // with the truncated name.
        final String[] FROM = {"display_name" };
        final int[] TO = {R.id.contactName};
        // The adapter starts with no cursor; rows arrive later through swapCursor in
        // updateContactList.
        contactAdapter = new PickContactAdapter(this, R.layout.all_phone_contact_list_items, null, FROM, TO, 0, photoLoader);
        contactListView.setAdapter(contactAdapter);


        contactListView.setFastScrollEnabled(true);
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Photo work is paused only while flinging and resumed on any other scroll state,
                // including idle and touch scroll.
                if (scrollState == SCROLL_STATE_FLING)
                    photoLoader.setPauseWork(true);
                else
                    photoLoader.setPauseWork(false);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Id 0 is the same id that every restartLoader call uses, so each restart replaces this
        // one load.
        getLoaderManager().initLoader(0, null, this);


    }




    private void loadAjuraContacts (final Activity activity){

        loadingAjuraContacts = true;
        (new Thread(new Runnable() {
            @Override
            public void run() {

                Cursor ajuraContactsCursor = null;
                Cursor allContactsCursor = null;

                try {

                    String numberColumn = "contact_number";
                    String [] columns = {numberColumn};
                    // Only numbers from rows with is_ajura=1 are collected for matching.
                    String selection = "is_ajura=1";
                    ContentResolver cr = activity.getContentResolver();
                    ajuraContactsCursor = cr.query(AjuraContactTable.CONTENT_URI, columns, selection, null, null);
                    ArrayList<String> ajuraContacts =  new ArrayList<String>();
                    if (ajuraContactsCursor!=null && ajuraContactsCursor.getCount() != 0){
                        while (ajuraContactsCursor.moveToNext()){
                            String number = ajuraContactsCursor.getString(ajuraContactsCursor.getColumnIndex(numberColumn));
                            AppLog.logDebug(4, "PickContactActivity", "ajura number:"+number);
                            ajuraContacts.add(number);
                        }
                    }

                    String idc = "_id";
                    String phoneno = "contact_number";
                    String[] contactFields = {idc,phoneno};
                    allContactsCursor = cr.query(PhoneBookTable.CONTENT_URI, contactFields, null, null, null);
                    String contactId  = "";
                    int contactIdColumnIndex = allContactsCursor.getColumnIndex(idc);
                    int contactNumberColumnIndex = allContactsCursor.getColumnIndex(phoneno);


                    if (allContactsCursor!=null && allContactsCursor.getCount() != 0){
                        while (allContactsCursor.moveToNext()){
                            String id = allContactsCursor.getString(contactIdColumnIndex);
                            String contactNo = allContactsCursor.getString(contactNumberColumnIndex);

                            // Numbers containing * or # are skipped entirely and never matched.
                            if (contactNo.contains("*")|| contactNo.contains("#"))
                                continue;

                            // Every character other than + and digits is removed, so "(555)
                            // 123-4567" becomes "5551234567". The result is passed through
                            // ContactUtils.toFullNumber before the exact string match against the
                            // collected Ajura numbers.
                            contactNo = contactNo.replaceAll("[^+0-9]+","");
                            String fullNo = ContactUtils.toFullNumber(activity, contactNo);

                            // ArrayList.contains is a linear scan, so this check costs the number
                            // of collected numbers for each phone book row. The id check keeps
                            // each id only once in both selectedIds and the CSV.
                            if (ajuraContacts.contains(fullNo) && !selectedIds.contains(id)){
                                selectedIds.add(id);
                                // A comma is added before every id except the first; for example,
                                // ids 3 and 7 produce "3,7".
                                if (contactId != "")
                                    contactId += ",";
                                contactId += id;

                            }
                        }

                    }

                    AppLog.logDebug(5, "PickContactActivity", "ids:"+contactId);
                    // Assigned before the UI runnable is posted, so the restarted loader's
                    // onCreateLoader reads the completed CSV.
                    selectedIdsCsv = contactId;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the restart so that updateContactList shows the list
                            // instead of the progress bar when the filtered rows arrive.
                            loadingAjuraContacts = false;
                            contactAdapter.setAjuraIds(selectedIds);

                            try {
                                getLoaderManager().restartLoader(0, null, PickContactActivity.this);
                            }catch (Exception e){
                                AppLog.logWarning(5, "PickContactActivity", e);
                            }

                        }
                    });

                }catch (Exception e){
                    // On any failure, the flag is still cleared and the loader restarted, so the
                    // progress bar does not stay up; selectedIdsCsv keeps whatever value it
                    // already had.
                    AppLog.logWarning(5, "PickContactActivity", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingAjuraContacts = false;
                            try {
                                getLoaderManager().restartLoader(0, null, PickContactActivity.this);
                            }catch (Exception e){
                                AppLog.logWarning(5, "PickContactActivity", e);
                            }
                        }
                    });
                }
                finally {
                    // Runs on both the success and the failure path, so both cursors are released
                    // however the thread ends.
                    if (ajuraContactsCursor!=null){
                        ajuraContactsCursor.close();
                    }
                    if (allContactsCursor!=null){
                        allContactsCursor.close();
                    }
                }

            }
        })).start();
    }

    private void setupPhotoLoader() {
        photoLoader =  new ContactImageLoader(this, ContactImageLoader.getCacheParams(this)) {
            @Override
            protected Bitmap processBitmap(Object o) {
                // The key passed in is the thumbnail_uri string that PickContactAdapter.bindView
                // hands to loadImage.
                return loadContactPhoto(PickContactActivity.this, (String)o, getImageCache());
            }
        };
        photoLoader.setLoadingImage(R.drawable.ic_user_default);
        photoLoader.addImageCache(getSupportFragmentManager(), 0.1f);

    }


    /**
     * The "no contacts" message appears only when no match is running and the cursor is null or
     * empty. Otherwise the message is hidden, and the progress bar or the list is shown depending
     * on loadingAjuraContacts.
     */
    public void updateContactList(Loader<Cursor> loader, Cursor cursor) {
        AppLog.logDebug(5, "PickContactActivity", "onLoadFinish");
        try {
            if (!loadingAjuraContacts && (cursor == null || cursor.getCount() == 0)) {
                emptyMessageView.setText(getString(R.string.no_contacts));
                emptyMessageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                contactListView.setVisibility(View.GONE);
            } else {
                AppLog.logDebug(4, "PickContactActivity", "Contact count:" + cursor.getColumnCount());
                emptyMessageView.setVisibility(View.GONE);

                if (!loadingAjuraContacts) {
                    progressBar.setVisibility(View.GONE);
                    contactListView.setVisibility(View.VISIBLE);
                }else {
                    progressBar.setVisibility(View.VISIBLE);
                    contactListView.setVisibility(View.GONE);
                }
                contactAdapter.hasData = true;
            }


            // The cursor is swapped in every branch, including null or empty results, so the
            // adapter always holds the latest load.
            contactAdapter.swapCursor(cursor);



        } catch (Exception e) {
            AppLog.logWarning(5, "PickContactActivity", e);
        }





    }


    @Override
    public void onClick(View v) {
        // Clicks can arrive from the row layout, which the adapter registers, and the number is
        // then read from its contactNumber child; a direct TextView click uses that view's own
        // text.
        TextView tv = null;

        if (v instanceof TextView){
            tv = (TextView)v;
        }
        else if (v instanceof RelativeLayout){
            RelativeLayout rl = (RelativeLayout)v;
            tv = (TextView)rl.findViewById(R.id.contactNumber);
        }
        String number = tv.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("contact_number", number);
        // When the activity is embedded in a parent activity, the result is set on the parent so
        // that it reaches the caller.
        if (getParent()== null) {
            setResult(Activity.RESULT_OK, intent);
        }else{
           getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AppLog.logDebug(5, "PickContactActivity", "onCreateLoader");

        // thumbnail_uri and contact_number are included because PickContactAdapter.bindView reads
        // them by name.
        String [] projection = new String[]{"_id", "contact_number", "display_name", "contact_id", "thumbnail_uri"};
        String selection =  null;
        String [] selectionArgs = null;


        if (searchQuery != null && !searchQuery.equals("")){
            selection = "("+"display_name"+" LIKE ?" + " OR "+
                    "display_name" + " LIKE ?"+")";
            // The two patterns match a name that starts with the query or a word after a space
            // that starts with it; for example, "an" matches both "Anna" and "Mary Ann".
            selectionArgs = new String[]{searchQuery+"%", "% " + searchQuery + "%"};
        }

        if (contactType == 2){
            if (selection == null) {
                // The id restriction is used alone when there is no search text, and joined with
                // AND otherwise, so search and the Ajura filter apply together.
                selection = "_id IN (" + selectedIdsCsv + ")";
            }
            else {
                selection = selection + " AND _id IN (" + selectedIdsCsv + ")";
            }
        }

        String sortOrder = "display_name" + " ASC";
        CursorLoader loader = new CursorLoader(this, PhoneBookTable.CONTENT_URI, projection , selection, selectionArgs, sortOrder);
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(5, "PickContactActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_search_bar, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem !=null){
            SearchView searchView = (SearchView)searchItem.getActionView();
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        updateContactList(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor that the loader is about to release.
        contactAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resumes image work in case the activity was paused in the middle of a fling.
        photoLoader.setPauseWork(false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        AppLog.logDebug(4, "PickContactActivity", "arg:"+newText+":");

        try {
            searchQuery = newText;
            // Each text change reruns onCreateLoader with the new query, and an empty string
            // removes the name filter.
            getLoaderManager().restartLoader(0, null, this);
        }catch (Exception e){
            AppLog.logWarning(5, "PickContactActivity", e);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
