/*
 * Manages four notification toggles: three individual switches and an "all" switch that mirrors
 * them. onResume loads the saved FeatureFlags into the switches and turns "all" on only when every
 * flag is on. Tapping an individual switch saves new flags built from the three switches and
 * recomputes "all"; tapping "all" first sets the three switches to its own state, then saves. Both
 * paths save only when settings are already stored; individual taps always log analytics, while
 * the "all" toggle logs only when it saves.
 */
package com.welnelin.app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingsFragment extends Fragment implements View.OnClickListener{
	ToggleButton allSwitch, generalSwitch, importantSwitch, supportSwitch;
	/**
	 * Reloaded on every click and on resume; the click handlers only check it for null, and
	 * onResume reads its getters.
	 */
	private FeatureFlags prefs;
	
	@Override
	public void onClick(View v) {
		Map<String, String> params = new HashMap<String, String>();
		// The tapped ToggleButton has already flipped, so isChecked gives the new state.
		prefs = AppSharedPreferences.getNotificationSettings(getActivity());
		
		switch (v.getId()){
		
		case R.id.switch_general:
			params.put("Action", "General Notification");
			params.put("Value", generalSwitch.isChecked()? "On":"Off");
			break;
		case R.id.switch_important:
			params.put("Action", "Important Notification");
			params.put("Value", importantSwitch.isChecked()?"On":"Off");
			break;
		case R.id.switch_support:
			params.put("Action", "Support Notification");
			params.put("Value", supportSwitch.isChecked()?"On":"Off");
			break;
		}
		
		// When nothing is stored yet, the tapped switch changes on screen but no settings are
		// saved and "all" is not recomputed.
		if(prefs != null){
			AppSharedPreferences.saveNotificationSettings(getActivity(),
				new FeatureFlags(
						generalSwitch.isChecked(),
						importantSwitch.isChecked(),
						supportSwitch.isChecked()
				));
			// For example, general on and important off turns "all" off; it is on only when all
			// three are on.
			if(generalSwitch.isChecked() && importantSwitch.isChecked() && supportSwitch.isChecked()){
				allSwitch.setChecked(true);
			}else{
				allSwitch.setChecked(false);
			}
		}
		
		AnalyticsTracker.logEvent("Settings", params);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.settings_notification, container, false);
		allSwitch = (ToggleButton) view.findViewById(R.id.switch_all_notification);
		generalSwitch = (ToggleButton) view.findViewById(R.id.switch_general);
		importantSwitch = (ToggleButton) view.findViewById(R.id.switch_important);
		supportSwitch = (ToggleButton) view.findViewById(R.id.switch_support);
		generalSwitch.setOnClickListener(this);
		importantSwitch.setOnClickListener(this);
		supportSwitch.setOnClickListener(this);
		allSwitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Action", "All Notifications");
				prefs = AppSharedPreferences.getNotificationSettings(getActivity());
				// With no stored settings the "all" toggle changes alone: the other switches stay
				// as they are and nothing is saved or logged.
				if(prefs != null){
					if(allSwitch.isChecked()) {
						generalSwitch.setChecked(true);
						importantSwitch.setChecked(true);
						supportSwitch.setChecked(true);
						params.put("Value", "On");
					}else {
						generalSwitch.setChecked(false);
						importantSwitch.setChecked(false);
						supportSwitch.setChecked(false);
						params.put("Value", "Off");
					}
					AppSharedPreferences.saveNotificationSettings(getActivity(),
							new FeatureFlags(
									generalSwitch.isChecked(),
									importantSwitch.isChecked(),
									importantSwitch.isChecked()
							));
					
					AnalyticsTracker.logEvent("Settings", params);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		prefs = AppSharedPreferences.getNotificationSettings(getActivity());
		// Runs after onCreateView each time the screen returns, overwriting the switches with
		// stored values; with null settings the layout defaults remain.
		if(prefs != null){
			generalSwitch.setChecked(prefs.isGeneralEnabled());
			importantSwitch.setChecked(prefs.isImportantEnabled());
			supportSwitch.setChecked(prefs.isSupportEnabled());
			if(prefs.isGeneralEnabled() && prefs.isImportantEnabled() && prefs.isSupportEnabled()) {
				allSwitch.setChecked(true);
			}else {
				allSwitch.setChecked(false);
			}
		}
	}
}
