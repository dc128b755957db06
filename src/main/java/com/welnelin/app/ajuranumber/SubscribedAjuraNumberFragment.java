/*
 * Confirms a new subscription: it shows the number with its country name and, when a rate is
 * known, the incoming call cost, and offers three actions. "Forward to app" runs
 * AjuraPriorityUpdater with priority 1 and this fragment's handler; a success message to that
 * handler opens the number list. "Forward to another" passes the same model to
 * ChangeForwardNumberFragment, and "view all" opens the list directly. The handler is attached to
 * the activity in onCreate, its queue is held in onPause and released in onResume, and it is
 * detached in onDestroy.
 */
package com.welnelin.app.ajuranumber;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppRateReminder;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.QueuedHandler;

public class SubscribedAjuraNumberFragment extends Fragment implements View.OnClickListener {

	private static String TAG = "SubscribedAjuraNumber";
	public Button forwardToAppButton;
	private Button forwardToAnotherButton;
	private Button viewAllButton;
	private TextView ajuraNumberText;
	private TextView incomingCostText;
	/**
	 * Read from the "ajura_number_model" argument. onCreateView dereferences it without a check,
	 * so the caller must supply it.
	 */
	public AjuraNumberModel ajuraNumber;
	/**
	 * Created by the field initializer, so it already exists when onCreate attaches the activity
	 * to it.
	 */
	public SubscribedAjuraHandler handler=new SubscribedAjuraHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			ajuraNumber = arguments.getParcelable("ajura_number_model");
		}
		// Disables the drawer and registers this fragment with the host; if the host is not
		// MainActivity, the cast fails and is only logged.
		try {
			MainActivity activity = ((MainActivity) getActivity());
			activity.setDrawerEnabled(false);
			activity.setCurrentFragment(this);
		} catch (Exception e) {
			AppLog.logWarning(5, TAG, e);
		}
		handler.attachActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.subscribedajuranumber,
				container, false);
		forwardToAppButton = (Button) fragmentView
				.findViewById(R.id.forwardToApp);
		forwardToAnotherButton = (Button) fragmentView
				.findViewById(R.id.forwardToAnotherNo);
		viewAllButton = (Button) fragmentView.findViewById(R.id.viewAllAjuraNo);
		forwardToAppButton.setOnClickListener(this);
		forwardToAnotherButton.setOnClickListener(this);
		viewAllButton.setOnClickListener(this);

		ajuraNumberText = (TextView) fragmentView.findViewById(R.id.textView1);
		incomingCostText = (TextView) fragmentView.findViewById(R.id.textView2);
        String ajuraNumberIso=ajuraNumber.getCountryIso();
		String countryName = AppUtils.getCountryName(getActivity(),ajuraNumberIso);
		// Falls back to the raw ISO code when no country name is found for it.
		if(countryName==null)
			countryName=ajuraNumberIso;
		ajuraNumberText.setText(getString(R.string.txt_your) + countryName
				+ getString(R.string.txt_number_is) + "+" + ajuraNumber.getAjuraNumber() + getString(R.string.txtsubscribeajura));

		String userId=AppSharedPreferences.getUserId(getActivity());
		// The cost line is made visible whenever a user id exists, but its text is set only when a
		// visiting-country rate is found.
		if (userId != null) {
			incomingCostText.setVisibility(View.VISIBLE);
			String visitingCountryCost = AppUtils.getVisitingCountryRates(getActivity(),userId);			
			if (visitingCountryCost != null) {
				incomingCostText.setText(getString(R.string.txt_incoming_call_cost)+
						visitingCountryCost + getString(R.string.txt_usd_per_min));
			}
		}
		AppRateReminder.onSubscribedEvent(getActivity());
		return fragmentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forwardToApp:
			// Priority 1 is the value the updater reports as "APP"; on success it messages
			// handler, which opens the list.
			AjuraPriorityUpdater priorityUpdater= new AjuraPriorityUpdater(getActivity(), 1, ajuraNumber,handler);
            priorityUpdater.sendPriorityRequest();
			break;

		case R.id.forwardToAnotherNo:
			ChangeForwardNumberFragment changeForwardNumberFragment = new ChangeForwardNumberFragment();
            Bundle bundle=new Bundle();
            bundle.putParcelable("ajura_number_model",ajuraNumber);
			changeForwardNumberFragment.setArguments(bundle);
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.container, changeForwardNumberFragment,
					"ForwardAjuraNumber");
			ft.addToBackStack(null);
			ft.commit();
			break;

		case R.id.viewAllAjuraNo:
			openAjuraList();
			break;
		}
	}

	/**
	 * Replaces the container with the list under the tag "SetCountryForAjura". popBackStack is
	 * queued before commit, so the current top back-stack entry is popped before the list is
	 * added.
	 */
	public void openAjuraList() {
		AjuraNumberListFragment ajuraListFragment = new AjuraNumberListFragment();
		ajuraListFragment.setArguments(new Bundle());
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.container, ajuraListFragment, "SetCountryForAjura");
		ft.addToBackStack(null);
		fragmentManager.popBackStack();
		ft.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.detachActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.holdQueue();
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.releaseQueue();
	}

	/**
	 * deliverMessage ignores the message contents, so any delivered message, such as the updater's
	 * success signal, opens the number list.
	 */
	private class SubscribedAjuraHandler extends QueuedHandler {
		
		@Override
		protected final void deliverMessage(final FragmentActivity activity,
				final Message message) {
			openAjuraList();
		}
	}
}
