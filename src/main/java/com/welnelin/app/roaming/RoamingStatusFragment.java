/*
 * Roaming status screen. It shows the user's number and, when a travel number is stored, its "+"
 * prefixed code and per-minute rate, with buttons to change that number, choose packages and
 * disable call forwarding. Choosing packages is a two-step request: requestRoamingPackages fetches
 * the user's current packs. If there are none, or the user confirms buying another,
 * loadIncomingPackages fetches packs for the travel country. IncomingPackCallback then hands them
 * in a Bundle to a queued handler that opens ChoosePackageFragment. Both queued handlers are
 * attached in onCreate, held in onPause, released in onResume and detached in onDestroy.
 */
package com.welnelin.app.roaming;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roamingpackage.ChoosePackageFragment;
import com.welnelin.app.roamingpackage.RoamingPackageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingStatusFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Last parsed package list; reset to null when parsing fails.
	 */
	ArrayList<RoamingPackageModel> incomingPacks = null;
	Button choosePackagesButton, changeNumberButton, disableForwardingButton;
	TextView travelingNumberText, travelCountryNumberText, roamingRateText;
	/**
	 * Read in onCreateView from the stored travel number. Null means none is stored; it is shown
	 * with a "+" prefix and used when loading packages.
	 */
	String travelCountryIso = null;
    /**
     * Passed to each RoamingUnsubscriber created on the disable-forwarding click.
     */
    private RoamingUnsubscriber.FragmentMessageHandler unsubscribeHandler = new RoamingUnsubscriber.FragmentMessageHandler(true);

    private PackagesHandler packagesHandler = new PackagesHandler();
    /**
     * Static nested class, so it holds no reference to the fragment and navigates through the
     * activity it is given.
     */
    private static class PackagesHandler extends QueuedHandler {
        @Override
        protected final void deliverMessage(FragmentActivity activity, Message message) {
            // show packages
            Bundle msgBundle = message.getData();
            // The message's Bundle becomes the new fragment's arguments unchanged, carrying the
            // package list.
            Fragment fragment = new ChoosePackageFragment();
            fragment.setArguments(msgBundle);
            // Added to the back stack so pressing back returns to this status screen.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLog.logDebug(4, "RoamingStatusFragment", "onActivityResult");
		// Request code 1 matches the contact picker started from the change-number dialog. Other
		// codes and cancelled picks are ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			AppLog.logDebug(4, "RoamingStatusFragment", "show UpdateTravelingCountryFragment");
			// The picked number is forwarded under the same "contact_number" key to the update
			// screen.
			String contactNumber = data.getStringExtra("contact_number");
			final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Fragment fragment = new UpdateTravelingCountryFragment();
			Bundle bundle = new Bundle();
			bundle.putString("contact_number", contactNumber);
			fragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container, fragment, "UpdateTravelingCountryFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.change_travel_country_number:
				showChangeNumberDialog();
				break;
			case R.id.btn_choose_packages:
				requestRoamingPackages();
				break;
			case R.id.disable_call_forwarding:
                // A new unsubscriber is created for each click; it reports back through
                // unsubscribeHandler.
                RoamingUnsubscriber unsubscriber = new RoamingUnsubscriber(RoamingStatusFragment.this.getActivity(), unsubscribeHandler, true);
                unsubscriber.showUnsubscribeDialog();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			((MainActivity) getActivity()).setDrawerEnabled(false);
		} catch (Exception e) {
			// If the cast fails, a warning is logged and the screen still loads.
			AppLog.logWarning(5, "RoamingStatusFragment", e);
		}

		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			// getBoolean returns false when the key is absent, so the dialog opens only when the
			// caller asks for it.
			boolean toDisplay = bundle.getBoolean("update_travel_country_no");
			if (toDisplay)
			{
				showChangeNumberDialog();
			}
		}

        // Attached after the optional dialog; held, released and detached in step with the
        // lifecycle below.
        unsubscribeHandler.attachActivity(getActivity());
        packagesHandler.attachActivity(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_roaming_status, container, false);
		choosePackagesButton = (Button) view.findViewById(R.id.btn_choose_packages);
        // Hidden when roaming is unavailable; the travel-number branch below can only make it
        // visible again if roaming is available.
        if (!AppSharedPreferences.isRoamingAvailable(getActivity())) {
            choosePackagesButton.setVisibility(View.INVISIBLE);
        }
        choosePackagesButton.setOnClickListener(this);

		changeNumberButton = (Button) view.findViewById(R.id.change_travel_country_number);
		changeNumberButton.setOnClickListener(this);
        disableForwardingButton = (Button) view.findViewById(R.id.disable_call_forwarding);
        disableForwardingButton.setOnClickListener(this);
		travelingNumberText = (TextView) view.findViewById(R.id.travelingNumberText);
		roamingRateText = (TextView) view.findViewById(R.id.roamingRateForVisitingCountry);
		TextView userPhoneNumber = (TextView) view.findViewById(R.id.userNumber);
		travelCountryNumberText = (TextView) view.findViewById(R.id.travelCountryNumber);

		// The stored user id is shown with a leading "+".
		userPhoneNumber.setText("+" + AppSharedPreferences.getUserId(getActivity()));

		travelCountryIso = AppSharedPreferences.getUpdateTravelingCountryNumber(getActivity());
		if (travelCountryIso != null)
		{// user has entered otherCountry number
            // The package button appears only when both a travel number is stored and roaming is
            // available.
            if (AppSharedPreferences.isRoamingAvailable(getActivity()))
                choosePackagesButton.setVisibility(View.VISIBLE);

            travelingNumberText.setVisibility(View.VISIBLE);
			changeNumberButton.setText(R.string.updatetravelnumber);
            String countryCode = "+" + travelCountryIso;
            travelCountryNumberText.setText(countryCode);
			// If no rate is found, the rate text keeps its layout default.
			String costPerMinute = AppUtils.getVisitingCountryRates(getActivity(), travelCountryIso);
			if (costPerMinute != null)
				roamingRateText.setText(getString(R.string.txt_ajura_roam_rate) + " " + costPerMinute + getString(R.string.txt_usd_per_min));
		}
		else {
            // With no travel number stored, the package button is hidden even when roaming is
            // available.
            choosePackagesButton.setVisibility(View.INVISIBLE);
			travelingNumberText.setVisibility(View.INVISIBLE);
			travelCountryNumberText.setText(getString(R.string.ajura_app));
			roamingRateText.setText(getString(R.string.roaming_status_message));
			changeNumberButton.setText(R.string.addtravelnumber);
		}

        return view;
	}

	public void showChangeNumberDialog()
	{
		// A new dialog is built on each call. Its labels reflect whether a travel number is
		// currently stored.
		Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		dialog.setContentView(R.layout.dialog_updatevisitingnumber);
		// Full width and anchored to the bottom of the window.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		TextView updateManually = (TextView) dialog.findViewById(R.id.listItem1);
		TextView updateFromContact = (TextView) dialog.findViewById(R.id.listItem2);
		TextView removeNumber = (TextView) dialog.findViewById(R.id.listItem3);
		Button noButton = (Button) dialog.findViewById(R.id.buttonNo);

		// With no stored number, the add wording is used and the remove option is hidden.
		if (AppSharedPreferences.getUpdateTravelingCountryNumber(getActivity()) != null)
		{
			updateManually.setText(getString(R.string.updatemanually));
			updateFromContact.setText(getString(R.string.updatecontact));
			removeNumber.setText(getString(R.string.removenumber));
		}
		else
		{
			updateManually.setText(getString(R.string.add_manually));
			updateFromContact.setText(getString(R.string.add_contact));
			removeNumber.setVisibility(View.GONE);
		}

		// Not cancelable, so only one of the four buttons closes it.
		dialog.setCancelable(false);

		updateManually.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Passes an empty Bundle with no "contact_number", unlike the contact-picker path
				// in onActivityResult.
				Fragment f = new UpdateTravelingCountryFragment();
				Bundle b = new Bundle();
				f.setArguments(b);
				fragmentTransaction.replace(R.id.container, f, "UpdateTravelingCountryFragment");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				dialog.dismiss();
			}
		});

		updateFromContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Intent intent = new Intent(getActivity(), PickContactActivity.class);
				// Request code 1 routes the picked contact back to onActivityResult.
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});

		removeNumber.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Map<String, String> eventAttributes = new HashMap<>();
				eventAttributes.put("Action","Remove Visiting Number");
				AnalyticsTracker.logEvent("Roaming", eventAttributes);

				// Receives this fragment as well as the activity, so the request can refer back to
				// this screen.
				RemoveNumberRequest removeNumberRequest = new RemoveNumberRequest(RoamingStatusFragment.this.getActivity(), RoamingStatusFragment.this);
				removeNumberRequest.sendRemoveRequest();
				dialog.dismiss();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    /**
     * Resets the views to the "no travel number" state used in onCreateView, then refreshes the
     * drawer. travelCountryIso keeps its previous value.
     */
    public void updateStatusViews() {
        travelingNumberText.setVisibility(View.INVISIBLE);
        travelCountryNumberText.setText(getString(R.string.ajura_app));
        choosePackagesButton.setVisibility(View.INVISIBLE);
        changeNumberButton.setText(R.string.addtravelnumber);
        roamingRateText.setText(getString(R.string.roaming_status_message));

        // refresh drawer
        try {
            ((MainActivity) getActivity()).refreshDrawer();
        } catch (Exception e) {
            // If the host is not a MainActivity, the drawer refresh is skipped and a warning is
            // logged.
            AppLog.logWarning(5, "RoamingStatusFragment", e);
        }
    }

    public class SubscribedPackCallback implements HttpPostTask.PostResultListener {
        @Override
        public void onRequestComplete(boolean errorInResponse, String result) {
            // Handles the reply to requestRoamingPackages, which lists the user's current packs.
            AppLog.logDebug(5, "RoamingStatusFragment", "SubscribedIncomingPack result:" + result);
            if (errorInResponse)
            {
                AppUtils.showOkDialog(RoamingStatusFragment.this.getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
            }
            else
            {
                if (result != null) {
                    try {
                        ArrayList<RoamingPackageModel> packages = JSONReader.parseUpsellAndCurrentPacks(result);
                        // With no current packs, the flow goes straight to loading the packs for
                        // the travel country.
                        if (packages == null || packages.size() == 0) {
                            loadIncomingPackages();
                        }
                        else {
                            // Takes the pack of type 1 from the list; its name is turned into a
                            // country name for the message.
                            RoamingPackageModel current = ChoosePackageFragment.findPackByType(packages, 1);
                            String displayName = AppUtils.getCountryName(RoamingStatusFragment.this.getActivity(), current.getPackName());

                            String title = getString(R.string.confirmation);
                            String text = getString(R.string.already_bought_roaming_pack);
                            // The translated text holds a format placeholder that receives the
                            // country name.
                            text = String.format(text, displayName);
                            final YesNoDialog yesNoDialog = new YesNoDialog(RoamingStatusFragment.this.getActivity(), title, text, getString(R.string.btn_yes), getString(R.string.btn_no));
                            yesNoDialog.setYesListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Confirming continues to the package list; declining only
                                    // closes the dialog.
                                    loadIncomingPackages();
                                    yesNoDialog.dismiss();
                                }
                            });
                            yesNoDialog.setNoListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    yesNoDialog.dismiss();
                                }
                            });

                            yesNoDialog.show();
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged, so the user sees no dialog.
                        AppLog.logWarning(5, "RoamingStatusFragment", e);
                    }
                }
                else {
                    AppUtils.showOkDialog(RoamingStatusFragment.this.getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
                    // A null reply shows an error and also pops the top back-stack entry.
                    RoamingStatusFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Asks for the user's current packs using the stored home country ISO.
     */
    public void requestRoamingPackages() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            jsonObject.put("countryISO", AppSharedPreferences.getCountryIso(getActivity()));

            ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
            HttpPostTask.startPost(getActivity(), new SubscribedPackCallback(), progressDialog, jsonObject, ApiEndpoints.getUserPackUrl);
        } catch (JSONException e) {
            AppLog.logWarning(5, "RoamingStatusFragment", e);
        }
    }

    public void loadIncomingPackages() {
        AppLog.logDebug(5, "RoamingStatusFragment", "get Roaming Packages ");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
            // Example: for a stored value of 44 the lookup receives "+44", which is converted to
            // the three-letter country code sent as countryISO.
            String isoCode = "+" + travelCountryIso;
            String countryIso = AppUtils.toIso3Country(isoCode);
            AppLog.logDebug(5, "RoamingStatusFragment", "countryIso:" + countryIso);
            jsonObject.put("countryISO", countryIso);

            ProgressDialog progressDialog = HttpPostTask.createProgressDialog(getActivity());
            HttpPostTask.startPost(getActivity(), new IncomingPackCallback(), progressDialog, jsonObject, ApiEndpoints.packInfoUrl);
        } catch (JSONException e) {
            AppLog.logWarning(5, "RoamingStatusFragment", e);
        }
    }

	public class IncomingPackCallback implements HttpPostTask.PostResultListener
	{
		@Override
		public void onRequestComplete(boolean errorInResponse, String result)
		{
			AppLog.logDebug(5, "RoamingStatusFragment", "GetIncomingPackInfo result:" + result);
			if (errorInResponse)
			{
				AppUtils.showOkDialog(RoamingStatusFragment.this.getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
			} else
			{
				if (result != null)
				{
					// An empty "[]" array shows a no-package message instead of the list.
					if (!result.equalsIgnoreCase("[]"))
					{
						try
						{
							incomingPacks = JSONReader.parseRoamingPackages(result);
						} catch (JSONException e)
						{
							incomingPacks = null;
							// Clearing the list on a parse error means no navigation happens.
							AppLog.logWarning(5, "RoamingStatusFragment", e);
						}

						// A list that parses but is empty shows nothing.
						if (incomingPacks != null && incomingPacks.size() != 0)
						{
                            // send message to show packages
                            Bundle bundle = new Bundle();
                            // The key under which the list reaches ChoosePackageFragment's
                            // arguments.
                            bundle.putParcelableArrayList("IncomingPackList", incomingPacks);
                            Message msg = new Message();
                            msg.setData(bundle);
                            // Sent through the queued handler rather than committing here, because
                            // the reply may arrive while the fragment is paused.
                            packagesHandler.sendMessage(msg);

							// analytics event
							Map<String, String> eventAttributes = new HashMap<>();
							eventAttributes.put("Action", "Get Packages");
							AnalyticsTracker.logEvent("Roaming Package", eventAttributes);
						}
					} else
					{
						AppUtils.showOkDialog(RoamingStatusFragment.this.getActivity(), getString(R.string.title_server_error), getString(R.string.no_package));
					}
				} else
				{
					AppUtils.showOkDialog(RoamingStatusFragment.this.getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
				}
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached only at destroy, so messages held during pauses can still be delivered until
        // then.
        unsubscribeHandler.detachActivity();
        packagesHandler.detachActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Messages that arrive while paused stay held until onResume.
        unsubscribeHandler.holdQueue();
        packagesHandler.holdQueue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releases messages from both handlers that were held while paused.
        unsubscribeHandler.releaseQueue();
        packagesHandler.releaseQueue();
    }
}
