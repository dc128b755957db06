/*
 * Extends the current roaming packs by a day count picked from 1 to 31, confirms the cost, and
 * posts an extension request. onCreateView binds the views, wires the picker to write into days,
 * and passes the "roaming_package" argument list to bindPackages, which records the incoming pack,
 * an optional selected outgoing pack and the current end time. Continue computes the new end and
 * the total and opens a yes/no dialog. Confirming checks the stored balance before
 * requestExtension posts. On SUCCESS, ExtendCallback shows the new end date and returns to
 * RoamingPackageFragment with the back stack cleared.
 */
package com.welnelin.app.roamingpackage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for extending an existing Incoming package. It displays
 * the packages currently active and provides 
 * a NumberPicker for choosing the number of days by which
 * they are extended.
 */
public class ExtendPackageFragment extends Fragment implements OnClickListener {
	public final String logTag = "ExtendPackageFragment";
	private LinearLayout outgoingPackLayout;
	private TextView incomingPackNameText;
	private TextView outgoingPackNameText;
	private Button continueButton;
	private NumberPicker dayPicker;	
	/**
	 * Current end time of the type-1 pack, set in bindPackages.
	 */
	private long endMillis;
	/**
	 * Computed on each continue press and read by ExtendCallback for the success message.
	 */
	private long newEndMillis;
	private float totalCost = 0;

	/**
	 * Holds the country name of the type-1 pack; it is used in the incoming title and in the
	 * success message.
	 */
	private String outgoingPackName = null;
	/**
	 * Starts at "1", matching the picker minimum, so continue works without touching the picker.
	 */
	private String days = "1";

	ArrayList<RoamingPackageModel> packages = null;
	RoamingPackageModel inPack = null;
	RoamingPackageModel outPack = null;

