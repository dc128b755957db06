package com.welnelin.app.checkrates;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.database.calllog.CheckRatesTable;

/**
 * Country picker. It lists rows from CheckRatesTable.COUNTRY_URI and filters them by name prefix
 * as the user types. It returns the chosen row's URI in the "country_uri" extra with RESULT_OK.
 */
public class OutgoingCountryListActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener {

    /**
     * "_id" has to stay in the projection because CursorAdapter needs a column with that name, and
     * it also supplies the row id used in onItemClick.
     */
    public interface CountryQuery {
        String[] projection = new String[]{
                "_id",
                "destinationName",
                "countryISO",
                "callType",
                "ratePerMin"
        };

        /**
         * A null selection means every country row.
         */
        String selection = null;
    }
    private ListView listView;

    private TextView emptyView;

    private SimpleCursorAdapter adapter;

    private SearchView searchView;

    String searchText = null;

    private void loadCountries() {

        // Only the name is bound through from/to; bindView sets the flag.
        String[] from = new String[]{"destinationName"};
        int[] to = new int[]{R.id.countryName};

        // The adapter starts with no cursor, and rows appear once the loader's cursor is swapped
        // in.
        getSupportLoaderManager().initLoader(0, null, this);

        adapter = new CountryCursorAdapter(this, R.layout.country_row,
                null, from, to, 0);
        listView.setAdapter(adapter);

    }

    /**
     * A null or zero-row cursor shows the empty message. swapCursor does not close the previous
     * cursor, since the loader owns it.
     */
    public void onCountriesLoaded(Loader<Cursor> loader, Cursor cursor) {

        if(cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter.swapCursor(cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_country_list);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(mToolbar);

        // Home button for back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setElevation(0);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        emptyView = (TextView)findViewById(R.id.emptyMessage);
        listView = (ListView)findViewById(R.id.country_list);
        listView.setOnItemClickListener(this);
        loadCountries();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Null or empty text loads all rows. Text "ab" becomes the argument "ab%", which matches
        // names starting with "ab". The argument is bound as a parameter, but a % or _ typed by
        // the user still acts as a wildcard.
        if(searchText != null && !searchText.equals("")) {
            String searchQuery = searchText + "%";
            loader = new CursorLoader(this,
                    CheckRatesTable.COUNTRY_URI,
                    CountryQuery.projection,
                    "destinationName LIKE ?",
                    new String[]{searchQuery},
                    "_id asc");

        }
        else {
            loader = new CursorLoader(this,
                    CheckRatesTable.COUNTRY_URI,
                    CountryQuery.projection,
                    CountryQuery.selection,
                    null,
                    "_id asc");
        }

        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search_bar, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search field opens straight away. Collapsing it, for example with its back arrow,
        // closes the whole activity.
        MenuItemCompat.expandActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                AppLog.logDebug(4, "OutgoingCountryListActivity", "onMenutItemActionCollapse called");
                OutgoingCountryListActivity.this.onBackPressed();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLog.logDebug(4, "OutgoingCountryListActivity", "onMenuItemActionExpand called");
                return true;
            }
        });

        // Configure the search info and listener
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the clicked row's _id. The result URI is built on CONTENT_URI, not on the
        // COUNTRY_URI the list was loaded from, so id 42 gives CONTENT_URI + "/42".
        Uri contactUri = Uri.parse(CheckRatesTable.CONTENT_URI + "/" + id);
        AppLog.logDebug(4, "OutgoingCountryListActivity", "Search URI:" + contactUri);
        Intent data = new Intent();
        data.putExtra("country_uri", contactUri);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCountriesLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Save search text
        searchText = newText;

        // Reset the loader to start a new query
        try {
            // Restarting the loader discards the previous query, so every keystroke runs a fresh
            // query with the new searchText.
            getSupportLoaderManager().restartLoader(0, null, this);
        } catch (Exception ex) {
            AppLog.logWarning(5, "OutgoingCountryListActivity", ex);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing needs to happen when the user submits the search string. Filtering is performed on every text change.
        return false;
    }

    /**
     * Text is bound by SimpleCursorAdapter; each row's flag is chosen by country ISO and name.
     */
    private class CountryCursorAdapter extends SimpleCursorAdapter {

        private final LayoutInflater inflater;
        private Context context;

        /**
         * Standard constructor.
         *
         * @param context The context.
         * @param layout The resource ID of the layout file containing the view to use when instantiating views.
         * @param cursor The cursor from which to get the data.
         * @param from A list of column names representing the data to bind to the UI.
         * @param to The views that should display column in the "from" parameter.
         * @param flags Flags used to determine the behavior of the adapter.
         */
        public CountryCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * "Binds" the data from the cursor to the child views in the item.
         *
         * @param view The inflated List Item View used to display the data.
         * @param context The context.
         * @param cursor A cursor pointing at the data to be displayed.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // The holder is set in newView. The flag view is looked up again on every bind.
            ViewHolder holder = (ViewHolder) view.getTag();

            String country = cursor.getString(cursor.getColumnIndexOrThrow("countryISO"));
            String destinationName = cursor.getString(cursor.getColumnIndexOrThrow("destinationName"));

            holder.flagView = (ImageView) view.findViewById(R.id.flagImageView);

            //show flag
            String key = AppUtils.normalizeKey(country, destinationName);
            String res = "drawable/" + key;

            // A missing drawable falls back to noflag, so a recycled row never keeps the previous
            // row's flag.
            int id = getResources().getIdentifier(res, null, AppUtils.getAppPackageName(this.context));
            if(id != 0) {
                holder.flagView.setImageResource(id);
            }
            else {
                //set flag to none drawable
                holder.flagView.setImageResource(R.drawable.noflag);
            }
        }

        private class ViewHolder {
            ImageView flagView;
            TextView nameView;
        }

        /**
         * Inflates a View that will be inserted into the ListView to represent one of the items in the adapter.
         *
         * @param context The context.
         * @param cursor A cursor pointing at the data to be displayed.
         * @param viewGroup The eventual parent of this new View.
         * @return A newly inflated View to add to the UI.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Inflate the view for this list item
            View view = inflater.inflate(R.layout.country_row_flag, viewGroup, false);
            // Rows come from country_row_flag, not the layout given to the constructor. That
            // layout must contain R.id.countryName for the from/to binding and R.id.flagImageView
            // for bindView.
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.countryName);
            view.setTag(holder);
            return view;
        }
    }
}
