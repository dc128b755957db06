/*
 * Shows the user's current roaming packs and lets them buy an add-on pack, extend, or choose
 * another country. onCreateView takes the list from the "roaming_package" argument. When that list
 * is missing or empty, it calls fetchPackages, whose PackageListCallback parses the reply and
 * passes it to showPackages. showPackages fills in the incoming pack and stores the type-2 pack in
 * selectedPackage. showUpsellDialog, purchaseUpsell and UpsellCallback later read that field.
 * After a successful upsell the balance is refreshed, and tapping continue on the success dialog
 * fetches the list again so the screen redraws from server data.
 */
package com.welnelin.app.roamingpackage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreateView registers this fragment as the click listener of its three buttons, and onClick
 * dispatches on the view id.
 */
public class RoamingPackageFragment extends Fragment implements View.OnClickListener {

    private LinearLayout upsellContainer;
    private LinearLayout outgoingContainer;
    private TextView incomingPackNameText, outgoingPackNameText, upsellPackNameText;
    private TextView incomingStartText, incomingExpireText;
    private TextView outgoingStartText, outgoingExpireText;

    private Button extendButton;
    private Button chooseAnotherButton;
    private Button upsellButton;

    /**
     * Hidden by fetchPackages while a request is pending and made visible again by showPackages,
     * so a failed fetch leaves the content hidden.
     */
    RelativeLayout mainLayout = null;
    /**
     * Survives view recreation because it lives on the fragment instance. It is filled from the
     * arguments or from the server reply, and openExtendPackage passes it on unchanged.
     */
    ArrayList<RoamingPackageModel> packages = null;
    /**
     * The type-2 pack found by the last showPackages call, or null when the list has none; the
     * upsell dialog, purchase and success handler all read it.
     */
    RoamingPackageModel selectedPackage = null;


