/*
 * Shows the device's contacts that have a name and a phone number in a searchable list, and when
 * one is tapped it stores that contact's id as a favourite and closes. onCreate sets up the
 * toolbar and views, builds the photo loader and then the adapter, and starts loader 0.
 * onCreateLoader builds a CursorLoader from ContactsQuery and the current searchQuery.
 * onLoadFinished passes the cursor to showCursor, which switches between the empty message and the
 * list and swaps the cursor into ContactAdapter. Each text change in the toolbar SearchView stores
 * the query and restarts loader 0, so the list is queried again through the filter URI.
 */
package com.welnelin.app.dialer.favourite;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.contacts.ContactImageLoader;
import com.welnelin.app.dialer.contacts.ContactUtils;

/**
 * The raw LoaderCallbacks interface is implemented here, so onLoadFinished receives its result as
 * Object and must cast it to Cursor.
 */
public class FavouriteListPicker extends AppCompatActivity implements LoaderManager.LoaderCallbacks,SearchView.OnQueryTextListener {

    ListView listView = null;
    ProgressBar progressBar = null;
    private ContactImageLoader imageLoader;
    private TextView emptyView;
    ContactAdapter adapter;
    /**
     * Current search text. Only onQueryTextChange sets it, and null or empty makes onCreateLoader
     * use the unfiltered contacts URI.
     */
    String searchQuery;

    /**
     * Needs listView and imageLoader set first, because the adapter takes the image loader and the
     * scroll listener drives it. The adapter starts with a null cursor, and rows appear only when
     * loader 0 delivers data.
     */
    private void initList() {
        String[] fromColumns = {Contacts.DISPLAY_NAME};

        int layout = R.layout.all_phone_contact_list_items;
        int[] toColumns = {R.id.contactName};
        adapter = new ContactAdapter(this, layout, null, fromColumns, toColumns, 0,imageLoader);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Photo work is paused only during a fling. Idle and touch-scroll states resume
                // it, so images load once the list slows down.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    imageLoader.setPauseWork(true);
                } else {
                    imageLoader.setPauseWork(false);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        // start loader
        getLoaderManager().initLoader(0, null, FavouriteListPicker.this);
    }

    /**
     * The anonymous subclass tells ContactImageLoader how to turn a request into a bitmap. The
     * data passed to loadImage is the photo URI string from column 3 of the contacts cursor, hence
     * the String cast.
     */
    private void initImageLoader() {

        imageLoader = new ContactImageLoader(this, ContactImageLoader.getDefaultCache(this)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadBitmap(FavouriteListPicker.this, (String) data,
                        getImageSize());
            }
        };

