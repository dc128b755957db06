/*
 * Shows a confirmation screen for one or two roaming packs taken from the fragment arguments, lets
 * the user pick a start date, and posts an activation request. onCreateView binds the views, calls
 * updateSummary to fill names, duration and total price, then defaults the date to today if none
 * is set. The continue button checks the stored balance against totalCost before activatePackage
 * sends JSON to the choose-pack endpoint, and ActivateCallback turns the plain-text reply into a
 * dialog, a local unsubscribe or an error alert. year, month and day are shared by the date
 * picker, the request and the expiry shown on success, with month zero-based as in Calendar.
 */
package com.welnelin.app.roamingpackage;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.Utility.QueuedHandler;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.HttpPostTask.PostResultListener;
import com.welnelin.app.roaming.RoamingFragment;
import com.welnelin.app.roaming.RoamingUnsubscriber;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment which shows the activation date, duration and pricing of the
 * selected packages before confirming their activation, based on which type
 * of package is selected from the list. The fragment is
 * re-used for types 1 and 3.
 * 
 * Types: 1- Incoming packages
 * 3- Incoming and outgoing packages
 *
 */
public class ConfirmPackagesFragment extends Fragment implements OnClickListener{

	private LinearLayout incomingPackLayout1;
	private LinearLayout incomingPackLayout2;
	private LinearLayout dateLayout;
	private TextView durationText;
	private TextView costText;
	private TextView dateText;
	private TextView incomingPackNameText;
	private TextView incomingPackPriceText;
	private TextView outgoingPackName1Text;
	private TextView outgoingPackName2Text;
	private TextView outgoingPackPriceText;
	private View divider;
	private ImageView calendarButton;
	private Button continueButton;
	/**
	 * Pack type code from the "packs" argument: 1 shows the incoming layout and 3 shows the
	 * incoming-plus-outgoing layout; any other value leaves both layouts hidden.
	 */
	private int packCount;
	/**
	 * Duration as text from the "days" argument; it is parsed with Integer.parseInt for the
	 * duration label, the total cost and the expiry date.
	 */
	private String days = null;
	/**
	 * Zero until onCreateView sets today; month follows Calendar and is zero-based (0 is January),
	 * which is why every display string adds 1.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * Formatted display form of the chosen start date, passed on to RoamingPackageFragment under
	 * "date".
	 */
	private String activationDate = null;
	/**
	 * Sum of the per-day prices of the shown packs; it is also sent as "Amount" in the activation
	 * analytics event.
	 */
	float dailyCost;
	float totalCost;	

	/**
	 * How many days ahead of now the date picker allows.
	 */
	int maxDays = 90;

	ArrayList<RoamingPackageModel> packages;
	private ConfirmHandler handler = new ConfirmHandler();

