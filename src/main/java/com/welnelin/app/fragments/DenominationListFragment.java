/*
 * Lists the amounts passed in the arguments as "<currency> <key>" labels, in ascending key order,
 * and hands the chosen one back as a price-list URI to the fragment that opened it. onCreate reads
 * the "amount" map and the "currency" string and builds the label list once. onCreateView binds
 * that list to a ListView. A click returns the caller named by "caller_class_tag" to the
 * container, with the URI stored in its arguments under "uri".
 */
package com.welnelin.app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.database.calllog.PriceListTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DenominationListFragment extends Fragment {
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private HashMap<Integer, Float> amounts = null;
    private String currency;
    /**
     * Built once in onCreate. A ListView position indexes straight into this list.
     */
    ArrayList<String> denominations = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            amounts = (HashMap<Integer, Float>) args.getSerializable("amount");
            currency = args.getString("currency");
        }

        // TreeMap orders the keys ascending. For example, keys {50, 10, 20} with currency "EUR"
        // give "EUR 10", "EUR 20", "EUR 50". Only the keys are shown; the float values are not
        // used here.
        TreeMap<Integer, Float> sortedAmounts = new TreeMap<>(amounts);

        for (Map.Entry<Integer, Float> entry : sortedAmounts.entrySet()) {
            denominations.add(currency + " " + entry.getKey());
        }

        try {
            ((MainActivity) getActivity()).setDrawerEnabled(false);
        } catch (Exception ex) {
            AppLog.logWarning(5, "MTUDenominationListFragment", ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mtudenominationlist, container, false);
        listView = (ListView) rootView.findViewById(R.id.mtuDenominationListView);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, denominations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URI path is the displayed label itself, currency and space included, for
                // example CONTENT_URI + "/EUR 10".
                Uri uri_mtu_price = Uri.parse(PriceListTable.CONTENT_URI + "/" + denominations.get(position));

                String caller_class_tag = getArguments().getString("caller_class_tag");

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Same return path as the country list: pop this fragment, find the caller by tag,
                // then put it back in R.id.container.
                fm.popBackStack();
                Fragment frag = fm.findFragmentByTag(caller_class_tag);
                frag.getArguments().putParcelable("uri", uri_mtu_price);

                fm.beginTransaction().replace(R.id.container, frag, caller_class_tag).commit();
            }
        });
        return rootView;
    }
}
