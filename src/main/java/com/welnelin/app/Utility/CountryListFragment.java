/*
 * Shows a searchable country list, read from the CountryListTable provider through a CursorLoader
 * with id 0. The did_status_extra argument and the search text together choose the WHERE clause.
 * Each change to the text restarts the loader, whose result swaps the adapter's cursor and shows
 * or hides the empty message. Tapping a row pops the back stack, puts the row's URI into the
 * arguments of the fragment named by caller_class_tag, and shows that fragment in R.id.container.
 */
package com.welnelin.app.Utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

import com.welnelin.app.R;
import com.welnelin.app.database.calllog.CountryListTable;

public class CountryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks,SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    private SimpleCursorAdapter countryAdapter;
    String queryText = null;
    /**
     * Only the value 1 adds a didStatus filter; any other value leaves the status unfiltered.
     */
    int didStatus = 0;
    private TextView emptyView;
    private SearchView searchView;

    /**
     * If an override returns true, setupSearch expands the search view by default instead of
     * setting action-bar flags.
     */
    protected boolean shouldIconifySearch() {
        return false;
    }

    private void setupSearch(MenuItem searchMi) {

        if (shouldIconifySearch()) {
            searchView.setIconifiedByDefault(false);
        } else {
            searchMi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        searchView.setOnQueryTextListener(this);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onPrepareOptionsMenu runs and adds the search item.
        setHasOptionsMenu(true);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if(extras != null) {
            didStatus = extras.getInt("did_status_extra");
        }
    }

    /**
     * Example: didStatus 1 with text "Ge" gives "didStatus=? and countryName LIKE ?" with args
     * {"1", "Ge%"}. The text alone gives only the name-prefix filter, didStatus 1 alone gives
     * "didStatus=?", and anything else returns all rows, sorted by name.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;

        if((didStatus == 1) && (queryText != null) && !queryText.equals("")) {
            selection = CountryColumns.selection;
            // The order of the arguments must match the placeholders in CountryColumns.selection:
            // status first, then the name prefix.
            selectionArgs = new String[]{""+didStatus, queryText + "%"};
        } else if((queryText != null) && !queryText.equals("")) {
            selection = "countryName LIKE ?";
            selectionArgs = new String[]{queryText + "%"};
        } else if(didStatus == 1) {
            selection = CountryColumns.didSelection;
            selectionArgs = new String[]{""+didStatus};
        }
        AppLog.logDebug(5, "Country List", "selection:"+selection);
        AppLog.logDebug(5, "Country List", "selectionArgs:"+selectionArgs);

        return new CursorLoader(getActivity(), CountryListTable.CONTENT_URI, CountryColumns.PROJECTION, selection, selectionArgs, CountryColumns.sort);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View countryListView = inflater.inflate(R.layout.fragment_country,container,false);
        emptyView = (TextView)countryListView.findViewById(R.id.emptyMessage);


        setupAdapter();
        return countryListView;
    }


    private void setupAdapter() {

        String[] FROM = {CountryColumns.countryNameColumn, CountryColumns.countryCodeColumn};
        // The adapter below starts with a null cursor and gets its rows only through swapCursor in
        // updateEmptyView.
        getLoaderManager().initLoader(0,null,this);

        countryAdapter = new CountryCursorAdapter(getActivity(), R.layout.country_row_flag, null, FROM,
                new int[]{R.id.countryName, R.id.countryCode}, 0);
        setListAdapter(countryAdapter);
    }

    /**
     * Name and code are bound by SimpleCursorAdapter's column mapping; this class adds a flag
     * image to each row, and newView attaches a ViewHolder tag.
     */
    private class CountryCursorAdapter extends SimpleCursorAdapter
    {
        private final LayoutInflater inflater;
        private int layoutRes;
        private int flags;
        private Context context;

        private Cursor cursor;

        private class ViewHolder
        {
            TextView countryName;
            TextView countryCode;
            ImageView flagImage;
        }

        public CountryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);

            layoutRes = layout;
            this.context = context;
            inflater = LayoutInflater.from(context);
            cursor = c;
            this.flags = flags;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            super.bindView(view, context, cursor);

            // The cast relies on newView having set a ViewHolder tag on every row view.
            CountryCursorAdapter.ViewHolder viewHolder = (CountryCursorAdapter.ViewHolder) view.getTag();
            String ISOcode = cursor.getString(cursor.getColumnIndexOrThrow("countryISO"));
            String countryName = cursor.getString(cursor.getColumnIndexOrThrow(CountryColumns.countryNameColumn));
            viewHolder.flagImage = (ImageView)view.findViewById(R.id.flagImageView);
            // The drawable name comes from AppUtils.normalizeKey of the ISO code and the country
            // name; getIdentifier returns 0 when the app has no such drawable, and that case shows
            // noflag.
            String searchKey = AppUtils.normalizeKey(ISOcode, countryName);
            String path = "drawable/" + searchKey;
            int img = getResources().getIdentifier(path, null, AppUtils.getAppPackageName(this.context));
            if (img != 0) {
                viewHolder.flagImage.setImageResource(img);
            } else {
                viewHolder.flagImage.setImageResource(R.drawable.noflag);
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.country_row_flag, parent, false);
            CountryCursorAdapter.ViewHolder holder = new CountryCursorAdapter.ViewHolder();
            holder.countryName = (TextView)v.findViewById(R.id.countryName);
            holder.countryCode = (TextView)v.findViewById(R.id.countryCode);
            v.setTag(holder);
            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id is the row's _id column, so the URI addresses that country in the provider.
        Uri countryItemUri = Uri.parse(CountryListTable.CONTENT_URI + "/" + id);
        // Requires this fragment's arguments to hold caller_class_tag, and the caller to be found
        // under that tag with non-null arguments.
        String callerTag = getArguments().getString("caller_class_tag");
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
        Fragment callerFg = fragmentManager.findFragmentByTag(callerTag);
        Bundle fragArg = callerFg.getArguments();
        // The caller receives the URI under "uri" in its existing arguments bundle and is shown
        // again with replace.
        fragArg.putParcelable("uri", countryItemUri);
        fragmentManager.beginTransaction()
                .replace(R.id.container, callerFg,callerTag)
                .commit();
    }



    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateEmptyView(loader, (Cursor) data);

    }

    /**
     * A null cursor or one with no rows shows the empty message; the adapter receives the cursor
     * in either case.
     */
    public void updateEmptyView(Loader<Cursor> loader, Cursor c) {

        if (c != null && c.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        countryAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        countryAdapter.swapCursor(null);
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is inflated only when the item is absent, so repeated prepare calls do not add
        // a second search item.
        MenuItem searchMi = menu.findItem(R.id.action_search);
        if (searchMi == null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_search_bar,menu);
            searchMi = menu.findItem(R.id.action_search);
        }

        if(searchMi != null) {
            searchView = (SearchView)searchMi.getActionView();
            setupSearch(searchMi);
        }
    }




    @Override
    public boolean onQueryTextChange(String newText) {

        // The text must be stored before the restart, because onCreateLoader reads queryText to
        // build the new filter. A failed restart is logged at level 5, and the list keeps its old
        // rows.
        queryText = newText;
        try{
            getLoaderManager().restartLoader(0,null,this);
        } catch(Exception e) {
            AppLog.logWarning(5, "Country List", e);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, since the list is already filtered on each text change.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        countryAdapter.notifyDataSetChanged();
    }


    /**
     * The projection includes _id, which supplies the row ids used by onItemClick, and countryISO,
     * which is used for the flag lookup.
     */
    public interface CountryColumns {

        String[] PROJECTION = {"_id", "countryName", "countryISO", "countryCode"};
        String defaultSelection = null;
        String sort = "countryName asc";
        String selection = "didStatus=? and countryName LIKE ?"; // did status, country name
        String didSelection = "didStatus=?";
        String countryNameColumn = "countryName";
        String countryCodeColumn = "countryCode";
    }
}