	/**
	 * Receives messages through the QueuedHandler that RoamingUnsubscriber is given in the
	 * UNSUBSCRIBE branch, and on delivery replaces the container with a new RoamingFragment. The
	 * top back-stack entry is popped before the replacement is committed, so the new fragment
	 * takes that place on the stack instead of stacking above it.
	 */
	static class ConfirmHandler extends QueuedHandler {
		@Override
		protected final void deliverMessage(FragmentActivity activity, Message msg) {
			RoamingFragment fragment = new RoamingFragment();
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, fragment);
			fm.popBackStack();
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Checks are ordered: a transport error first, then a null body, then the reply words compared
	 * case-insensitively. A reply matching none of them shows nothing but still logs the analytics
	 * event with empty params.
	 */
	public class ActivateCallback implements PostResultListener {
		@Override
		public void onRequestComplete(boolean error, String data) {
			AppLog.logDebug(5, "ConfirmPackagesFragment", "result:" + data);
			if(error) {
				//show alert that some problem happened
				AppUtils.showOkDialog(getActivity(),
						getString(R.string.title_connectivity_issue),
						getString(R.string.connection_error_message));
				return;
			}
			if(data == null) {
				AppUtils.showOkDialog(getActivity(), 
						getString(R.string.title_server_error),
						getString(R.string.server_error));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			if(data.equalsIgnoreCase("SUCCESS")) { 
				params.put("Action", "Success");
				// Expiry is midnight of the chosen start plus days × 86,400,000 ms; for example,
				// start day 10 with days "7" gives day 17. The 24L keeps the product in long
				// arithmetic.
				long validTillMillis = new CalendarDate(year, month, day, 0, 0).toMillis()
						+ Integer.parseInt(days) * 24L * 60 * 60 * 1000;
				CalendarDate expiry = new CalendarDate(validTillMillis);
				// Adds 1 to the month just as the start date does, treating CalendarDate months as
				// zero-based like those it was built from.
				String validTill = AppUtils.formatDateDisplay(expiry.getYear() + "-" + (expiry.getMonth() + 1) + "-" + expiry.getDay());
				Resources res = getResources();
				// The country named in the success message comes from the type-1 pack, even when
				// two packs were activated.
				RoamingPackageModel mPack = ChoosePackageFragment.findPackByType(packages, 1);
				String countryName = AppUtils.getCountryName(getActivity(), mPack.getPackName());
				String message = String.format(res.getString(R.string.pack_confirm_success), validTill, countryName);
				showConfirmDialog(getActivity(), message);
				// Refreshes the balance after the server has charged for the packs.
				BalanceFetcher update = new BalanceFetcher(getActivity());
				update.fetchBalance();
			} else if(data.equalsIgnoreCase("UNSUBSCRIBE")) {
				// This handler is passed in so that ConfirmHandler can move to RoamingFragment; no
				// "Action" is put in params on this branch.
				RoamingUnsubscriber unsubscriber = new RoamingUnsubscriber(getActivity(), handler);
				unsubscriber.unsubscribeFromLocal(true);
				BalanceFetcher update = new BalanceFetcher(getActivity());
				update.fetchBalance();
			} else if(data.equalsIgnoreCase("FAIL")) {
				params.put("Action", "Failed");
				showConfirmDialog(getActivity(), 
						getString(R.string.roam_pack_failed));
			}
			AnalyticsTracker.logEvent("Roaming Package", params);
		}	   
	}

