/*
 * Shows the subscribed outcall packages and handles renewing them. onCreateView sets up the list
 * and starts loadPackages, whose reply refills the shared packages list that the adapter displays.
 * Each row's renew button goes through confirmRenew to renewOutPack, and its switch goes through
 * updateRenewStatus. Every reply handler first checks isAdded, because a reply can arrive after
 * the fragment has left its activity, and only then touches the views. A successful renewal
 * reloads the list and refreshes the balance.
 */
package com.welnelin.app.outcallpackages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's outcall packages (drawer item 5). Lists the packages bought (getSubOutPack) with their
 * country, expiry date and talk time left; each can be renewed (renewOutPack) and, where the server
 * allows it, set to renew by itself (updateRenewStatus). "Buy a package" opens
 * OutcallPackageFragment with the countries of these packages as "ACTIVE"; after a purchase that
 * screen comes back to this list by CALLER_CLASS_TAG.
 */
public class OutcallPackageListFragment extends Fragment {
    private static final String TAG = "OutcallPackageListFragment";

    /**
     * Fragment tag and back-stack name of this list (MainActivity). OutcallPackageFragment pops the
     * back stack to CALLER_CLASS_TAG after a purchase, so both name the same entry.
     */
    public static String OUTCALL_PACKAGES_TAG = "OutcallPackageListFragment";
    /**
     * Set from OUTCALL_PACKAGES_TAG when the class loads; a later assignment to either field does
     * not change the other.
     */
    public static String CALLER_CLASS_TAG = OUTCALL_PACKAGES_TAG;