	/**
	 * A transport error, a null body or FAIL shows an error dialog. INSUFFICIENT_BALANCE shows the
	 * low-balance dialog. Any other reply shows nothing.
	 */
	public class ExtendCallback implements PostResultListener {
		@Override
		public void onRequestComplete(boolean error, String data) {
			AppLog.logDebug(5, logTag, "result:" + data);
			if(error) {
				//show alert that some problem happened
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
				return;
			}
			if(data == null || data.equalsIgnoreCase("FAIL")) {
				AppUtils.showOkDialog(getActivity(), 
						getString(R.string.title_server_error),
						getString(R.string.server_error));
				return;
			}if(data.equalsIgnoreCase("SUCCESS")) {
				// Uses the end time computed at the most recent continue press.
				CalendarDate endDate1 = new CalendarDate(newEndMillis);
				String endDate = AppUtils.formatDateDisplay(endDate1.getYear() + "-" + (endDate1.getMonth() + 1) + "-" + endDate1.getDay());
				String message = getString(R.string.pack_extend_success) + "\n\n" + 
						getString(R.string.pack_extend_1) + " " + endDate + " " +
						getString(R.string.pack_extend_2) + outgoingPackName + " " +
						getString(R.string.pack_extend_3);
				BalanceFetcher fetcher = new BalanceFetcher(getActivity());
				fetcher.fetchBalance();
				final OkDialog dialog = new OkDialog(getActivity(),
						getString(R.string.roaming),
						message,
						getString(R.string.txtcontinue));
				dialog.setOkListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						RoamingPackageFragment rpFragment = new RoamingPackageFragment();
						Bundle mBundle2 = new Bundle();
						rpFragment.setArguments(mBundle2);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.container, rpFragment);
						// Pops the whole back stack inclusively before adding the new fragment, so
						// it becomes the only entry.
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						ft.addToBackStack(null);
						ft.commit();
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if(data.equalsIgnoreCase("INSUFFICIENT_BALANCE")){
				AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal), null);
			}
		}
	}

	/**
	 * Sends only the user id, the task and the day count; no pack ids are included.
	 */
	public void requestExtension() {
		AppLog.logDebug(5, logTag, "extendDays : " + days);
		JSONObject json = new JSONObject();
		try {
			json.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
			json.put("userTask", "extend");
			json.put("daysValid", days);
			ProgressDialog dialog = HttpPostTask.createProgressDialog(getActivity());
			HttpPostTask.startPost(getActivity(), new ExtendCallback(),
					dialog, json, ApiEndpoints.choosePackUrl);
		} catch (JSONException e) {
			AppLog.logWarning(5, logTag, e);
		}
	}	

	/**
	 * Confirming rechecks the stored balance against totalCost and, if the cost is higher, shows
	 * the low-balance dialog instead of posting. The dialog is dismissed on either button.
	 */
	public void showExtendConfirm(String message) {
		final YesNoDialog dialog = new YesNoDialog(getActivity(),
				getString(R.string.confirm),
				message,
				getString(R.string.confirm),
				getString(R.string.cancel));
		dialog.setYesListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Float balance = AppSharedPreferences.getBalance(getActivity());
				if(Float.compare(totalCost, balance) > 0){
					AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal),null);
				}else{
					requestExtension();
				}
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

	public void bindPackages(ArrayList<RoamingPackageModel> packages) {
		// Expects a type-1 pack in the list, since its name and end time are read without a check.
		inPack = ChoosePackageFragment.findPackByType(packages, 1);
		outgoingPackName = AppUtils.getCountryName(getActivity(), inPack.getPackName());
		String inTitle = getString(R.string.in_pack_text) 
				+ " " + outgoingPackName + " " + getString(R.string.txt_sim);
		incomingPackNameText.setText(inTitle);
		outPack = ChoosePackageFragment.findPackByType(packages, 2);
		// The outgoing row is shown only when a type-2 pack exists and is marked selected.
		if(outPack != null && outPack.isSelected()) {
			outgoingPackLayout.setVisibility(View.VISIBLE);
			String outTitle = getString(R.string.in_call_to_text) +
					" " + AppUtils.getCountryName(getActivity(), outPack.getPackName());
			outgoingPackNameText.setText(outTitle);
		} else {
			outgoingPackLayout.setVisibility(View.GONE);
		}
		endMillis = inPack.getEndTime();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonContinue: 
			if(days != null) {
				// Example: days "10" adds 10 × 86,400,000 = 864,000,000 ms to the end time; the
				// long literals keep the product in long arithmetic.
				newEndMillis = endMillis + (Integer.parseInt(days) * 60l * 60l * 24l * 1000l);
				// Example: with an incoming price of 1.5, a selected outgoing price of 2.0 and 10
				// days, the total is 15 + 20 = 35, shown unformatted as "$35.0".
				totalCost = inPack.getPrice() * Float.parseFloat(days);
				if(outPack != null) {
					if(outPack.isSelected()) {
						totalCost += outPack.getPrice() * Float.parseFloat(days);
					}
				}
				String message = getString(R.string.pack_extend_message) 
						+ " " + days + " " 
						+ ((Integer.valueOf(days) == 1) ? getString(R.string.day) : getString(R.string.days))
						+ ".\n\n$" + totalCost + " " +
						getString(R.string.will_be_deducted);
				showExtendConfirm(message);
			}
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_extend_package, container, false);
		//init views and numberpicker
		outgoingPackLayout = (LinearLayout) v.findViewById(R.id.outgoingPackLayout);
		incomingPackNameText = (TextView) v.findViewById(R.id.incomingPackName);
		outgoingPackNameText = (TextView) v.findViewById(R.id.outgoingPackName);
		dayPicker = (NumberPicker) v.findViewById(R.id.extendedDatePicker);
		continueButton = (Button) v.findViewById(R.id.buttonContinue);
		continueButton.setOnClickListener(this);
		// Allows 1 to 31 days; with wrapping on, scrolling past 31 returns to 1.
		dayPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		dayPicker.setWrapSelectorWheel(true);
		dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				days = String.valueOf(newVal);
			}
		});
		Bundle getpacks = this.getArguments();
		packages =  getpacks.getParcelableArrayList("roaming_package");
		// With a null or empty list, bindPackages is skipped and the pack titles stay unset.
		if(packages != null && packages.size() != 0) {
			bindPackages(packages);			
		}
		return v;
		
	}

}