	/**
	 * Displays the OK dialog with message and continue button after activating
	 * packages. The continue button takes the user to the Roaming packages
	 * fragment after the activation.
	 * @param context The activity context
	 * @param message The message shown in the dialog
	 */
	private void showConfirmDialog(final Context context, String message) {
		final OkDialog activationDialog = new OkDialog(context,
				getString(R.string.roam_pack),
				message,
				getString(R.string.txtcontinue));
		activationDialog.setOkListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Forwards the pack count, start date and pack list, so the next screen shows what
				// was just activated.
				RoamingPackageFragment rpFragment = new RoamingPackageFragment();
				Bundle mBundle2 = new Bundle();
				mBundle2.putInt("packs", packCount);
				mBundle2.putString("date", activationDate);
				mBundle2.putParcelableArrayList("IncomingPackList", packages);
				rpFragment.setArguments(mBundle2);
				FragmentManager fm = ConfirmPackagesFragment.this.getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container, rpFragment);
				// Clears the whole back stack inclusively, so after this commit the new
				// RoamingPackageFragment is the only entry and back does not return to this flow.
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ft.addToBackStack(null);
				ft.commit();
				activationDialog.dismiss();
			}
		});
		activationDialog.show();
	}

	/**
	 * Must run after the views are bound, since it writes to them. Example for type 3 with prices
	 * 1.5 and 2.0 and days "5": dailyCost is 3.5 and totalCost is 17.5. When days is "1", the
	 * singular day label is used.
	 */
	private void updateSummary() {
		packages = new ArrayList<RoamingPackageModel>();
		Bundle extras = getArguments();
		packCount = extras.getInt("packs");
		days = extras.getString("days");
		packages = extras.getParcelableArrayList("IncomingPackList");
		// A packCount of 0 leaves the labels unset and totalCost at 0.
		if(packCount != 0) {
			switch(packCount) {
			case 1: 
				showPackageDetails(packCount, packages); 
				incomingPackLayout1.setVisibility(View.VISIBLE);
				break;
			case 3:
				showPackageDetails(packCount, packages); 
				incomingPackLayout2.setVisibility(View.VISIBLE);
				break;
			}
			// Without a "days" argument, no cost is computed and totalCost stays 0, so the balance
			// check on continue never blocks.
			if(days != null) {
				if(packCount == 1) 
					dailyCost = ChoosePackageFragment.findPackByType(packages, 1).getPrice();
				else if(packCount == 3) {
					RoamingPackageModel mPack1 = ChoosePackageFragment.findPackByType(packages, 1);
					RoamingPackageModel mPack2 = ChoosePackageFragment.findPackByType(packages, 2);
					float dailyCost1 = mPack1.getPrice();
					float dailyCost2 = mPack2.getPrice();
					dailyCost = dailyCost1 + dailyCost2;
				}
				durationText.setText(this.getString(R.string.duration) + " " + days + " " +
						((Integer.parseInt(days) == 1) ? getString(R.string.day) :
							getString(R.string.days)));
				totalCost = Integer.parseInt(days) * dailyCost;
				costText.setText(this.getString(R.string.totalCost) + " $" + AppUtils.formatFloat(totalCost));
			}
		}
	}

	/**
	 * Opens on the stored date. The minimum is now minus one second, so today's date stays
	 * selectable. The maximum is now plus maxDays days: 90 × 86,400,000 = 7,776,000,000 ms, which
	 * is too large for an int, hence the long literals.
	 */
	public void showDatePicker() {
		DatePickerDialog datepicker = new DatePickerDialog(ConfirmPackagesFragment.this.getActivity(),
				new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view,
					int selectedYear, int selectedMonth, int selectedDay) {
				// The chosen values replace the shared fields that activatePackage later turns
				// into the activation timestamp.
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay;
				activationDate = AppUtils.formatDateDisplay(year + "-" + 
						(month + 1) + "-" + day);
				dateText.setText(activationDate);
			}
		}, year , month , day);

		long currentDate = System.currentTimeMillis() - 1000;
		long maxDate = currentDate + (60L * 60L * 24L * 1000L * maxDays);
		datepicker.getDatePicker().setMinDate(currentDate);
		datepicker.getDatePicker().setMaxDate(maxDate);

		datepicker.show();
	}

	/**
	 * For type 1, fills the incoming name and per-day price. For type 3, fills both names and
	 * shows the combined per-day price; for example, 1.5 + 2.0 is shown as "$" plus
	 * formatFloat(3.5) plus the per-day suffix.
	 */
	public void showPackageDetails(int packCount, ArrayList<RoamingPackageModel> packages) {
		if(packCount == 1) {
			RoamingPackageModel mPack = ChoosePackageFragment.findPackByType(packages, 1);
			String packName = getString(R.string.in_pack_text) 
					+ " " + AppUtils.getCountryName(getActivity(), mPack.getPackName()) 
					+ " " + getString(R.string.txt_sim);
			incomingPackNameText.setText(packName);
			float far = mPack.getPrice();
			incomingPackPriceText.setText("$" + AppUtils.formatFloat(far) + getString(R.string.txt_per_day));
		} else if (packCount == 3) {
			RoamingPackageModel mPack1 = ChoosePackageFragment.findPackByType(packages, 1);
			RoamingPackageModel mPack2 = ChoosePackageFragment.findPackByType(packages, 2);
			outgoingPackName1Text.setText(getString(R.string.in_pack_text) 
					+ " "+ AppUtils.getCountryName(getActivity(), mPack1.getPackName()) 
					+ " " + getString(R.string.txt_sim));
			outgoingPackName2Text.setText(getString(R.string.in_call_to_text) 
					+ " " + AppUtils.getCountryName(getActivity(), mPack2.getPackName()));
			float far1 = mPack1.getPrice();
			float far2 = mPack2.getPrice();
			float packagePrice = far1 + far2;
			outgoingPackPriceText.setText("$" + AppUtils.formatFloat(packagePrice) + getString(R.string.txt_per_day));
		}
	}

	/**
	 * Calls a post request to make user's selected packages active.
	 * @param validDays - Number of days the packages stay valid
	 */
	public void activatePackage(String validDays) {
		// The analytics event is logged before the request is built, so it is recorded even if the
		// JSON step fails.
		Map<String, String> params = new HashMap<String, String>();
		params.put("Action", "Activate");
		params.put("Days", validDays);
		params.put("Amount", String.valueOf(dailyCost));
		AnalyticsTracker.logEvent("Roaming Package", params);
		JSONArray packIds = new JSONArray();
		// Each pack id is added only when a pack of that type exists, so the array holds the
		// type-1 id first and the type-2 id second.
		RoamingPackageModel mPack = ChoosePackageFragment.findPackByType(packages, 1);
		if(mPack != null){ 
			packIds.put(mPack.getPackId());
		}
		mPack = ChoosePackageFragment.findPackByType(packages, 2);
		if(mPack != null){ 
			packIds.put(mPack.getPackId());
		}
		AppLog.logDebug(5, "ConfirmPackagesFragment", "mYear:" + year);
		AppLog.logDebug(5, "ConfirmPackagesFragment", "mMonth:" + month);
		AppLog.logDebug(5, "ConfirmPackagesFragment", "mDay:" + day);
		// Start of the chosen day, hour 0 and minute 0, as epoch milliseconds built through
		// CalendarDate.
		long activeDate = new CalendarDate(year, month, day, 0, 0).toMillis();
		AppLog.logDebug(5, "ConfirmPackagesFragment", "activationDate" + activeDate);
		JSONObject json = new JSONObject();
		try {
			json.put("tnumber", AppSharedPreferences.getUserId(getActivity()));
			json.put("daysValid", validDays);
			json.put("packs", packIds);
			json.put("activationDate", activeDate);
			json.put("userTask", "choose");
			// The progress dialog is handed to HttpPostTask along with the callback; the server's
			// reply arrives in ActivateCallback.
			ProgressDialog dialog = HttpPostTask.createProgressDialog(getActivity());
			HttpPostTask.startPost(getActivity(), new ActivateCallback(),
					dialog, json, ApiEndpoints.choosePackUrl);
		} catch (JSONException e) {
			AppLog.logWarning(5, "ConfirmPackagesFragment", e);
		}

	}

	@Override
	public void onClick(View view) {
		// The date row and the calendar icon both open the date picker.
		switch(view.getId()) {
			//Activate the selected package(s) on the activation date chosen
		case R.id.btnConfirmContinue: 
			// The request proceeds when the cost equals the balance, because only a strictly
			// larger cost is blocked; for example, a cost of 17.5 against a balance of 17.5 goes
			// through.
			Float balance = AppSharedPreferences.getBalance(getActivity());
			if(Float.compare(totalCost, balance) > 0){
				AppUtils.showLowBalanceDialog(getActivity(), getString(R.string.ajurapacklowbal),"Roaming Package");
				break;
			}
			activatePackage(days);
			break;
		case R.id.dateLayout: showDatePicker();
		break;
		case R.id.openCalendar: showDatePicker();
		break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is attached here and detached in onDestroy, bracketing the handler's use.
		handler.attachActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_confirm_incoming_package, container, false);
		incomingPackLayout1 = (LinearLayout) v.findViewById(R.id.incoming_pack_1);
		incomingPackLayout2 = (LinearLayout) v.findViewById(R.id.incoming_pack_2);
		dateLayout = (LinearLayout) v.findViewById(R.id.dateLayout); 
		durationText = (TextView) v.findViewById(R.id.incomingPackDuration);
		costText = (TextView) v.findViewById(R.id.incomingPackCost);
		incomingPackNameText = (TextView) v.findViewById(R.id.incomingPackName);
		incomingPackPriceText = (TextView) v.findViewById(R.id.incomingPackPrice);
		outgoingPackName1Text = (TextView) v.findViewById(R.id.outgoingPackName1);
		outgoingPackName2Text = (TextView) v.findViewById(R.id.outgoingPackName2);
		outgoingPackPriceText = (TextView) v.findViewById(R.id.outgoingPackPrice);
		dateText = (TextView) v.findViewById(R.id.packageActivationDate); 
		divider = v.findViewById(R.id.divider);
		calendarButton = (ImageView) v.findViewById(R.id.openCalendar);
		calendarButton.setOnClickListener(this);
		continueButton = (Button) v.findViewById(R.id.btnConfirmContinue);
		continueButton.setOnClickListener(this);
		dateLayout.setOnClickListener(this);
		// updateSummary runs before the date default so that the arguments are read first. The
		// all-zero check keeps a date already chosen when the same instance rebuilds its view.
		updateSummary();
		if(year == 0 && month == 0 && day == 0) {
			Calendar now = Calendar.getInstance();
			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
			day = now.get(Calendar.DAY_OF_MONTH);
			activationDate = AppUtils.formatDateDisplay(year + "-" + (month + 1) + "-" + day);
			dateText.setText(activationDate);
		}
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.detachActivity();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Queued messages are held while paused and released in onResume.
		handler.holdQueue();
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		handler.releaseQueue();
	}

}
