/*
 * Shows the roaming packages passed in "IncomingPackList" and lets the user choose one offer and a
 * number of days before moving on to ConfirmPackagesFragment. Packages are matched by type: type 1
 * is the incoming pack and type 2 the outgoing pack. onCreateView binds the views, sets up a 1–31
 * day picker and calls showPacks. showPacks shows the incoming offer alone, a no-package message,
 * or both offers. onClick records which offer layout was tapped, and on submit it passes that
 * choice, the days and the matching packs on.
 */
package com.welnelin.app.roamingpackage;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChoosePackageFragment extends Fragment implements View.OnClickListener {
    ArrayList<RoamingPackageModel> packs;
    private RelativeLayout packageLayout;
    private LinearLayout pack1Layout;
    private LinearLayout pack2Layout;
    private TextView incomingPackName;
    private TextView outgoingPackName1;
    private TextView outgoingPackName2;
    private TextView incomingPriceView;
    private TextView outgoingPriceView;
    private TextView noPackMessage;
    private LinearLayout daysPickerLayout;
    private Button submitButton;
    /**
     * Null until the picker is moved. Submit then falls back to the picker minimum.
     */
    private String days = null;
    private NumberPicker daysPicker;
    private View divider;
    /**
     * 1 means the first layout (incoming only), 3 means the second layout (incoming plus
     * outgoing). The value stays 0 until a layout is tapped.
     */
    private int selectedPack;
    /**
     * Null until a layout is tapped. It is sent as the analytics "Action".
     */
    String action = null;

    /**
     * Find roaming package by type from a list of packages
     *
     * @return the first package of the given type, or null if there is none
     */
    public static RoamingPackageModel findPackByType(ArrayList<RoamingPackageModel> packList, int type) {
        AppLog.logDebug(5, "ChoosePackageFragment", "RoamingPackageModel");
        AppLog.logDebug(5, "ChoosePackageFragment", "type: " + type);
        RoamingPackageModel pack;
        // Linear scan that returns the first match. An empty list, or a list without that type,
        // yields null.
        for (int counter = 0; counter < packList.size(); counter++) {
            pack = packList.get(counter);
            if (pack.getType() == type) {
                AppLog.logDebug(5, "ChoosePackageFragment", "packId: " + pack.getPackId());
                AppLog.logDebug(5, "ChoosePackageFragment", "pack type: " + pack.getType());
                return pack;
            }
        }
        return null;
    }

    /**
     * Show packages in user control
     */
    public void showPacks(ArrayList<RoamingPackageModel> packs) {

        // With a single package that is type 2, only the no-package message is shown. Any other
        // single package is looked up as type 1 and shown as the only offer, with the second
        // layout and its divider hidden.
        if (packs.size() == 1) {
            if (Integer.valueOf(packs.get(0).getType()) == 2) {
                packageLayout.setVisibility(View.GONE);
                noPackMessage.setVisibility(View.VISIBLE);
            } else {
                RoamingPackageModel incomingPack = findPackByType(packs, 1);
                String incomingPackLabel = getString(R.string.in_pack_text) + " " + AppUtils.getCountryName(getActivity(), incomingPack.getPackName()) + " " + getString(R.string.txt_sim);
                incomingPackName.setText(incomingPackLabel);
                float incomingPackPrice = incomingPack.getPrice();
                incomingPriceView.setText("$" + AppUtils.formatFloat(incomingPackPrice) + getString(R.string.txt_per_day));

                pack2Layout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
        } else {
            // With more than one package, both the type-1 and the type-2 pack are looked up.
            RoamingPackageModel incomingPack = findPackByType(packs, 1);
            RoamingPackageModel outgoingPack = findPackByType(packs, 2);
            String incomingPackLabel = getString(R.string.in_pack_text) + " " + AppUtils.getCountryName(getActivity(), incomingPack.getPackName()) + " " + getString(R.string.txt_sim);
            incomingPackName.setText(incomingPackLabel);
            // The second offer repeats the incoming label as its first line, followed by a "call
            // to" line for the outgoing pack.
            String packHeader1 = getString(R.string.in_pack_text) + " " + AppUtils.getCountryName(getActivity(), incomingPack.getPackName()) + " " + getString(R.string.txt_sim);
            outgoingPackName1.setText(packHeader1);
            String packHeader2 = getString(R.string.in_call_to_text) + " " + AppUtils.getCountryName(getActivity(), outgoingPack.getPackName());
            outgoingPackName2.setText(packHeader2);
            float incomingPackPrice = incomingPack.getPrice();
            incomingPriceView.setText("$" + AppUtils.formatFloat(incomingPackPrice) + getString(R.string.txt_per_day));
            // The second offer's daily price is the sum of both packs. For example, incoming 2.5
            // plus outgoing 1.0 displays 3.5, as formatted by AppUtils.formatFloat.
            float outgoingPackPrice = outgoingPack.getPrice() + incomingPackPrice;
            outgoingPriceView.setText("$" + AppUtils.formatFloat(outgoingPackPrice) + getString(R.string.txt_per_day));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_pack_1:
                // The tapped layout is tinted and dimmed while the other is reset, so only one
                // offer looks chosen. Either tap reveals the day picker and the submit button.
                pack1Layout.setBackgroundColor(Color.parseColor("#60A6A6A6"));
                pack1Layout.setAlpha(0.5f);
                pack2Layout.setBackgroundColor(Color.TRANSPARENT);
                pack2Layout.setAlpha(1.0f);
                daysPickerLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                selectedPack=1;
                action="Package Chosen";
                break;
            case R.id.layout_pack_2:
                pack2Layout.setBackgroundColor(Color.parseColor("#80A6A6A6"));
                pack2Layout.setAlpha(0.5f);
                pack1Layout.setBackgroundColor(Color.TRANSPARENT);
                pack1Layout.setAlpha(1.0f);
                daysPickerLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                selectedPack=3;
                action="Package Chosen";
                break;
            case R.id.btnSubmit:
                //Handle submit click
                if(days == null){
                    // The value change listener sets days only when the picker moves, so an
                    // untouched picker submits its minimum of 1.
                    days = String.valueOf(daysPicker.getMinValue());
                }
                Fragment confirmPackagesFragment = new ConfirmPackagesFragment();
                Bundle data = new Bundle();
                data.putInt("packs",selectedPack);
                data.putString("days",days);
                // The incoming-only offer forwards just the type-1 pack. The combined offer
                // forwards the list as received.
                if(selectedPack == 1){
                    ArrayList<RoamingPackageModel> tempPackList = new ArrayList<>();
                    tempPackList.add(findPackByType(packs,1));
                    data.putParcelableArrayList("IncomingPackList", tempPackList);
                }
                else{
                    data.putParcelableArrayList("IncomingPackList", packs);
                }

                confirmPackagesFragment.setArguments(data);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container, confirmPackagesFragment);
                transaction.addToBackStack(null);
                transaction.commit();

                // Logged after the transaction is committed, together with the chosen day count.
                Map<String,String> packEventData = new HashMap<>();
                packEventData.put("Action",action);
                packEventData.put("Days",days);
                AnalyticsTracker.logEvent("Roaming Package", packEventData);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(5, "ChoosePackageFragment", "On create view");
        View view = inflater.inflate(R.layout.fragment_incoming_package, container, false);
        // The empty list is replaced at once by the argument list, so the arguments must carry
        // "IncomingPackList", as PackageHandler supplies.
        packs = new ArrayList<>();
        Bundle args = getArguments();
        packs = args.getParcelableArrayList("IncomingPackList");
        pack1Layout = (LinearLayout)view.findViewById(R.id.layout_pack_1);
        pack1Layout.setOnClickListener(this);
        pack2Layout = (LinearLayout)view.findViewById(R.id.layout_pack_2);
        pack2Layout.setOnClickListener(this);
        packageLayout = (RelativeLayout)view.findViewById(R.id.packageLayout);
        noPackMessage = (TextView)view.findViewById(R.id.noPackMessage);
        incomingPackName = (TextView)view.findViewById(R.id.incomingPackName);
        incomingPriceView = (TextView)view.findViewById(R.id.incomingPackPrice);
        outgoingPackName1 = (TextView)view.findViewById(R.id.outgoingPackName1);
        outgoingPackName2 = (TextView)view.findViewById(R.id.outgoingPackName2);
        outgoingPriceView = (TextView)view.findViewById(R.id.outgoingPackPrice);
        daysPickerLayout = (LinearLayout)view.findViewById(R.id.daysPickerLayout);
        submitButton = (Button)view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        daysPicker = (NumberPicker)view.findViewById(R.id.numberPicker);
        // Days range from 1 to 31, and the wheel wraps from 31 back to 1.
        daysPicker.setMinValue(1);
        daysPicker.setMaxValue(31);
        daysPicker.setWrapSelectorWheel(true);
        daysPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                days = String.valueOf(newVal);
            }
        });
        divider = view.findViewById(R.id.divider_2);
        // Reset on every view creation, so a value picked earlier is not reused when the view is
        // rebuilt after Back.
        days=null;
        showPacks(packs);
        return view;
    }
}
