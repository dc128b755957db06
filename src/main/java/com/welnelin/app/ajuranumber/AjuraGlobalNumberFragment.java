/*
 * Shows the global-number packages offered for one country, asks the user to confirm one, and
 * posts a purchase request for it. onCreateView reads the package list, ISO code and document flag
 * from the fragment arguments, fills the list and flag, and routes taps to showConfirmDialog. A
 * confirmed tap that the stored balance covers calls purchaseNumber. The HTTP reply lands in
 * NumberRequestCallback, which stores the new number through AjuraNumberUtils and posts a message
 * to NumberResultHandler. That handler replaces this screen with SubscribedAjuraNumberFragment; it
 * is attached in onCreate, detached in onDestroy, and held and released in onPause and onResume.
 */
package com.welnelin.app.ajuranumber;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AjuraGlobalNumberFragment extends Fragment {

    public static String TAG = "AjuraGlobalPackageList";
    /**
     * Argument keys read in onCreateView; whoever builds this fragment's arguments Bundle must use
     * the same keys.
     */
    public static String GLOBAL_PACK_LIST_KEY = "GlobalPackList";
    public static String DOC_REQUIRED_KEY = "is_doc_required";

    ArrayList<AjuraGlobalNumberPackage> packages;

    /**
     * The country fields are filled in onCreateView; renewalDate and didNumber are set only from a
     * purchase reply that parses.
     */
    private String countryName = null,countryIso = null, renewalDate = null, didNumber = null;

    private TextView countryNameView, documentationRequiredView;
    private ImageView flagView;
    /**
     * Shared between the HTTP callback, which posts the success message to it, and the lifecycle
     * methods, which attach, hold, release and detach it.
     */
    private NumberResultHandler handler = new NumberResultHandler();
    boolean docRequired = false;

    /**
     * Reads countryNameView, flagView, countryName and countryIso, so it must run after
     * onCreateView has bound the views and derived the name.
     */
    public void showCountryFlag() {

        countryNameView.setText(countryName);

        flagView.setVisibility(View.VISIBLE);

        String resIdentifier = AppUtils.normalizeKey(countryIso,countryName);

        // getIdentifier returns 0 when no drawable has the normalized key, and that case falls
        // back to the noflag image below.
        int flagResId = getResources().getIdentifier(
                "drawable/"+ resIdentifier,
                null, AppUtils.getAppPackageName((Context) getActivity()));

        if (flagResId != 0) {
            flagView.setImageResource(flagResId);
        } else {
            flagView.setImageResource(R.drawable.noflag);
        }
    }

    /**
     * Builds the JSON body from the stored user id, the country ISO and the chosen day count, then
     * posts it with a progress dialog; the reply goes to a new NumberRequestCallback. If building
     * the body throws JSONException, the exception is only logged and no request is sent.
     */
    public void purchaseNumber(String temporalDaysSelected){

        JSONObject   requestBody = new JSONObject();
        try {
            requestBody.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            requestBody.put("serviceid", 2);
            requestBody.put("countryISO", countryIso);
            requestBody.put("daysValid", temporalDaysSelected);

            ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());

            HttpPostTask.startPost(getActivity(),new NumberRequestCallback(),progressDialog,requestBody, ApiEndpoints.subscribeAzuraUrl);

        } catch (JSONException e) {
           AppLog.logWarning(5, TAG, e);
        }

    }

    /**
     * Shows a yes/no dialog anchored to the bottom of the screen and spanning its width,
     * describing the package. sub_days must be a whole-number string, because Integer.valueOf
     * throws on anything else.
     */
    public void showConfirmDialog(final String sub_days, final String price) {

        final Dialog mDialog = new Dialog(getActivity(),R.style.DialogSlideAnim);
        mDialog.setContentView(R.layout.dialog_yes_no);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.setCancelable(false);

        TextView title = (TextView) mDialog.findViewById(R.id.textTitleContent);
        TextView message = (TextView) mDialog.findViewById(R.id.textMessageContent);
        Button buttonYes = (Button) mDialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) mDialog.findViewById(R.id.buttonNo);

        buttonYes.setText(getString(R.string.txt_confirm));
        buttonNo.setText(getString(R.string.dismiss));

        title.setText(getString(R.string.ajuranumber));

        // Integer division by 30. For example, 29 days gives 0 months, which matches no branch
        // below, so the length text stays empty and the analytics action stays null; 400 days
        // gives 13 months.
        int sub_months = Integer.valueOf(sub_days) / 30;

        String temporalMonthsSelected = "";
        String actionValue = null;

        if (sub_months == 1) {
            temporalMonthsSelected = sub_months + getString(R.string.txt_month);
            actionValue = "1mn";
        } else if (sub_months > 1 && sub_months < 12) {
            temporalMonthsSelected = sub_months + getString(R.string.txt_months);
            actionValue = sub_months + "mn";
        } else if (sub_months >= 12) {
            int sub_years = sub_months / 12;
            int mod_months = sub_months % 12;
            if (mod_months == 0) {
                actionValue = sub_years + "yr";
                temporalMonthsSelected = sub_years + getString(R.string.txt_year);
            }else{
                actionValue = sub_years + "yr" + mod_months + "mn";
                temporalMonthsSelected = sub_years + getString(R.string.txt_year) + mod_months + getString(R.string.txt_month);
            }
        }

        String messageContent = getString(R.string.txtajurapack) + " "
                + countryName + " " + getString(R.string.txtajurapacky1)
                + " " + temporalMonthsSelected + getString(R.string.txtajurapacky2)
                + " $" + price + " " + getString(R.string.txtajurapacky3);

        message.setText(messageContent);

        // Copied to a final local so the click listener below can read it.
        final String finalTmpMonthsSelected = actionValue;

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price is compared with the balance read from AppSharedPreferences. A price
                // above that balance shows the low-balance dialog and sends nothing.
                Float availableBalance = AppSharedPreferences.getBalance(getActivity());
                Float amount = Float.valueOf(price);
                if (Float.compare(amount, availableBalance) > 0) {
                    AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal), "Ajura Global Number");
                } else {

                    Map<String, String> params = new HashMap<>();
                    params.put("Action", finalTmpMonthsSelected);
                    params.put("Days", sub_days);

                    AnalyticsTracker.logEvent("Ajura Global Number", params);

                    purchaseNumber(sub_days);
                }

                // The dialog closes in both branches, including right after a purchase request has
                // been started.
                mDialog.dismiss();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();

                Map<String, String> params = new HashMap<>();
                params.put("Action", "Cancel");
                AnalyticsTracker.logEvent("Ajura Global Number", params);
            }
        });

        mDialog.show();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Links the handler to the hosting activity; onDestroy undoes this.
        handler.attachActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_ajuraglobalpack, container, false);

        countryNameView = (TextView) fragmentView.findViewById(R.id.countryNameTextView);
        documentationRequiredView = (TextView) fragmentView.findViewById(R.id.documentation_required);
        flagView = (ImageView) fragmentView.findViewById(R.id.flagImageView);

        packages = new ArrayList<>();

        Bundle args = getArguments();
        // getArguments must not be null here; the list stored under GLOBAL_PACK_LIST_KEY replaces
        // the empty list created just above.
        packages = args.getParcelableArrayList(GLOBAL_PACK_LIST_KEY);
        countryIso = args.getString("countryISO");
        docRequired = args.getBoolean(DOC_REQUIRED_KEY);
        AppLog.logDebug(5,TAG,"isDocRequired:"+docRequired);

        // The name is derived from the ISO code, and showCountryFlag and showConfirmDialog both
        // read it later.
        countryName = AppUtils.getCountryName(getActivity(),countryIso);

        GlobalPackArrayAdapter adapter = new GlobalPackArrayAdapter(getActivity(),R.layout.row_globalpacklist,packages);

        ListView packListView = (ListView) fragmentView.findViewById(R.id.globalPackListView);
        packListView.setAdapter(adapter);
        packListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes packages directly, because the adapter was built on
                // this same list.
                AjuraGlobalNumberPackage pack = packages.get(position);
                String sub_days = pack.getDays();
                String price = pack.getPrice();

                showConfirmDialog(sub_days, price);
            }
        });

        // The terms link appears only when the arguments flag documents as required. Tapping it
        // opens a browser view when the network is available and shows an OK dialog otherwise.
        if(docRequired) {
            documentationRequiredView.setVisibility(View.VISIBLE);
            documentationRequiredView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable((Context) getActivity())) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://app.example/website/global-number-subscription/terms-and-conditions")));
                    } else {
                        AppUtils.showOkDialog(getActivity(),
                                getActivity().getString(R.string.title_connectivity_issue),
                                getActivity().getString(R.string.internet_not_available));
                    }
                }
            });
        }

        showCountryFlag();

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with releaseQueue in onResume around the paused period.
        handler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.releaseQueue();
    }

    /**
     * Handles the success message by replacing this screen with SubscribedAjuraNumberFragment,
     * which receives the message's Bundle as its arguments.
     */
    class NumberResultHandler extends QueuedHandler {

        @Override
        protected final void deliverMessage(FragmentActivity activity, Message msg) {

            activity.getSupportFragmentManager().popBackStack();

            SubscribedAjuraNumberFragment fragment = new SubscribedAjuraNumberFragment();
            fragment.setArguments(msg.getData());

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(null);

            // These pops, like the one above, are queued before the commit, so they run before the
            // replace. They remove the current entry, then every entry down to and including
            // MY_AJURA_NUMBER_LIST, then one more, and the new fragment is added on top of what
            // remains.
            fm.popBackStack("MY_AJURA_NUMBER_LIST",FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.popBackStack();

            transaction.commit();
        }
    }

    public class NumberRequestCallback implements HttpPostTask.PostResultListener {

        /**
         * A timeout shows a connectivity dialog and logs no analytics. A null reply or a literal
         * {} counts as a server failure. Any other reply is parsed for renewalDate and didNumber.
         */
        @Override
        public void onRequestComplete(boolean timeout, String result) {

            AppLog.logDebug(5, TAG, "result:" + result);

            Map<String, String> params = new HashMap<>();

            if (timeout) {
                AppUtils.showOkDialog(getActivity(),
                        getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));

            } else {

                if (result != null && !result.equalsIgnoreCase("{}")) {

                    // The balance refresh starts before parsing, so it runs even when the reply
                    // turns out to be unusable.
                    BalanceFetcher fetcher = new BalanceFetcher(getActivity());
                    fetcher.fetchBalance();

                    // A reply that is not JSON or lacks a key is treated as a server failure, and
                    // nothing is stored.
                    try {
                        JSONObject response = new JSONObject(result);
                        renewalDate = response.getString("renewalDate");
                        didNumber = response.getString("didNumber");
                    } catch (JSONException e) {
                        AppLog.logWarning(5, TAG, e);
                        AppUtils.showOkDialog(getActivity(),
                                getString(R.string.title_server_error),
                                getString(R.string.server_error));

                        params.put("Action", "Failed");
                        AnalyticsTracker.logEvent("Ajura Global Number", params);
                        return;
                    }

                    String msisdn = AppSharedPreferences.getUserId(getActivity());

                    AjuraNumberModel ajuraNumberModel = new AjuraNumberModel(didNumber,
                            msisdn, countryIso, renewalDate, 0);

                    // insertNumber skips the write when the number or ISO is null, but the success
                    // message below is sent either way.
                    AjuraNumberUtils.insertNumber(getActivity(), ajuraNumberModel);

                    AppLog.logInfo(5, TAG, result);

                    Message done = new Message();
                    Bundle data = new Bundle();

                    // This Bundle becomes SubscribedAjuraNumberFragment's arguments in
                    // deliverMessage.
                    data.putParcelable("ajura_number_model", ajuraNumberModel);

                    done.setData(data);
                    handler.sendMessage(done);

                    params.put("Action", "Successful");
                    AnalyticsTracker.logEvent("Ajura Global Number", params);

                } else {
                    AppUtils.showOkDialog(getActivity(),
                            getString(R.string.title_server_error),
                            getString(R.string.server_error));

                    params.put("Action", "Failed");
                    AnalyticsTracker.logEvent("Ajura Global Number", params);
                }

            }

        }

    }
}