    private Context context;
    private ListView packageListView;
    private TextView emptyMessage;
    private ProgressBar loadingBar;
    private PackageAdapter adapter;
    /**
     * Owned by this fragment and handed to the adapter as its backing list; it is refilled in
     * place, so the adapter shows the change after notifyDataSetChanged.
     */
    private List<OutcallPackageModel> packages = new ArrayList<OutcallPackageModel>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the requests and dialogs started from callbacks; the cast below fails when the
        // host is not MainActivity, which is only logged.
        context = getActivity();
        try {
            ((MainActivity) context).setDrawerEnabled(false);
        } catch (Exception e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_outcall_package_list, container, false);
        packageListView = (ListView) view.findViewById(R.id.outcallPackList);
        emptyMessage = (TextView) view.findViewById(R.id.outcallPackEmpty);
        loadingBar = (ProgressBar) view.findViewById(R.id.outcallPackLoading);
        Button buyButton = (Button) view.findViewById(R.id.buyOutcallPack);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackageShop();
            }
        });
        // Set before loadPackages so that the reply handler can call notifyDataSetChanged on it.
        adapter = new PackageAdapter(context, packages);
        packageListView.setAdapter(adapter);
        loadPackages();
        return view;
    }

    /**
     * Opens the package screen, telling it the countries the user already has a package for.
     */
    private void openPackageShop() {
        // Holds one ISO code per listed package, in list order; two packages for the same country
        // give that code twice.
        ArrayList<String> activeCountries = new ArrayList<String>();
        for (OutcallPackageModel pack : packages) {
            activeCountries.add(pack.getCountryIso());
        }
        Bundle args = new Bundle();
        args.putStringArrayList("ACTIVE", activeCountries);
        OutcallPackageFragment fragment = new OutcallPackageFragment();
        fragment.setArguments(args);
        // The country list finds the package screen again by this tag.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, OutcallPackageFragment.CALLER_CLASS_TAG);
        // Uses a null back-stack name, so pressing back returns to this list.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Builds the body shared by the package requests: the user id, plus packId when a package is
     * given. The list request passes null because it needs no package.
     */
    private JSONObject packageRequest(OutcallPackageModel pack) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tnumber", AppSharedPreferences.getUserId(context));
        if (pack != null) {
            json.put("packId", pack.getId());
        }
        return json;
    }

    private void loadPackages() {
        // Without a network no request is sent; the spinner is hidden and the current list stays
        // as it is.
        if (!AppUtils.isNetworkAvailable(context)) {
            loadingBar.setVisibility(View.GONE);
            AppUtils.showOkDialog(context, getString(R.string.title_connectivity_issue),
                    getString(R.string.internet_not_available));
            return;
        }
        // The spinner shows and the empty message hides until the reply handler decides again.
        loadingBar.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
        try {
            // The constant ends with a stray space; the endpoint is "getSubOutPack".
            HttpPostTask.startPost(context, new SubscribedPackagesCallback(), null, packageRequest(null),
                    ApiEndpoints.getSubOutPackUrl.trim());
        } catch (JSONException e) {
            AppLog.logWarning(5, TAG, e);
        }
    }

    /**
     * Reply of getSubOutPack: a JSON array of packages ("[]" or empty when there are none).
     */
    private class SubscribedPackagesCallback implements HttpPostTask.PostResultListener {
        @Override
        public void onRequestComplete(boolean error, String response) {
            AppLog.logDebug(5, TAG, "getSubOutPack result:" + response);
            // The reply can arrive after the fragment was removed; getString and the views need it
            // attached, so in that case the reply is dropped.
            if (!isAdded()) {
                return;
            }
            loadingBar.setVisibility(View.GONE);
            if (error) {
                AppUtils.showOkDialog(context, getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            } else if (response == null) {
                AppUtils.showOkDialog(context, getString(R.string.title_server_error), getString(R.string.server_error));
            } else {
                // Cleared before parsing, so an empty reply or a parse error leaves an empty list
                // and shows the empty message.
                packages.clear();
                // Trimmed so that replies such as " [] " or plain whitespace count as no packages
                // and never reach the parser.
                if (!response.trim().equals("") && !response.trim().equals("[]")) {
                    try {
                        packages.addAll(JSONReader.parseOutcallPackages(response));
                    } catch (JSONException e) {
                        AppLog.logWarning(5, TAG, e);
                        AppUtils.showOkDialog(context, getString(R.string.title_server_error),
                                getString(R.string.server_error));
                    }
                }
                adapter.notifyDataSetChanged();
                emptyMessage.setVisibility(packages.isEmpty() ? View.VISIBLE : View.GONE);

                // The event is logged for every reply that was neither an error nor null,
                // including when the list is empty or could not be parsed.
                Map<String, String> eventDetails = new HashMap<>();
                eventDetails.put("Action", "My Packages");
                AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
            }
        }
    }

    /**
     * Asks before renewing; the price must not exceed the stored balance.
     */
    private void confirmRenew(final OutcallPackageModel pack) {
        // Compared with the stored balance, not a freshly fetched one; a price equal to the
        // balance, such as 5.0 against 5.0, passes.
        if (pack.getPrice() > AppSharedPreferences.getBalance(context)) {
            AppUtils.showLowBalanceDialog(context, getString(R.string.ajurapacklowbal), null);
            return;
        }
        // The confirmation text takes the package name and the price as its two format arguments.
        final YesNoDialog dialog = new YesNoDialog(context, getString(R.string.outcall_renew_title),
                String.format(getString(R.string.outcall_renew_confirm), pack.getName(), String.valueOf(pack.getPrice())),
                getString(R.string.ok), getString(R.string.cancel));
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // This request shows a progress dialog, unlike the list load, which shows the
                    // spinner instead.
                    HttpPostTask.startPost(context, new RenewResultHandler(), HttpPostTask.createProgressDialog(context),
                            packageRequest(pack), ApiEndpoints.renewOutPackUrl);
                } catch (JSONException e) {
                    AppLog.logWarning(5, TAG, e);
                }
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
     * Reply of renewOutPack, as for buyOutPack: "success", "INSUFFICIENT BALANCE" or another text.
     */
    private class RenewResultHandler implements HttpPostTask.PostResultListener {
        @Override
        public void onRequestComplete(boolean error, String response) {
            AppLog.logDebug(5, TAG, "renewOutPack result:" + response);
            if (!isAdded()) {
                return;
            }
            // An error flag wins over the reply text; the tests after it trim the reply and ignore
            // case, so " Success " counts as success.
            if (error) {
                AppUtils.showOkDialog(context, getString(R.string.title_connectivity_issue),
                        getString(R.string.connection_error_message));
            } else if (response != null && response.trim().equalsIgnoreCase("success")) {
                // The renewal charged the balance, so it is fetched again here, and the list is
                // reloaded below to show the server's updated package.
                new BalanceFetcher(context).fetchBalance();
                Map<String, String> eventDetails = new HashMap<>();
                eventDetails.put("Action", "Renew");
                AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
                final OkDialog okDialog = new OkDialog(context, getString(R.string.title_success),
                        getString(R.string.outcall_renew_success), getString(R.string.ok));
                okDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okDialog.dismiss();
                    }
                });
                okDialog.show();
                loadPackages();
            } else if (response != null && response.trim().equalsIgnoreCase("INSUFFICIENT BALANCE")) {
                AppUtils.showLowBalanceDialog(context, getString(R.string.ajurapacklowbal), null);
            } else {
                // Any other reply text, including null, lands here and shows the generic server
                // error.
                AppUtils.showOkDialog(context, getString(R.string.title_server_error), getString(R.string.server_error));
            }
        }
    }

    /**
     * Sends the new auto-renewal choice; on anything but "success" the switch shows the old one
     * again.
     */
    private void updateRenewStatus(final OutcallPackageModel pack, final boolean autoRenewal) {
        try {
            // Starts from the same body as the renew request, with tnumber and packId, and adds
            // the requested state.
            JSONObject json = packageRequest(pack);
            json.put("autorenewal", autoRenewal);
            HttpPostTask.startPost(context, new HttpPostTask.PostResultListener() {
                @Override
                public void onRequestComplete(boolean error, String response) {
                    AppLog.logDebug(5, TAG, "updateRenewStatus result:" + response);
                    if (!isAdded()) {
                        return;
                    }
                    // Only a confirmed change is stored in the model; after an error or an
                    // unexpected reply the model keeps its old value.
                    if (!error && response != null && response.trim().equalsIgnoreCase("success")) {
                        pack.setAutoRenewal(autoRenewal);
                        Map<String, String> eventDetails = new HashMap<>();
                        eventDetails.put("Action", "Auto Renew");
                        eventDetails.put("Value", autoRenewal ? "On" : "Off");
                        AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
                    } else if (error) {
                        AppUtils.showOkDialog(context, getString(R.string.title_connectivity_issue),
                                getString(R.string.connection_error_message));
                    } else {
                        AppUtils.showOkDialog(context, getString(R.string.title_server_error),
                                getString(R.string.server_error));
                    }
                    // Runs for every outcome, so the switch is redrawn from the model: the new
                    // choice on success, the old one otherwise.
                    adapter.notifyDataSetChanged();
                }
            }, HttpPostTask.createProgressDialog(context), json, ApiEndpoints.updateRenewStatusUrl);
        } catch (JSONException e) {
            AppLog.logWarning(5, TAG, e);
        }
        // Until the reply arrives the switch shows the stored choice.
        adapter.notifyDataSetChanged();
    }

    /**
     * "yyyy-m-d" of a time in milliseconds, shown as AppUtils.formatDateDisplay gives it.
     */
    private static String formatDate(long millis) {
        // Month and day are not zero-padded, and getMonth() is increased by one before it is
        // written.
        CalendarDate date = new CalendarDate(millis);
        return AppUtils.formatDateDisplay(date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDay());
    }

    /**
     * Rows are built in getView rather than by ArrayAdapter's default text view, so the layout id
     * passed to super is not used for drawing.
     */
    private class PackageAdapter extends ArrayAdapter<OutcallPackageModel> {

        PackageAdapter(Context context, List<OutcallPackageModel> items) {
            super(context, R.layout.row_outcall_package_subscribed, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, so every view in it is set again below,
            // including visibility and listeners.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_outcall_package_subscribed, parent, false);
            final OutcallPackageModel pack = getItem(position);

            ((TextView) row.findViewById(R.id.packName)).setText(pack.getName());
            // The country name also feeds the flag lookup below.
            String countryName = AppUtils.getCountryName(getContext(), pack.getCountryIso());
            ((TextView) row.findViewById(R.id.packCountry)).setText(countryName);

            ImageView flag = (ImageView) row.findViewById(R.id.packFlag);
            // getIdentifier returns 0 when no drawable has that name, which selects the noflag
            // image.
            int flagId = getResources().getIdentifier("drawable/" + AppUtils.normalizeKey(pack.getCountryIso(), countryName),
                    null, AppUtils.getAppPackageName(getContext()));
            flag.setImageResource(flagId != 0 ? flagId : R.drawable.noflag);

            TextView validity = (TextView) row.findViewById(R.id.packValidity);
            // An expiry of 0 or less hides the validity line; otherwise a recycled row would keep
            // a previous package's text.
            if (pack.getExpirationDate() > 0) {
                validity.setText(String.format(getString(R.string.outcall_pack_validity),
                        formatDate(pack.getExpirationDate())));
                validity.setVisibility(View.VISIBLE);
            } else {
                validity.setVisibility(View.GONE);
            }

            TextView talktime = (TextView) row.findViewById(R.id.packTalktime);
            // Unlimited packages show a fixed text instead of the talk time left.
            if (pack.isUnlimited()) {
                talktime.setText(getString(R.string.outcall_pack_unlimited));
            } else {
                talktime.setText(String.format(getString(R.string.outcall_pack_talktime), pack.getAvailableTalktime()));
            }

            TextView exception = (TextView) row.findViewById(R.id.packException);
            String exceptionText = pack.getExceptionText();
            // Null and empty both hide the exception line.
            if (exceptionText != null && exceptionText.length() > 0) {
                exception.setText(exceptionText);
                exception.setVisibility(View.VISIBLE);
            } else {
                exception.setVisibility(View.GONE);
            }

            final ToggleButton autoRenewSwitch = (ToggleButton) row.findViewById(R.id.autoRenewSwitch);
            autoRenewSwitch.setVisibility(pack.isDisplayAutorenewable() ? View.VISIBLE : View.GONE);
            // The checked state comes from the model, not from the last tap, so a redraw after
            // notifyDataSetChanged undoes an unconfirmed toggle.
            autoRenewSwitch.setChecked(pack.isAutoRenewal());
            autoRenewSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the ToggleButton has already flipped, so isChecked
                    // gives the new choice the user is asking for.
                    updateRenewStatus(pack, autoRenewSwitch.isChecked());
                }
            });

            row.findViewById(R.id.renewPack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Renewal is offered on every row; the balance check happens in confirmRenew.
                    confirmRenew(pack);
                }
            });
            return row;
        }
    }
}
