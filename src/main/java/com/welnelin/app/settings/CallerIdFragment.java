/*
 * Shows the current caller id and lets the user switch back to the registered number or open the
 * ajura number list. onResume reads the registered number and the saved caller id status. Status 2
 * shows the saved ajura number with the toggle off and clickable; any other status shows the
 * registered number with the toggle on and not clickable. Tapping the toggle while the status is
 * not 0 posts the registered number, and CallerIdCallback sets the toggle from the reply and saves
 * status 0 on success. The ajura row opens AjuraNumberIdFragment only when the table has rows.
 */
package com.welnelin.app.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.ajuranumber.AjuraNumberUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout ajuraNumberLayout;
	private TextView currentIdText, noAjuraNumberText;
	/**
	 * registeredNumber is filled in onResume, which always runs before the toggle can be tapped.
	 */
	private String ajuraNumber = null, registeredNumber = null;
	private ToggleButton callerIdSwitch;
	private int activeAjuraCount = 0;

	public void updateCallerId(String numberId) {
		// isGlobalNumber "0" marks the registered number, where AjuraNumberIdFragment sends "1";
		// from the toggle, tnumber and callerId both carry the registered number.
		JSONObject json = new JSONObject();
		try {
			json.put("tnumber", registeredNumber);
			json.put("callerId", numberId);
			json.put("isGlobalNumber", "0");
		} catch (JSONException e) {
			AppLog.logWarning(5, "CallerIdFragment", e);
		}

		ProgressDialog progress = HttpPostTask
				.createProgressDialog(getActivity());
		HttpPostTask.startPost(getActivity(), new CallerIdCallback(), progress,
				json, ApiEndpoints.setCallerIdUrl);
	}

	class CallerIdCallback implements HttpPostTask.PostResultListener {

		// Taken while the fragment is attached, so the reply can still be stored after it detaches.
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		public void onRequestComplete(boolean isError, String result) {
			AppLog.logDebug(5, "CallerIdFragment", "result:"
					+ result);
			if (isError) {
				// When detached it returns before both the dialog and the toggle reset.
				if (getActivity() == null) return;
				AppUtils.showOkDialog(
						getActivity(),
						getActivity().getString(
								R.string.title_connectivity_issue),
						getActivity().getString(
								R.string.connection_error_message));
				// The toggle goes back to off and clickable so the request can be retried.
				callerIdSwitch.setChecked(false);
				callerIdSwitch.setClickable(true);
			} else {
				// Success clears the saved caller id and saves status 0, so onResume shows the
				// registered number and AjuraNumberIdFragment checks no row.
				if ((result != null) && (result.equalsIgnoreCase("success"))) {
					currentIdText.setText("+" + registeredNumber);
					callerIdSwitch.setChecked(true);
					callerIdSwitch.setClickable(false);
					AppSharedPreferences.saveCallerId(appContext, null);
					// 0-Registered Number
					AppSharedPreferences.saveCallerIdStatus(appContext, 0);
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("Action", "Update");
					params.put("Type", "Registered Mobile Number");
					AnalyticsTracker.logEvent("Caller Id", params);
				} else {
					// Any other reply, including null, reverts the toggle before the server error
					// is shown.
					callerIdSwitch.setChecked(false);
					callerIdSwitch.setClickable(true);
					if (getActivity() == null) return;
					AppUtils.showOkDialog(
							getActivity(),
							getActivity().getString(R.string.title_server_error),
							getActivity().getString(R.string.server_error));
				}
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ajuraNumberID:
			// countRows is zero when no ajura numbers are stored, and then the tap does nothing.
			if (AjuraNumberUtils.countRows(getActivity()) != 0) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new AjuraNumberIdFragment())
						.addToBackStack(null).commit();
			}
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.settings_caller_id, container,
				false);
		ajuraNumberLayout = (RelativeLayout) view
				.findViewById(R.id.ajuraNumberID);
		currentIdText = (TextView) view.findViewById(R.id.currentId);
		noAjuraNumberText = (TextView) view.findViewById(R.id.noAjuraNumber);
		callerIdSwitch = (ToggleButton) view.findViewById(R.id.switch_caller_id);
		
		ajuraNumberLayout.setOnClickListener(this);

		// A ToggleButton flips its own checked state before this listener runs; the reply callback
		// then sets the final state.
		callerIdSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch back to the registered number unless it is already the caller id
				if (AppSharedPreferences.getCallerIdStatus(getActivity()) != 0) {
						updateCallerId(registeredNumber);
				}
			}
		});

		return view;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		registeredNumber = AppSharedPreferences.getUserId(getActivity());
		
		// Status 1 (pending) falls to the else branch and shows the registered number; status 2
		// with no saved number leaves the text and toggle as they were.
		if(AppSharedPreferences.getCallerIdStatus(getActivity())==2){
			ajuraNumber = AppSharedPreferences.getCallerId(getActivity());
			if (ajuraNumber != null) {
				currentIdText.setText("+" + ajuraNumber);
				callerIdSwitch.setChecked(false);
				callerIdSwitch.setClickable(true);
			}
		}else{
			currentIdText.setText("+" + registeredNumber);
			callerIdSwitch.setChecked(true);
			callerIdSwitch.setClickable(false);
		}
		
		// The no_ajura_number format is filled with the row count, or with the btn_no string when
		// the count is zero; countRows is queried twice when it is nonzero.
		if (AjuraNumberUtils.countRows(getActivity()) != 0) {
			noAjuraNumberText.setText(String.format(
					getString(R.string.no_ajura_number),
					AjuraNumberUtils.countRows(getActivity())));
		} else {
			noAjuraNumberText.setText(String.format(
					getString(R.string.no_ajura_number),
					getString(R.string.btn_no)));
		}

	}

}
