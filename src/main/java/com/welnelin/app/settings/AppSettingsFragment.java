/*
 * Builds the settings menu, where each row's click goes through onClick. onClick either replaces
 * the container fragment (caller id, notifications, voicemail), starts an activity (speed dial,
 * family sharing) or opens the language dialog. languageNames and languageCodes are parallel
 * arrays: a code's index in languageCodes picks its display name, and onResume and the dialog's
 * Done button both use that lookup on the saved language. Picking a language applies and saves it
 * at once; Done then replaces this fragment with a fresh instance and sends a broadcast. onCreate
 * disables the main activity's drawer.
 */
package com.welnelin.app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.familysharing.FamilySharingActivity;
import com.welnelin.app.speeddial.SpeedDialActivity;
import com.welnelin.app.voicemail.VoiceMailFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppSettingsFragment extends Fragment	implements
													View.OnClickListener{

	private RelativeLayout callerIdLayout, notificationLayout, languageLayout, 
			voicemailLayout, speedDialLayout, familySharingLayout;
	private TextView selectedLanguageText;

	/**
	 * Must keep the same order and length as languageCodes, because names are found by the code's
	 * index.
	 */
	CharSequence[] languageNames = { "English", "Malay",
									"Chinese(Simplified)",
									"Chinese(Cantonese)",
									"Russian",
									"German",
									"Spanish",
									};

	/**
	 * Example lookup: a saved "ms" sits at index 1 and shows "Malay".
	 */
	public String[] languageCodes = {
											"en",
											 "ms",
											 "cn",
											 "tw",
											 "ru",
											 "de",
											 "es",
				};
	/**
	 * Refreshed from preferences before the dialog opens and on every resume.
	 */
	private String selectedLanguageCode = null;


	/**
	 * This method show the list of languages in a AlertDialog
	 */
	public void showLanguageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the dialog closes only through Cancel or Done.
		builder.setCancelable(false);
		// This local array shadows the field and is the one the Done handler reads.
		CharSequence[] languageNames = { "English",
				"Malay",
				"Chinese(Simplified)",
				"Chinese(Cantonese)",
				"Russian",
				"German",
				"Spanish",
				};

		selectedLanguageCode = AppSharedPreferences.getLanguage(getActivity());


		 
				// indexOf returns -1 when the saved code is null or not in languageCodes, which
				// leaves no item preselected.
				builder.setTitle(getString(R.string.choose_language))
						.setSingleChoiceItems(languageNames, Arrays.asList(
								languageCodes)
								.indexOf(selectedLanguageCode),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Map<String, String> params = new HashMap<String, String>();
										params.put("Action", "Language");
										// which is the tapped list position, so case n must match
										// index n of both arrays. Each tap applies and saves its
										// language right away, before Done is pressed.
										switch (which) {
										case 0:
											AppUtils.setAppLanguage(
													getActivity(), "en");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"en");
											
											params.put("Value", "English");
											break;
										case 1:
											AppUtils.setAppLanguage(
													getActivity(), "ms");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"ms");
											
											params.put("Value", "Malay");
											break;
										case 2:
											AppUtils.setAppLanguage(
													getActivity(), "cn");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"cn");
											
											params.put("Value", "Chinese(Simplified)");
											break;
										case 3:
											AppUtils.setAppLanguage(
													getActivity(), "tw");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"tw");
											
											params.put("Value", "Chinese(Cantonese)");
											break;
											
										case 4:
											AppUtils.setAppLanguage(
													getActivity(), "ru");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"ru");
											
											params.put("Value", "Russian");
											break;
											
											
										case 5:
											AppUtils.setAppLanguage(
													getActivity(), "de");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"de");
											
											params.put("Value", "German");
											break;
										case 6:
											AppUtils.setAppLanguage(
													getActivity(), "es");
											AppSharedPreferences
													.saveLanguage(
															getActivity(),
															"es");
											
											params.put("Value", "Spanish");
											break;
										}
										// Logged on every tap, including a tap on the language
										// already in use.
										AnalyticsTracker.logEvent("Settings", params);
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Cancel only dismisses; a language tapped before it
												// stays applied and saved.
												dialog.dismiss();

											}
								})
								// Set the action buttons
								.setPositiveButton(getString(R.string.done),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												


												// Skipped when no language has ever been saved, for
												// example when Done is pressed without a choice on
												// first use.
												if (AppSharedPreferences
														.getLanguage(getActivity()) != null) {
													selectedLanguageText
															.setText(languageNames[Arrays
																	.asList(languageCodes)
																	.indexOf(
																	 AppSharedPreferences
																			 .getLanguage(getActivity()))]);


													 // Pops the current back stack entry and pushes a new
													 // AppSettingsFragment, so the settings views are
													 // inflated again after the language change.
													 FragmentManager mgr = (getActivity()).getSupportFragmentManager();
									                 mgr.popBackStack();
									                 
									                 FragmentTransaction ft = mgr.beginTransaction();
									                 ft.replace(R.id.container, 
									                         new AppSettingsFragment());
									                 ft.addToBackStack(null);
									                 ft.commit();
									                 
									                 // The action string is fixed; any receiver
									                 // registered for it is notified after a language is
									                 // confirmed.
									                 Intent languageChangeIntent = new Intent("com.welnelin.app.ROAMINGSTATUSCHANGE");
									                 getActivity().sendBroadcast(languageChangeIntent);
												}
												dialog.dismiss();
												

											}
								});

		builder.create().show();

	}
	@Override
	public void onClick(View view) {
		switch (view.getId()){
		// Caller id, notification and voicemail open in R.id.container and are added to the back
		// stack, so Back returns here; only the notification row logs analytics.
		case R.id.settings_caller_id:
			getActivity().getSupportFragmentManager().beginTransaction()
						 .replace(R.id.container, new CallerIdFragment())
						 .addToBackStack(null)
						 .commit();
			break;
		case R.id.settings_notification:
			getActivity().getSupportFragmentManager().beginTransaction()
						 .replace(R.id.container, new NotificationSettingsFragment())
						 .addToBackStack(null)
						 .commit();
			Map<String, String> params = new HashMap<String, String>();
			params.put("Action", "Notification");
			AnalyticsTracker.logEvent("Settings", params);
			break;
		case R.id.settings_voicemail:
			getActivity().getSupportFragmentManager().beginTransaction()
						 .replace(R.id.container, new VoiceMailFragment())
						 .addToBackStack(null)
						 .commit();
			break;
		case R.id.settings_language:
			showLanguageDialog();
			break;
			
		case R.id.settings_speeddial:
			// Speed dial and family sharing open as separate activities rather than fragments.
			startActivity(new Intent(getActivity(), SpeedDialActivity.class));
			break;
		case R.id.settings_familysharing:
			startActivity(new Intent(getActivity(), FamilySharingActivity.class));
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The cast fails if the host is not MainActivity; the exception is only logged and the
			// drawer is left as it was.
			MainActivity mactivity = (MainActivity) getActivity();
			mactivity.setDrawerEnabled(false);
		} catch (Exception e) {
			AppLog.logWarning(5, "AppSettings", e);
		}

	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.app_settings, container, false);
		callerIdLayout = (RelativeLayout) view.findViewById(R.id.settings_caller_id);
		// Every row uses this fragment as its click listener, and onClick tells them apart by view
		// id.
		callerIdLayout.setOnClickListener(this);
		notificationLayout = (RelativeLayout) view.findViewById(R.id.settings_notification);
		notificationLayout.setOnClickListener(this);
		languageLayout = (RelativeLayout) view.findViewById(R.id.settings_language);
		languageLayout.setOnClickListener(this);
		selectedLanguageText = (TextView) view.findViewById(R.id.selectedLanguage);
		voicemailLayout = (RelativeLayout) view.findViewById(R.id.settings_voicemail);
		voicemailLayout.setOnClickListener(this);
		speedDialLayout = (RelativeLayout) view.findViewById(R.id.settings_speeddial);
		speedDialLayout.setOnClickListener(this);
		familySharingLayout = (RelativeLayout) view.findViewById(R.id.settings_familysharing);
		familySharingLayout.setOnClickListener(this);
		
		return view;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Reread on every resume, so the label follows language changes made while this screen was
		// away.
		selectedLanguageCode = AppSharedPreferences.getLanguage(getActivity());
		if (selectedLanguageCode != null) {
			selectedLanguageText
					.setText(languageNames[Arrays.asList(languageCodes)
							.indexOf(selectedLanguageCode)]);
		}

		
	}
}