        imageLoader.setLoadingImage(R.drawable.ic_user_default);
        imageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
    }

    /**
     * Both branches hide the progress bar, and a null or empty cursor shows the no-favourite
     * message in place of the list. The cursor is swapped in either case. swapCursor does not
     * close the previous cursor, which stays owned by the CursorLoader. Any exception is logged
     * and swallowed.
     */
    public void showCursor(Loader<Cursor> listCursorLoader, Cursor listCursor) {

        try {
            if (listCursor == null || listCursor.getCount() == 0) {
                emptyView.setText(getString(R.string.no_favourite));
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

            } else {
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            adapter.swapCursor(listCursor);
        }catch (Exception ex){
            AppLog.logWarning(Log.WARN, "FavouriteListPicker", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        String title=getString(R.string.add_to_favourite);
        getSupportActionBar().setTitle(title);

        // The toolbar's up arrow acts like the back button and returns without marking anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView=(ListView)findViewById(R.id.list_view_contact);
        emptyView=(TextView)findViewById(R.id.message);
        progressBar = (ProgressBar) findViewById(R.id.progressLoading);

        // Order matters here: the image loader must exist before initList hands it to the adapter,
        // and the views found above must be assigned before initList uses listView.
        initImageLoader();
        initList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Positions map one-to-one to cursor rows because this adapter has no header rows,
                // so moving to the clicked position selects the tapped contact. The _id column is
                // Contacts._ID, the first projection column.
                Cursor c=adapter.getCursor();
                c.moveToPosition(position);
                String contactID = c.getString(c.getColumnIndexOrThrow("_id"));

                AppLog.logDebug(Log.WARN,"FavouriteListPicker","contactID : "+contactID);
                // markAsFavourite skips the insert when the id is already stored, so tapping an
                // existing favourite just closes the picker.
                FavouriteUtils.markAsFavourite(FavouriteListPicker.this,contactID);
                finish();
            }
        });
    }

    /**
     * The first load and every restart use id 0 and arrive here. For the query "ann" the URI is
     * CONTENT_FILTER_URI with "ann" appended, and Uri.encode turns "a b" into "a%20b". Null or ""
     * falls back to CONTENT_URI, and the selection and sort order come from ContactsQuery in both
     * cases.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {

        AppLog.logDebug(Log.WARN, "FavouriteListPicker", "onCreateLoader");
        Uri baseUri;
        if (searchQuery != null && !searchQuery.equals("")) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
        } else {
            baseUri = Contacts.CONTENT_URI;
        }

        return new CursorLoader(
                this,
                baseUri,
                ContactsQuery.projection,
                ContactsQuery.selection,
                null,
                ContactsQuery.sortKey);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        AppLog.logDebug(Log.WARN, "FavouriteListPicker", "onCreateOptionsMenu");
        // The SearchView is the action view of action_search. Registering this activity as its
        // listener is what connects typing to onQueryTextChange, and the collapse flag lets the
        // search field fold back into the icon.
        getMenuInflater().inflate(R.menu.menu_search_bar, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) item.getActionView();
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The cast is needed because the raw callback interface delivers the loaded cursor as
        // Object.
        showCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Clears any pause left from a fling so image work is not stalled when the activity
        // returns.
        imageLoader.setPauseWork(false);
    }

    @Override
    public boolean onQueryTextChange(String arg) {

        AppLog.logDebug(Log.INFO, "FavouriteListPicker", "arg:" + arg + ":");
        try {
            // The query must be stored before the restart because onCreateLoader reads searchQuery
            // to choose the URI. Returning false leaves the SearchView's default handling in
            // place.
            searchQuery = arg;
            getLoaderManager().restartLoader(0, null, FavouriteListPicker.this);
        }catch (Exception ex){
            AppLog.logWarning(Log.WARN, "FavouriteListPicker", ex);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String arg) {

        // Submitting adds nothing, since each keystroke has already restarted the query.
        return false;
    }

    /**
     * Rows are inflated from contact_list_item, with a view holder kept in each row's tag.
     * bindView reads column 2 (display name) and column 3 (photo) by index, so it depends on the
     * order of ContactsQuery.projection.
     */
    private class ContactAdapter extends SimpleCursorAdapter {

        private final LayoutInflater inflater;
        private ContactImageLoader imageLoader;

        public ContactAdapter(Activity context,
                              int layout,
                              Cursor c,
                              String[] from,
                              int[] to,
                              int flags,
                              ContactImageLoader imageLoader) {
            super(context, layout, c, from, to, flags);
            this.mContext = context;
            inflater = LayoutInflater.from(context);
            this.imageLoader = imageLoader;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // super.bindView first applies the from/to mapping into contactName. The holder-based
            // code below then overwrites that text with the truncated name and starts the photo
            // load.
            super.bindView(view, context, cursor);
            AppLog.logDebug(Log.WARN, "FavouriteListPicker", "bind view");
            try {
                ContactViewHolder holder = (ContactViewHolder) view.getTag();
                // Index 3 holds the thumbnail URI, or on pre-Honeycomb platforms a second copy of
                // _ID, which keeps the projection at four columns. Index 2 is the primary display
                // name.
                String photoUri = cursor.getString(3);
                String displayName = cursor.getString(2);
                holder.nameView.setText(AppUtils.truncateText(displayName));
                imageLoader.loadImage(photoUri, holder.photoView);
            }catch (Exception ex){
                AppLog.logWarning(Log.WARN,"FavouriteListPicker",ex);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            // bindView depends on the holder set as this view's tag; the holder saves a
            // findViewById lookup on every rebind.
            View itemLayout = inflater.inflate(R.layout.contact_list_item, viewGroup, false);

            final ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = (TextView) itemLayout.findViewById(R.id.contactName);
            holder.photoView = (ImageView) itemLayout.findViewById(R.id.icon);
            holder.userBadgeView = (ImageView) itemLayout.findViewById(R.id.ajuraUser);
            itemLayout.setTag(holder);
            return itemLayout;
        }

        private class ContactViewHolder {
            TextView nameView;
            ImageView photoView;
            ImageView userBadgeView;
        }
    }

    /**
     * Gathers the query parts so that onCreateLoader and bindView share one column order.
     */
    public interface ContactsQuery {

        // The selection clause for the CursorLoader query. It restricts results to contacts
        // that have a display name and a phone number.
        // The search on the string provided by the user is implemented by appending
        // the search string to CONTENT_FILTER_URI.
        static String selection = buildSelection();

        /**
         * Builds a literal clause with no ? placeholders, which is why onCreateLoader passes null
         * selection arguments.
         */
        static String buildSelection() {

            StringBuilder selection = new StringBuilder();
            if (ContactUtils.isHoneycomb()) {
            }

            selection.append(Contacts.DISPLAY_NAME_PRIMARY).append("<>''")
                    .append(" AND ")
                    .append(Contacts.HAS_PHONE_NUMBER).append(">0")
            ;
            return selection.toString();
        }

        // The sort order for the returned Cursor: the sort key where available,
        // otherwise the display name.
        final static String sortKey = ContactUtils.isHoneycomb() ? Contacts.SORT_KEY_PRIMARY
                : Contacts.DISPLAY_NAME;

        // The projection for the CursorLoader query. This is a list of columns that the Contacts
        // Provider should return in the Cursor
            final static String[] projection = {
                    Contacts._ID,
                    Contacts.LOOKUP_KEY,
                    Contacts.DISPLAY_NAME_PRIMARY,
                    ContactUtils.isHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID
            };
    }
}
