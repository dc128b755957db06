/*
 * Lists roaming rates from RoamingRatesTable in an expandable list, filtered by a country-name
 * prefix typed in the search field. Each text change stores the text and calls loadRates, which
 * queries again, rebuilds the adapter from a Country list and a Country-to-RoamingRate map, and
 * installs a group-expand listener. That listener keeps one group open, hides the keyboard and
 * logs an analytics event. When the query returns no rows, an error view replaces the list;
 * onCreateView does the first load with no filter.
 */
package com.welnelin.app.checkrates;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.subscription.Country;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoamingRatesFragment extends Fragment
{
    private static String TAG = "RoamingRatesFragment";
    private EditText searchField;
    private TextView errorView;

    private RoamingRatesListAdapter ratesAdapter;
    private ExpandableListView ratesList;
    /**
     * Position of the open group, or -1 when none is open.
     */
    private int expandedGroup = -1;

    private String searchText = null;
    /**
     * Rounds to at most two decimals, for example 1.456 becomes "1.46".
     */
    DecimalFormat rateFormat = new DecimalFormat("##.##");

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard hidden when the window takes focus, so it does not open for the
        // search field on arrival.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    TextWatcher searchWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Fires after every edit, so each keystroke runs a full query on the UI thread.
            searchText = s.toString();
            loadRates();
        }
    };

    private void loadRates()
    {
        String[] projection = new String[]{
                "_id",
                "countryName",
                "countryIso",
                "normalRates",
                "ajuraRates",
                "costSaved",
                "type"
        };

        String selection = null;
        String[] selectionArgs = null;

        // A null or empty search means no filter. Otherwise "In" becomes "In%", which matches
        // names that start with "In".
        if (searchText != null && !searchText.equals(""))
        {
            selection = "countryName LIKE ?";
            selectionArgs = new String[]{searchText + "%"};
        }

        AppLog.logDebug(5, TAG, "selection:" + selection);
        AppLog.logDebug(5, TAG, "selectionArgs:" + selectionArgs);

        Cursor cur = getActivity().getContentResolver().query(RoamingRatesTable.CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (cur != null && cur.getCount() != 0)
        {
            ratesList.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);

            List<Country> countries = new ArrayList<Country>();
            final HashMap<Country, RoamingRate> ratesHashMap = new HashMap<Country, RoamingRate>();

            // The cursor starts before the first row, so moveToNext visits every row from the
            // first.
            while (cur.moveToNext())
            {
                String countryName = cur.getString(cur.getColumnIndexOrThrow("countryName"));
                String countryIso = cur.getString(cur.getColumnIndex("countryIso"));
                float normalRates = cur.getFloat(cur.getColumnIndex("normalRates"));
                float ajuraRates = cur.getFloat(cur.getColumnIndex("ajuraRates"));
                float costSaved = cur.getFloat(cur.getColumnIndex("costSaved"));
                String callType = cur.getString(cur.getColumnIndex("type"));

                // Each row gets its own Country object, used both as the list entry and as the map
                // key.
                Country country = new Country();

                country.setCountryName(countryName);
                country.setCountryIso(countryIso);
                countries.add(country);

                ratesHashMap.put(country,
                        new RoamingRate(countryName, callType, rateFormat.format(normalRates), rateFormat.format(ajuraRates),
                                rateFormat.format(costSaved), countryIso));
            }

            // The adapter and expand listener are replaced on every reload.
            ratesAdapter = new RoamingRatesListAdapter(getActivity(), countries, ratesHashMap);
            ratesList.setAdapter(ratesAdapter);
            final List<Country> countryList = countries;
            ratesList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
            {

                @Override
                public void onGroupExpand(int groupPosition)
                {
                    AppLog.logDebug(4, TAG, "onGroupExpand: " + groupPosition);
                    AppUtils.hideKeyboard(getActivity());
                    // Keep only one group expanded at a time
                    if (expandedGroup != -1 && groupPosition != expandedGroup)
                        ratesList.collapseGroup(expandedGroup);
                    expandedGroup = groupPosition;

                    // countryList is the same list given to the adapter, so the group position
                    // indexes it directly.
                    Country country = countryList.get(groupPosition);

                    if (country != null && country.getCountryName() != null)
                    {
                        String countryName = country.getCountryName();

                        AppLog.logDebug(4, TAG, "countryName: " + countryName);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Action", "Roaming");
                        params.put("Visiting Country Name", countryName);

                        AnalyticsTracker.logEvent("Check Rates", params);
                    }
                }
            });
        } else
        {
            ratesList.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
        if (cur != null)
            cur.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_roaming_rates, container, false);

        searchField = (EditText) rootView.findViewById(R.id.search_country);
        searchField.addTextChangedListener(searchWatcher);

        errorView = (TextView) rootView.findViewById(R.id.error_view);
        ratesList = (ExpandableListView) rootView.findViewById(R.id.roaming_rates_list_view);
        // The null child indicator removes the child arrow, and the transparent child divider
        // hides the lines between children.
        ratesList.setChildIndicator(null);

        ratesList.setChildDivider(ContextCompat.getDrawable(getActivity(), R.color.transparent));
        loadRates();
        return rootView;
    }
}
