/*
 * Shows a searchable list of countries read from the countries content provider through a cursor
 * loader, with a flag image on each row, and hands the picked country's URI back to the fragment
 * that opened it. Typing in the action-bar search view stores the text in filterText and restarts
 * loader 0, whose onCreateLoader turns the text into a name-prefix filter. onLoadFinished passes
 * the cursor to updateCursor, which shows or hides the empty message and swaps the cursor into the
 * adapter. Both of these use emptyView and adapter, which onCreateView sets up. A row click
 * returns the caller fragment named by the "caller_class_tag" argument to the container, with the
 * country URI stored under "uri".
 */
package com.welnelin.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.TpCountriesTable;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor.
 */
public class CountryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
    private SearchView searchView;
    private TextView emptyView;
    /**
     * Null or empty means no filter. It is replaced on every change to the query text.
     */
    String filterText = null;

    private SimpleCursorAdapter adapter;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this flag the host never calls onPrepareOptionsMenu, so no search item would
        // appear.
        setHasOptionsMenu(true);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drawer is turned off while the list is shown. A failure here, such as a host that is
        // not a MainActivity (ClassCastException), is only logged.
        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        }catch (Exception ex){
            AppLog.logWarning(5,"MTU_COUNTRY_LIST",ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_country, container, false);

        emptyView = (TextView)rootView.findViewById(R.id.emptyMessage);

        initAdapter();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Inflates the search menu only when the item is missing, so repeated prepare calls do not
        // add a second search item.
        if (menu.findItem(R.id.action_search) == null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_search_bar, menu);
        }

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchItem(searchMenuItem);
        }
    }

    private void setupSearchItem(MenuItem searchMenuItem) {

        // isSearchEnabled returns false here, so the item is shown if there is room and its action
        // view collapses. A subclass that overrides it to true gets a search view that starts
        // expanded.
        if (isSearchEnabled()) {
            searchView.setIconifiedByDefault(false);
        } else {
            searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }


        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already follows each keystroke, so submit adds nothing. Returning false leaves
        // the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterText = newText;
        try {
            // restartLoader drops the running query and calls onCreateLoader again with the new
            // filterText. Id 0 matches the initLoader call in initAdapter.
            getLoaderManager().restartLoader(0, null, this);
        }catch (Exception ex){
            AppLog.logWarning(5,"MTU_COUNTRY_LIST",ex);
        }
        return false;
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String selection = null;
        String[] selectionArgs = null;

        // Base query, which selects entries matching the filterText
        String filterWhere = "countryName LIKE ?";

        // For example, typing "Ge" gives selection "countryName LIKE ?" with argument "Ge%", which
        // matches names that start with "Ge". Empty text leaves both null, so every row is
        // returned.
        if(filterText != null && !filterText.equals("")) {
            selection = filterWhere;
            selectionArgs = new String[]{
                    // With the necessary wildcard
                    filterText + "%"
            };
        }

        AppLog.logDebug(5,"MTU_COUNTRY_LIST","selection:"+selection);
        AppLog.logDebug(5,"MTU_COUNTRY_LIST","selectionArgs:"+selectionArgs);

        // Rows come back sorted by name. The _ID column in the projection is what CursorAdapter
        // needs, and it arrives as the id in onItemClick.
        return new CursorLoader(getActivity(), TpCountriesTable.CONTENT_URI,
                CountryQuery.projection, selection, selectionArgs, "countryName asc");
    }




    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        updateCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only releases the adapter's reference; swapCursor does not close the old cursor, which
        // stays owned by the loader.
        adapter.swapCursor(null);
    }

    private void initAdapter() {
        // Columns and view ids pair up by position: countryName goes to R.id.countryName and
        // countryCode to R.id.countryCode. The flag is set separately in bindView.
        String[] uiBindFrom = {
                "countryName", "countryCode"};
        int[] uiBindTo = {R.id.countryName, R.id.countryCode};

        getLoaderManager().initLoader(0, null, this);

        // The adapter starts with no cursor; rows appear only once updateCursor swaps one in.
        adapter = new CountryCursorAdapter(getActivity(),
                R.layout.country_row_flag, null, uiBindFrom, uiBindTo, 0);

        setListAdapter(adapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Lets SimpleCursorAdapter fill the two text views, then adds a flag image chosen from the
     * row's ISO code and name.
     */
    private class CountryCursorAdapter extends SimpleCursorAdapter {
        private final LayoutInflater layoutInflater;
        private int layoutId;
        private Context appContext;
        private Cursor cursor;
        private int flags;


        public CountryCursorAdapter(Context context, int layout, Cursor c,
                                    String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);

            layoutId = layout;
            appContext = context;
            layoutInflater = LayoutInflater.from(context);
            cursor = c;
            this.flags = flags;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Every row view is built by newView, which sets this holder as the tag.
            ViewHolder holder = (ViewHolder) view.getTag();

            String countryIso = cursor.getString(cursor.getColumnIndexOrThrow("countryIso"));
            String countryName = cursor.getString(cursor.getColumnIndexOrThrow("countryName"));

            holder.flagView = (ImageView) view.findViewById(R.id.flagImageView);

            // Looks up a drawable by name at run time in the app package. getIdentifier returns 0
            // when no drawable has that name, and the row then shows noflag.
            String flagName = "drawable/" + AppUtils.normalizeKey(countryIso, countryName);

            int imageResourceId = getResources().getIdentifier(flagName, null, AppUtils.getAppPackageName(appContext));

            if (imageResourceId != 0) {
                holder.flagView.setImageResource(imageResourceId);
            } else {
                holder.flagView.setImageResource(R.drawable.noflag);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View convertView;

            convertView = layoutInflater.inflate(R.layout.country_row_flag, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.countryNameView = (TextView) convertView.findViewById(R.id.countryName);
            holder.countryCodeView = (TextView) convertView.findViewById(R.id.countryCode);

            convertView.setTag(holder);

            return convertView;
        }

        private class ViewHolder {
            TextView countryNameView;
            TextView countryCodeView;
            ImageView flagView;
        }
    }

    /**
     * Column list for the countries query. bindView reads countryIso and countryName from the
     * cursor it produces.
     */
    public interface CountryQuery {
        String[] projection = {
                BaseColumns._ID,
                "countryName",
                "countryCode",
                "countryIso",
                "ttCode"
        };

        String selection = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // id is the row's _ID, so a row with _id 42 yields CONTENT_URI + "/42".
        Uri uri_country = Uri.parse(TpCountriesTable.CONTENT_URI + "/" + id);

        String caller_class_tag = getArguments().getString("caller_class_tag");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Removes this list from the back stack, then re-shows the caller found under the tag it
        // passed in its arguments.
        fm.popBackStack();

        Fragment frag = fm.findFragmentByTag(caller_class_tag);
        // The URI goes into the caller's own arguments Bundle, so the caller sees it under "uri"
        // once it is back in the container.
        frag.getArguments().putParcelable("uri", uri_country);

        fm.beginTransaction().replace(R.id.container, frag, caller_class_tag).commit();
    }

    public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
        // The empty message shows both for a null cursor and for zero rows.
        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.swapCursor(cursor);
    }
}
