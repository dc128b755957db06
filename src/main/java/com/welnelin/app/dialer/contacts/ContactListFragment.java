/*
 * Shows a searchable list of device contacts that have a display name and a phone number, with an
 * optional mode that keeps only contacts whose numbers appear as Ajura entries in the app's own
 * table. A worker thread builds a comma-separated id list from those entries and gives it to both
 * the adapter and the loader query, then restarts loader 0 on the UI thread; search text changes
 * also restart that loader. Each finished cursor gets a single header row in front of it before it
 * is swapped into the adapter, and the row count decides whether the empty message or the progress
 * bar shows. The lifecycle order matters: onCreate builds the image loader and the receiver,
 * onCreateView finds the views, and onActivityCreated wires the adapter and starts the loader,
 * while the broadcast receiver is registered only between onStart and onStop.
 */
package com.welnelin.app.dialer.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.sync.syncadapter.SyncAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment lists the contacts that have a phone number, optionally only the
 * Ajura contacts, and filters them by a search query.
 */
public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {



    /**
     * This interface defines constants for the Cursor and CursorLoader. The query
     * projection, sort order, and the SELECT columns are defined here.
     */
    public interface ContactQuery {
        // Sort order for the CursorLoader

        @SuppressLint("InlinedApi")
        final static String SORT_ORDER = ContactUtils.isHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;


        /**
         * Four columns in all; before Honeycomb the thumbnail column is replaced by a second _ID,
         * so the column count and positions stay the same for code that reads the cursor.
         */
        final static String[] PROJECTION = {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,

                (ContactUtils.isHoneycomb()) ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID
        };

        /**
         * Keeps only contacts with a non-empty display name and at least one phone number; in
         * Ajura-only mode onCreateLoader appends an id filter to this string.
         */
        @SuppressLint("InlinedApi")
        final static String SELECTION =
                ((ContactUtils.isHoneycomb()) ? Contacts.DISPLAY_NAME_PRIMARY :
                        Contacts.DISPLAY_NAME) + "<>'' AND "
                        + Contacts.HAS_PHONE_NUMBER + ">0";
    }

    /**
     * Created in onActivityCreated; refreshContactIds also pushes the Ajura id list into it.
     */
    ContactCursorAdapter adapter;

    private ContactListReceiver receiver;

    private TextView emptyView;
    /**
     * Null or empty means no filter; otherwise onCreateLoader URL-encodes it onto the contacts
     * filter Uri.
     */
    String searchQuery;

    /**
     * Comma-separated contact ids, for example "4,9", rebuilt by refreshContactIds on a worker
     * thread and spliced into the loader selection when showAjuraOnly is set.
     */
    String contactIds = "";

    // The main view of the Fragment
    ListView listView = null;

    ProgressBar progressBar = null;
    /**
     * When true, the loader selection is narrowed to contactIds, and an empty result during a sync
     * shows the progress bar instead of the empty message.
     */
    boolean showAjuraOnly = false;

    /**
     * Built in onCreate, so it exists before onActivityCreated hands it to the adapter.
     */
    private ContactImageLoader imageFetcher;

    public ContactListFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Runs two queries off the UI thread: first the numbers of rows marked is_ajura=1, then every
     * phone row from the device contacts. The ids of contacts whose normalized number is in the
     * first list are joined into contactIds. A contact with two matching numbers appears twice,
     * which an SQL IN list accepts. The result reaches the screen only through the restartLoader
     * call posted back to the UI thread.
     */
    private void refreshContactIds(final Activity activity) {


        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {


                Cursor phones = null;
                Cursor cur = null;
                try {

                    String[] projection2 = new String[] { "contact_number" };
                    cur = activity.getContentResolver().query(AjuraContactTable.CONTENT_URI, projection2, "is_ajura=1", null, null);

                    final List<String> ajuraContacts = new ArrayList<String>();

                    // A missing or empty table leaves the list empty, so no phone row can match.
                    if (cur != null && cur.getCount() != 0) {

                        while (cur.moveToNext()) {


                            final String contactNumber = cur.getString(cur.getColumnIndex("contact_number"));

                            ajuraContacts.add(contactNumber);



                        }
                    }


                    phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {

                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                    }, null, null,  null);


                    final int contactContactIdIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    final int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String ids = "";

                    if(phones != null) {

                        if(phones.getCount() != 0){
                            while (phones.moveToNext()) {




                                final String id = phones.getString(contactContactIdIndex);

                                final String number = phones.getString(numberIndex);



                                // Numbers containing * or # are skipped before normalizing.
                                if(number.contains("*") || number.contains("#")) continue;

                                String exp = "[^+0-9]+";

                                // Keeps only digits and '+', so "+1 (555) 010" becomes "+1555010".
                                // toFullNumber then drops a leading '+' or 00, or prefixes the
                                // user's country code, and the membership test below is an exact
                                // string match.
                                String contactAbs = number.replaceAll(exp,"").toString();

                                if(ajuraContacts.contains(ContactUtils.toFullNumber(activity, contactAbs))) {
                                    // Collect the ids of the Ajura contacts as a comma separated list
                                    if(ids != "") {
                                        ids += "," + id;
                                    }
                                    else {
                                        ids += id;
                                    }
                                }
                            }
                        }

                    }


                    AppLog.logDebug(5, "ContactListFragment","ids:" + ids);

                    // Written from the worker thread; onCreateLoader reads it when the restart
                    // below runs.
                    contactIds = ids;

                    adapter.setContactIds(contactIds);

                    // Loader calls are posted back to the UI thread; an exception there is only
                    // logged.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try{
                                getLoaderManager().restartLoader(0, null, ContactListFragment.this);

                            }
                            catch(Exception e){
                                AppLog.logWarning(5, "ContactListFragment",e);
                            }
                        }
                    });

                } catch (Exception e) {
                    AppLog.logWarning(5, "ContactListFragment",e);
                } finally {
                    if(cur != null) {

                        cur.close();
                    }

                    if(phones != null) {

                        phones.close();
                    }
                }

            }
        });

        thread.start();

    }



    /**
     * Jumps to the top and then, through reflection on AbsListView's private fling runnable, ends
     * any fling still running so it does not carry the list away from position 0. If the field or
     * method cannot be reached, the exception is swallowed and only the selection change applies.
     */
    public void resetScroll() {
        listView.setSelection(0);



        try{
            Field mFlingRunnable;

            mFlingRunnable = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingRunnable.setAccessible(true);
            Object flingRunnable = mFlingRunnable.get(listView);
            if(flingRunnable != null)
            {
                Method endFling = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                endFling.setAccessible(true);
                endFling.invoke(flingRunnable);
            }
        }
        catch (Exception ex) {

        }

    }

    /**
     * Chooses the empty-state views from the row count, then swaps in the result behind one header
     * row.
     */
    public void updateCursor(final Loader<Cursor> loader, Cursor cursor)
    {
        try {
            if(cursor != null && cursor.getCount() > 0){

                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            else {
                // With no rows in Ajura-only mode while SyncAdapter reports a sync, the list may
                // still fill, so the progress bar is shown instead of the empty message.
                if(showAjuraOnly && SyncAdapter.isSyncing) {
                    emptyView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                }
                else {


                    emptyView.setText(getActivity().getString(R.string.no_contacts));
                    emptyView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }



            // This one-row cursor sits ahead of the results and takes list position 0 as the
            // header. That is why ContactListItemClickListener ignores clicks at position 0 and
            // reads every other position directly from the merged cursor.
            MatrixCursor extras = new MatrixCursor(new String[] { Contacts._ID,Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY });
            extras.addRow(new String[] { "22" , "23", "contact_list_header" });
            Cursor[] cursors = {extras, cursor};
            MergeCursor mergeCursor = new MergeCursor(cursors);
            // swapCursor hands the merged cursor to the adapter without closing the previous one.
            adapter.swapCursor(mergeCursor);

        }
        catch(Exception e){
            AppLog.logWarning(5, "ContactListFragment",e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);

        AppLog.logDebug(5, "ContactListFragment", "onActivityCreated");



        // Initialize the search view

        setHasOptionsMenu(true);


        // Only the display name is bound through column mapping. The adapter also receives the
        // image loader and the id string as it stands now, which is empty until refreshContactIds
        // finishes.
        final String fromColumns[] = {Contacts.DISPLAY_NAME};
        final int toViews[] = {R.id.contactName,};

        // Create an adapter for the ListView
        adapter =
                new ContactCursorAdapter(this,
                        R.layout.contact_list_item,
                        null,
                        fromColumns,

                        toViews,
                        0,


                        imageFetcher, contactIds);

        // Started after the adapter exists, because the worker thread calls adapter.setContactIds
        // when it finishes.
        refreshContactIds(getActivity());


        // Sets the adapter for the ListView
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ContactListItemClickListener(getActivity(), adapter));

        listView.setFastScrollEnabled(true);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


                // Pause image work while the user is scrolling for smoother scrolling
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

                    // Image work is paused only during a fling and resumed on any other scroll
                    // state.
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {


            }
        });

        // Loader 0 is the only loader; later restarts from search, refresh and onResume reuse this
        // id and rerun onCreateLoader.
        getLoaderManager().initLoader(0, null, this);




    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(5, "ContactListFragment", "onCreate");

        // initialize image low mem cache
        imageFetcher = new ContactImageLoader(getActivity(), ContactImageLoader.getImageSize(getActivity())) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Each request's data is cast to a String and passed to loadContactImage along
                // with this loader's image size.
                return ContactImageLoader.loadContactImage(ContactListFragment.this, (String)data, getImageSize());
            }


        };
        imageFetcher.setLoadingImage(R.drawable.ic_user_default);
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        // Created here so it exists before onStart registers it.
        receiver = new ContactListReceiver();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        AppLog.logDebug(5, "ContactListFragment", "onCreateLoader");



            // Both a null and an empty query use the full contacts Uri.
            final Uri contentUri;

            // There are two types of searches, one which displays all contacts and
            // one which filters contacts by a search query. If searchQuery is set
            // then a search query has been entered and the latter should be used.

            if (searchQuery == null || (searchQuery != null && searchQuery.equals(""))) {
                // Since there's no search string, use the content URI that searches the entire
                // Contacts table
                contentUri = Contacts.CONTENT_URI;
            } else {
                // Since there's a search string, use the special content Uri that searches the
                // Contacts table. The URI consists of a base Uri and the search string.
                contentUri =
                        Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
            }

            // Returns a new loader for querying the Contacts table. No arguments are used
            // for the selection clause. The search string is either encoded onto the content URI,
            // or no contacts search string is used. The other search criteria are constants. See
            // the ContactQuery interface.
            if (!showAjuraOnly) {



                // Both branches share the URI chosen above, the projection and the sort order, and
                // differ only in selection; with contactIds "4,9" the Ajura branch appends " AND
                // _id IN (4,9)".
                return new ContactCursorLoader(getActivity(),
                        contentUri,
                        ContactQuery.PROJECTION,
                        ContactQuery.SELECTION,
                        null,
                        ContactQuery.SORT_ORDER);

            } else {
                // Only the Ajura contacts collected in contactIds

                return new ContactCursorLoader(getActivity(),
                        contentUri,
                        ContactQuery.PROJECTION,
                        ContactQuery.SELECTION + " AND _id IN (" + contactIds + ")",
                        null /* Selection args (none). */,
                        ContactQuery.SORT_ORDER);
            }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.logDebug(5, "ContactListFragment", "onCreateView");

        AppLog.logDebug(5, "ContactListFragment", "showAjuraContact: " + showAjuraOnly);

        // The list, message and progress views found here are read by later callbacks such as
        // onActivityCreated and updateCursor.
        View root = inflater.inflate(R.layout.fragment_contact, container, false);

        listView = (ListView) root.findViewById(R.id.list_view_contact);

        emptyView = (TextView) root.findViewById(R.id.message);

        progressBar = (ProgressBar) root.findViewById(R.id.progressLoading);

        FloatingActionButton addNewContactBtn = (FloatingActionButton) root.findViewById(R.id.addNewContact);
        // Opens the platform's insert screen for a new raw contact rather than editing in the app.
        addNewContactBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Creates a new intent for opening the contacts app to add a new contact
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                // Sets the MIME type to the one expected by the insertion activity
                addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                // Sends the activity the intent
                startActivity(addContactIntent);


            }
        });

        return root;
    }


    @Override
    public void onLoadFinished(Loader loader, Cursor data) {

        updateCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Clears a pause left by a fling, so image work is not stuck paused when the fragment
        // comes back.
        imageFetcher.setPauseWork(false);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Inflates the search menu only when the fragment was given arguments and the item is not
        // already there, so repeated prepare calls do not add a second search item.
        if(this.getArguments() != null && menu.findItem(R.id.action_search) == null) {

            MenuInflater inflater = getActivity().getMenuInflater();

            // Inflates a menu to show
            inflater.inflate(R.menu.menu_search_bar, menu);
        }

        // Locates the search menu item, which was previously set using XML
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);


        if (searchMenuItem != null) {
            // Gets the SearchView

            final SearchView searchView = (SearchView) searchMenuItem.getActionView();

            // Set action bar options and icons for collapsed and expanded views
            searchMenuItem.setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

             // Text changes in the SearchView drive onQueryTextChange below.
             searchView.setOnQueryTextListener(this);

        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        try{
            searchQuery = query;

            // Restarting loader 0 makes onCreateLoader build a new query from searchQuery;
            // returning false leaves the SearchView's own handling in place.
            getLoaderManager().restartLoader(0, null, this);
        }
        catch(Exception e){
            AppLog.logWarning(5, "ContactListFragment",e);
        }
        return false;
    }

    /**
     * Submitting adds nothing, because every text change already reloads the list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Don't care about this.
        return false;
    }


    @Override
    public void onResume() {

        AppLog.logDebug(5, "ContactListFragment", "onResume");


        super.onResume();

        // A one-time refresh, taken only while the refreshed-once flag is unset and the renewal
        // flag is set; saving the flag below stops it from repeating.
        if (!AppSharedPreferences.isContactListRefreshedOnce(getActivity())
                && AppSharedPreferences.isRenewalMessagFlag(getActivity())) {

            AppLog.logDebug(5, "ContactListFragment", "refershing list");

            refreshContactIds(getActivity());
            // refreshContactIds works on another thread, so this passes whatever contactIds holds
            // now; the worker thread sets the adapter and restarts the loader again when it
            // finishes.
            adapter.setContactIds(contactIds);


            getLoaderManager().restartLoader(0, null, ContactListFragment.this);

            AppSharedPreferences.saveContactListRefreshedOnce(getActivity(), true);

        }

    }



    @Override
    public void onStart() {

        AppLog.logDebug(5, "ContactListFragment", "on start");


        // Registered here and unregistered in onStop, so broadcasts reach the receiver only while
        // the fragment is started; both calls use the receiver made in onCreate.
        IntentFilter updateIntent = new IntentFilter("com.welnelin.app.dialer.contacts");
        getActivity().registerReceiver(receiver, updateIntent);

        super.onStart();

    }




    @Override
    public void onStop() {

        AppLog.logDebug(5, "ContactListFragment", "on stop");
        getActivity().unregisterReceiver(receiver);

        super.onStop();

    }

    /**
     * Reloads the Ajura id list whenever the "com.welnelin.app.dialer.contacts" broadcast arrives
     * while the fragment is started.
     */
    class ContactListReceiver extends BroadcastReceiver {

        /**
         * Each broadcast starts a new id scan on a worker thread.
         */
        @Override
        public void onReceive(Context context, Intent i) {

            AppLog.logDebug(5, "ContactListFragment", "AjuraContactListener");

            refreshContactIds(getActivity());

        }
    }


}