    /**
     * Requires selectedPackage to be set by showPackages beforehand, since its count, price and id
     * are read directly.
     */
    private void showUpsellDialog() {
        String title = getString(R.string.confirmation);
        // The count times the per-unit price. For example, 7 and 1.5 give 10.5, which the message
        // shows as "$10.5". The same count is printed as the number of days.
        float totalPrice=selectedPackage.getSmsCount()*selectedPackage.getPrice();
        String message = getString(R.string.upsell_msg)+" "+
                AppUtils.getCountryName( getActivity() , AppSharedPreferences.getCountryIso(getActivity()) )+"\n\n"+
                getString(R.string.duration)+" "+selectedPackage.getSmsCount()+" "+getString(R.string.days)+
                "\n\n$"+totalPrice+" "+ getString(R.string.will_be_deducted);
        final YesNoDialog dialog = new YesNoDialog(getActivity(), title, message,
                getString(R.string.confirm), getString(R.string.cancel));
        // Yes starts the purchase before closing the dialog; the request then shows its own
        // progress dialog.
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseUpsell();
                dialog.dismiss();
            }
        });
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Sends tnumber, userTask "upsell" and a one-element packs array holding the selected pack id.
     * The reply goes to UpsellCallback. If building the JSON fails, the stack trace is printed and
     * no request is sent.
     */
    private void purchaseUpsell() {
        if(selectedPackage!=null){

            JSONArray arr=new JSONArray();
            arr.put(selectedPackage.getPackId());

            JSONObject obj=new JSONObject();
            try {
                obj.put("tnumber",AppSharedPreferences.getUserId( getActivity() ));
                obj.put("userTask","upsell");
                obj.put("packs",arr);

                final ProgressDialog progressDialog=HttpPostTask.createProgressDialog( getActivity() );
                HttpPostTask.startPost( getActivity() , new UpsellCallback() , progressDialog , obj , ApiEndpoints.choosePackAltUrl );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the extend screen with the same list under the key this fragment reads. The
     * transaction is put on the back stack so Back returns here.
     */
    private void openExtendPackage() {

        AppLog.logDebug(Log.WARN,"RoamingPackageFragment","extendPackage");

        // With no list loaded, the tap only writes a log line and the screen does not change.
        if(packages==null){
            AppLog.logDebug(Log.WARN,"RoamingPackageFragment","packlist null");

        }else{
            ExtendPackageFragment extendPackageFragment =
                    new ExtendPackageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("roaming_package", packages);
            extendPackageFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, extendPackageFragment, "ChooseCountryFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens the country chooser with an empty argument bundle; the back-stack entry lets Back
     * return to this screen.
     */
    private void openChooseCountry(){
        AppLog.logDebug( Log.WARN , "RoamingPackageFragment" , "chooseCountry" );
        ChooseCountryFragment chooseCountryFragment = new ChooseCountryFragment();
        Bundle bundle = new Bundle();
        chooseCountryFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, chooseCountryFragment, "ChooseCountryFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Also used to refresh after a successful upsell. The layout stays hidden until
     * PackageListCallback either shows the new list or leaves the screen.
     */
    public void fetchPackages() {
        mainLayout.setVisibility( View.GONE );
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("tnumber",AppSharedPreferences.getUserId( getActivity() ));
            final ProgressDialog progressDialog=HttpPostTask.createProgressDialog( getActivity() );
            HttpPostTask.startPost( getActivity(), new PackageListCallback() , progressDialog , jsonObject , ApiEndpoints.getUserPackAltUrl );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the list to hold a pack of type 1. Without a pack of type 2 neither the outgoing pack
     * nor the upsell is shown.
     */
    public void showPackages(ArrayList<RoamingPackageModel> packagesList) {
        AppLog.logDebug( Log.WARN , "RoamingPackageFragment" , "showPackages" );
        mainLayout.setVisibility(View.VISIBLE);

        // Both the incoming name line and its two dates come from this single pack.
        RoamingPackageModel pack = ChoosePackageFragment.findPackByType(packagesList, 1);

        String text = getString(R.string.in_pack_text) + " " + AppUtils.getCountryName(getActivity(), pack.getPackName())+ " " +getString(R.string.txt_sim);
        incomingPackNameText.setText(text);

        long milliSeconds=pack.getStartTime();
        CalendarDate calendarStart=new CalendarDate( milliSeconds );
        // Builds a year-month-day string with the month value raised by one and passes it to
        // formatDateDisplay. The expire date and both outgoing dates follow the same steps.
        String incomingStartDate = calendarStart.getYear() + "-" + (calendarStart.getMonth() + 1) + "-" + calendarStart.getDay();
        incomingStartDate = AppUtils.formatDateDisplay(incomingStartDate);
        text=getString(R.string.start)+" "+incomingStartDate;
        incomingStartText.setText( text );

        milliSeconds=pack.getEndTime();
        CalendarDate calendarEnd=new CalendarDate( milliSeconds );
        String incomingEndDate = calendarEnd.getYear() + "-" + (calendarEnd.getMonth() + 1) +"-" + calendarEnd.getDay();
        incomingEndDate = AppUtils.formatDateDisplay(incomingEndDate);
        text=getString(R.string.expire)+" "+incomingEndDate;
        incomingExpireText.setText(text);


        // Replaced on every call, so a refetch after an upsell picks up the server's new state of
        // the type-2 pack.
        selectedPackage = ChoosePackageFragment.findPackByType(packagesList, 2);

        // Three cases: no type-2 pack hides both sections, an unselected one offers the upsell,
        // and a selected one shows its name and dates as an outgoing pack.
        if( selectedPackage == null )
        {
            outgoingContainer.setVisibility(View.GONE);
            upsellContainer.setVisibility(View.GONE);
        }
        else if( !selectedPackage.isSelected() )
        {
            outgoingContainer.setVisibility(View.GONE);
            upsellContainer.setVisibility(View.VISIBLE);

            text = getString(R.string.add_call_to_text) + " " + AppUtils.getCountryName(getActivity(), selectedPackage.getPackName());
            upsellPackNameText.setText(text);
            // The button shows the single per-unit price with a per-day suffix, while the
            // confirmation dialog shows that price multiplied by the count.
            text = getString(R.string.pay) + " $" + AppUtils.formatFloat(selectedPackage.getPrice())+getString( R.string.txt_per_day );
            upsellButton.setText(text);
        }
        else
        {
            outgoingContainer.setVisibility(View.VISIBLE);
            upsellContainer.setVisibility(View.GONE);

            text = getString(R.string.in_call_to_text) + " " + AppUtils.getCountryName(getActivity(), selectedPackage.getPackName());
            outgoingPackNameText.setText(text);

            milliSeconds=selectedPackage.getStartTime();
            calendarStart=new CalendarDate( milliSeconds );
            String startDate = calendarStart.getYear() + "-" + (calendarStart.getMonth() + 1) + "-" + calendarStart.getDay();
            startDate = AppUtils.formatDateDisplay(startDate);
            text=getString(R.string.start)+" "+startDate;
            outgoingStartText.setText( text );

            milliSeconds=selectedPackage.getEndTime();
            calendarEnd=new CalendarDate( milliSeconds );
            String expireDate = calendarEnd.getYear() + "-" + (calendarEnd.getMonth() + 1) +"-" + calendarEnd.getDay();
            expireDate = AppUtils.formatDateDisplay(expireDate);
            text=getString(R.string.expire)+" "+expireDate;
            outgoingExpireText.setText( text );
        }
    }



    @Override
    public void onClick(View v)
    {
        switch ( v.getId() )
        {
            case R.id.button_upsell:
                showUpsellDialog();
                break;

            case R.id.extendPackage:
                openExtendPackage();
                break;

            case R.id.chooseAnotherPackage:
                // Leaving for another country asks first. Yes opens the chooser and then closes
                // the dialog, and No only closes it.
                final YesNoDialog dialog = new YesNoDialog(getActivity(), getString(R.string.confirmation),
                        getString(R.string.already_have_roam_pack), getString(R.string.btn_yes), getString(R.string.btn_no));
                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChooseCountry();
                        dialog.dismiss();
                    }
                });
                dialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

        }
    }


    /**
     * Disables the host's drawer while this screen is shown. Any exception, such as a host that is
     * not MainActivity, is logged and creation continues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            ((MainActivity)getActivity()).setDrawerEnabled(false);
        }
        catch ( Exception exception )
        {
            AppLog.logWarning(Log.WARN, "RoamingPackageFragment", exception);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_roaming_package, container, false);

        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        upsellContainer = (LinearLayout) rootView.findViewById(R.id.upsellLayout);
        outgoingContainer = (LinearLayout) rootView.findViewById(R.id.outgoingLayout);

        incomingPackNameText = (TextView) rootView.findViewById(R.id.incomingPackName);
        outgoingPackNameText = (TextView) rootView.findViewById(R.id.outgoingPackName);
        upsellPackNameText = (TextView) rootView.findViewById(R.id.upsell_pack_name);

        incomingStartText = (TextView) rootView.findViewById(R.id.incomingStartDate);
        incomingExpireText = (TextView) rootView.findViewById(R.id.incomingExpireDate);
        outgoingStartText = (TextView) rootView.findViewById(R.id.outgoingStartDate);
        outgoingExpireText = (TextView) rootView.findViewById(R.id.outgoingExpireDate);

        extendButton = (Button) rootView.findViewById(R.id.extendPackage);
        chooseAnotherButton = (Button) rootView.findViewById(R.id.chooseAnotherPackage);
        upsellButton = (Button) rootView.findViewById(R.id.button_upsell);

        chooseAnotherButton.setOnClickListener(this);
        extendButton.setOnClickListener(this);
        upsellButton.setOnClickListener(this);

        // When the view is recreated on return from the back stack, the list already held is
        // reused and the arguments are not read again.
        if(packages==null){
            packages=getArguments().getParcelableArrayList("roaming_package");
        }

        // An empty list is treated like a missing one and triggers a server fetch instead of
        // drawing.
        if( packages==null || packages.size() == 0 )
        {
            fetchPackages();
        }
        else
        {
            showPackages(packages);
        }
        return rootView;
    }



    /**
     * Handles the pack list reply. A connection error is only logged, and the main layout stays
     * hidden. Unparsable JSON or a null result shows a server error and leaves this screen.
     */
    class PackageListCallback implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean connectionError, String result) {

            AppLog.logDebug(Log.WARN,"RoamingPackageFragment","result:"+result);

            // Only logged. Because fetchPackages hid the main layout, the screen stays blank until
            // the user leaves or something fetches again.
            if (connectionError) {
                AppLog.logDebug(Log.WARN,"RoamingPackageFragment", getActivity().getString(R.string.connection_error_message));
            } else {
                if (result != null) {
                    try{
                        // The parsed list replaces the field, so later extend taps and recreations
                        // use the server's data.
                        packages = JSONReader.parseUpsellAndCurrentPacks(result);
                        if( packages != null && packages.size() != 0 )
                        {
                            showPackages( packages );
                        }
                        else
                        {
                            // No packs means nothing to show, so this screen is popped and the
                            // country chooser is opened in its place.
                            getActivity().getSupportFragmentManager().popBackStack();//go back
                            openChooseCountry();
                        }
                    }
                    catch ( JSONException exception )
                    {
                        AppLog.logWarning( Log.WARN, "RoamingPackageFragment", exception );
                        AppUtils.showOkDialog( getActivity(), getString(R.string.title_server_error) , getString(R.string.server_error) );
                        getActivity().getSupportFragmentManager().popBackStack(); //go back
                    }

                } else {
                    AppUtils.showOkDialog( getActivity(), getString(R.string.title_server_error) , getString(R.string.server_error) );
                    getActivity().getSupportFragmentManager().popBackStack(); //go back
                }
            }
        }
    }


    /**
     * Handles the reply to purchaseUpsell, comparing the body as a plain string without regard to
     * case.
     */
    class UpsellCallback implements HttpPostTask.PostResultListener {

        @Override
        public void onRequestComplete(boolean connectionError, String result) {
            AppLog.logDebug(Log.WARN,"RoamingPackageFragment","result:"+result);

            // A connection error is only logged; no dialog tells the user the purchase was not
            // confirmed.
            if (connectionError) {
                AppLog.logDebug(Log.WARN,"RoamingPackageFragment",getActivity().getString(R.string.connection_error_message));
            }
            else
            {
                // A null reply or "fail" shows the server error. "success" and
                // "INSUFFICIENT_BALANCE" each get a dialog, and any other string shows nothing.
                if( result != null && !result.equalsIgnoreCase("fail") )
                {
                    if( result.equalsIgnoreCase("success") )
                    {

                        // mark the pack as started locally
                        selectedPackage.setStartTime( System.currentTimeMillis() );

                        // The balance refresh starts at once, independently of the success dialog
                        // below.
                        BalanceFetcher balanceFetcher =
                                new BalanceFetcher(getActivity());
                        balanceFetcher.fetchBalance();

                        final OkDialog dialog = new OkDialog( getActivity(), getString(R.string.title_roaming_package) ,
                                getString(R.string.upsell_success_message)+" "+
                                        AppUtils.getCountryName( getActivity() , selectedPackage.getPackName() )
                                , getString(R.string.txtcontinue) );
                        // The list is fetched again only when the user taps continue, and that
                        // fetch redraws the screen through showPackages.
                        dialog.setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fetchPackages();//refresh the packages
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    else if( result.equalsIgnoreCase("INSUFFICIENT_BALANCE") )
                    {
                        // Shown when the server reports the account cannot cover the upsell price.
                        AppUtils.showLowBalanceDialog( getActivity(), getString(R.string.ajurapacklowbal), null );
                    }
                }
                else
                {
                    AppUtils.showOkDialog( getActivity(), getString(R.string.title_server_error) , getString(R.string.server_error) );
                }
            }
        }
    }


}
