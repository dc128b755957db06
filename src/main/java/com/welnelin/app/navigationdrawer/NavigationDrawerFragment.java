/*
 * Builds and drives the side navigation drawer. It fills a ListView with navigation items, links
 * the toolbar to the DrawerLayout through a toggle, and rebuilds or refreshes the list when
 * broadcasts arrive. The host activity must implement NavigationDrawerCallbacks and call setUp
 * once the view exists. A click flows through selectItem, which records the position, checks the
 * row, closes the drawer and notifies the activity. The selected position survives recreation
 * through the saved-state bundle, and the drawerOpened flag, shared with the toggle, decides
 * whether the activity's menu items are shown.
 */
package com.welnelin.app.navigationdrawer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.roaming.RoamingUnsubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Remember the position of the selected item.
	 */
	private static final String	 STATE_SELECTED_POSITION				  = "selected_navigation_drawer_position";

	/**
	 * Tracks whether the user has opened the drawer at least once.
	 */
	private static final String	 PREF_USER_LEARNED_DRAWER				  = "navigation_drawer_learned";
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	public ActionBarDrawerToggle	 drawerToggle;
	/**
	 * Null until setUp runs; selectItem and isDrawerOpen check for null, but openDrawer and
	 * closeDrawer assume setUp has already run.
	 */
	private DrawerLayout			 drawerLayout;
	/**
	 * Inflated in onCreateView, which comes after onCreate, so the selectItem call made from
	 * onCreate finds this still null.
	 */
	private ListView				 drawerListView;

	/**
	 * The fragment's own container view, looked up by id in setUp and passed to every open and
	 * close call so the layout acts on this drawer.
	 */
	private View					 drawerView;
	
	/**
	 * Read from default preferences in onCreate and set true, then persisted, the first time the
	 * drawer finishes opening.
	 */
	private boolean				  userLearnedDrawer;
	/**
	 * True only when onCreate received a saved bundle.
	 */
	private boolean					fromSavedState;
	/**
	 * Row 1 is checked on a fresh start; onCreate passes this value to selectItem, so the activity
	 * is notified even when nothing was restored.
	 */
	private int						currentPosition				  = 1;
	/**
	 * A new receiver is created in every onStart and unregistered in onStop.
	 */
	private RegistrationReceiver		 registrationReceiver;
	private NavigationDrawerAdapter	 navigationAdapter;
	private BalanceReceiver			 balanceReceiver;
	/**
	 * Created once with the fragment and reused across each start and stop pair, unlike the
	 * registration and balance receivers.
	 */
	private RoamingStatusReceiver	   roamingStatusReceiver			  = new RoamingStatusReceiver();
	private ProfileImageReceiver profileImageReceiver = new ProfileImageReceiver();
	/**
	 * onCreate attaches the activity and onDestroy detaches it; onPause holds its queue and
	 * onResume releases it.
	 */
	public RoamingUnsubscriber.FragmentMessageHandler roamingHelper = new RoamingUnsubscriber.FragmentMessageHandler(
																																											false);
	/**
	 * Menu items are visible only while this is false; the toggle's open, close and slide
	 * callbacks all write it.
	 */
	private boolean drawerOpened = false;

	private void updateOptionsMenu() {
	}

	/**
	 * Rebuilds the list from scratch: a new click listener, new type lists, a new adapter and a
	 * re-checked current row. It is called from onCreateView and from the roaming and profile
	 * receivers, and it needs drawerListView, so it works only after onCreateView.
	 */
	public void populateNavigationList() {
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Any row other than 11 is always selected. Row 11 is selected only when either
				// roaming preference is true; with both false, a click on it is ignored, the
				// drawer stays open and the activity is not told.
				if ( position != 11 || AppSharedPreferences.isRoamingAvailable(getActivity()) || AppSharedPreferences.isRoamingDevice(getActivity())) {
					selectItem(position);
				}
			}
		});
		// The integer codes in both lists are interpreted only by NavigationItemsBuilder: the
		// first list is for header items, the second for navigation rows.
		final List<Integer> headerItemTypes = new ArrayList<Integer>();
		headerItemTypes.add(Integer.valueOf(10));
		headerItemTypes.add(Integer.valueOf(3));
		final List<Integer> navigationItemTypes = new ArrayList<Integer>();
		navigationItemTypes.add(Integer.valueOf(10));
		navigationItemTypes.add(Integer.valueOf(13));
		navigationItemTypes.add(Integer.valueOf(12));
		navigationItemTypes.add(Integer.valueOf(1));
		navigationItemTypes.add(Integer.valueOf(16));
		navigationItemTypes.add(Integer.valueOf(14));
		navigationItemTypes.add(Integer.valueOf(15));
		navigationItemTypes.add(Integer.valueOf(17));
		final String countryIso = AppSharedPreferences.getCountryIso(getActivity());
		AppLog.logDebug(5, "NavigationDrawerFragment", "Country ISO:" + countryIso);
		// A null ISO skips the check, and the comparison ignores case, so "sgp" also adds type 2,
		// after the other seven navigation codes.
		if ( countryIso != null && countryIso.equalsIgnoreCase("SGP") ) {
			navigationItemTypes.add(Integer.valueOf(2));
		}
		final List<NavigationItem> navigationItems = NavigationItemsBuilder.buildNavigationItems(getActivity(),
			headerItemTypes, navigationItemTypes);
		// Each call replaces the adapter, so refreshNavigationAdapter and the receivers then act
		// on this newest one.
		navigationAdapter = new NavigationDrawerAdapter(getActivity(), navigationItems, this);
		drawerListView.setAdapter(navigationAdapter);
		// Marks the current row again on the newly set adapter so the highlight survives a
		// rebuild.
		drawerListView.setItemChecked(currentPosition, true);
	}

	/**
	 * Order matters: the row is checked, the drawer closes, and only then is the activity told.
	 * The null checks let onCreate call this before the list view exists and before setUp;
	 * callbacks was set in onAttach, which runs earlier.
	 */
	public void selectItem(int position) {
		currentPosition = position;
		if ( drawerListView != null ) {
			drawerListView.setItemChecked(position, true);
		}
		if ( drawerLayout != null ) {
			drawerLayout.closeDrawer(drawerView);
		}
		if ( callbacks != null ) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * 
	 * @param fragmentId
	 *          The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *          The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolBar) {
		// Looked up through the activity, so setUp must run after the fragment's view is in the
		// activity layout.
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// set up the ActionBarDrawerToggle, which handles opening and closing the drawer
		drawerToggle = new NavigationDrawerToggle(getActivity(), this.drawerLayout, toolBar,
			R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		if ( !userLearnedDrawer && !fromSavedState ) {
		}

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				// syncState matches the toolbar indicator to the drawer's open or closed state,
				// which is settled only after the layout restores it; posting runs this on a later
				// pass of the UI thread.
				drawerToggle.syncState();
			}
		});
		// Registers the toggle so its open, close and slide overrides below receive drawer events.
		this.drawerLayout.setDrawerListener(drawerToggle);

		// If the host is not MainActivity, the cast throws; the exception is logged and setUp
		// still completes.
		try {
			final MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.updateConnectionIcon();
		} catch (Exception e) {
			AppLog.logWarning(5, "NavigationDrawerFragment", e);
		}
	}

	/**
	 * @return true if the navigation drawer is open.
	 */
	public boolean isDrawerOpen() {
		// Returns false before setUp, rather than failing.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void openDrawer() {
			// Throws NullPointerException if called before setUp, because drawerLayout is not
			// checked here.
			drawerLayout.openDrawer(drawerView);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	public void refreshNavigationAdapter() {
	  // navigationAdapter is null until onCreateView has run populateNavigationList.
	  navigationAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// onAttach runs before onCreate, so the callback is ready when onCreate calls
			// selectItem; a host that does not implement the interface fails here with a clearer
			// message.
			callbacks = (NavigationDrawerCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attached first so the roaming handler has the activity before the later steps, including
		// selectItem, run.
		roamingHelper.attachActivity(getActivity());
		// Read in the flag indicating whether or not the user has demonstrated awareness of the drawer. See PREF_USER_LEARNED_DRAWER for details.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
		// The stored language is applied before selectItem notifies the activity.
		if ( AppSharedPreferences.getLanguage(getActivity()) != null ) {
			AppUtils.setAppLanguage(getActivity(), AppSharedPreferences.getLanguage(getActivity()));
		}
		if ( savedInstanceState != null ) {
			// getInt yields 0 if the key is absent from the bundle.
			currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			fromSavedState = true;
		}
		selectItem(currentPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if ( drawerLayout != null && isDrawerOpen() ) {
			updateOptionsMenu();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is cast to ListView, and it must be assigned before
		// populateNavigationList uses it.
		drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		populateNavigationList();
		return drawerListView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		roamingHelper.detachActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing this stops selectItem from reaching an activity the fragment has left.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Let the drawer toggle handle the home button first.
		return drawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, the roaming handler holds its queue; onResume releases it.
		roamingHelper.holdQueue();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		roamingHelper.releaseQueue();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back in onCreate to restore the selected row after recreation.
		bundle.putInt(STATE_SELECTED_POSITION, currentPosition);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each of the four receivers registered here is unregistered in onStop; the pairing must
		// hold, since unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		registrationReceiver = new RegistrationReceiver();
		final IntentFilter registrationFilter = new IntentFilter("com.welnelin.app.REGISTRATION");
		getActivity().registerReceiver(registrationReceiver, registrationFilter);

		balanceReceiver = new BalanceReceiver();
		final IntentFilter callCreditBalanceFilter = new IntentFilter("com.welnelin.app.BALANCE");
		getActivity().registerReceiver(balanceReceiver, callCreditBalanceFilter);
		final IntentFilter roamingStatusFilter = new IntentFilter("com.welnelin.app.ROAMINGSTATUSCHANGE");
		getActivity().registerReceiver(roamingStatusReceiver, roamingStatusFilter);

		 final IntentFilter profileImageFilter = new IntentFilter("com.welnelin.app.PROFILEIMAGE");
		    getActivity().registerReceiver(profileImageReceiver, profileImageFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(registrationReceiver);
		getActivity().unregisterReceiver(balanceReceiver);
		getActivity().unregisterReceiver(roamingStatusReceiver);
		 getActivity().unregisterReceiver(profileImageReceiver);
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);

	}

	/**
	 * Drawer toggle that shows the activity's menu items only while the drawer is closed.
	 */
	class NavigationDrawerToggle extends ActionBarDrawerToggle {
	  /**
	   * The last offset seen, compared with the next one to tell whether the drawer is opening or
	   * closing.
	   */
	  float slideOffset = 0;
		public NavigationDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
		}

		@Override
		public void onDrawerClosed(View drawView) {
			super.onDrawerClosed(drawView);

			// Drawer events can arrive after the fragment is removed, when getActivity would be
			// null; this guard returns early then.
			if ( !isAdded() ) {
				return;
			}
			drawerOpened = false;
			final boolean drawerOpened = NavigationDrawerFragment.this.drawerOpened;
			// Hides the activity's menu items while the drawer is open; if the host is not
			// MainActivity, the error is caught and nothing changes.
			try {
				((MainActivity) getActivity()).setMenuItemsVisible(!drawerOpened);
			} catch (Exception e) {
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			if ( !isAdded() ) {
				return;
			}

			if ( !userLearnedDrawer ) {
				// Remember that the user has opened the drawer.
				userLearnedDrawer = true;
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Persisted so that the next onCreate reads true.
				sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
			}
			drawerOpened = true;
			final boolean drawerOpened = NavigationDrawerFragment.this.drawerOpened;
			try {
				((MainActivity) getActivity()).setMenuItemsVisible(!drawerOpened);
			} catch (Exception e) {
			}
			AppUtils.getAppPackageName(getActivity());
		}
		
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
			
			// A growing offset marks the drawer open at once, for example 0.1 then 0.3, which
			// hides the menu. A shrinking offset marks it closed only below 0.5: 0.9 then 0.7
			// stays open, while 0.6 then 0.4 closes and shows the menu.
			if ( slideOffset > this.slideOffset && !drawerOpened ) {
				drawerOpened = true;
			} else if ( this.slideOffset > slideOffset && slideOffset < 0.5f && drawerOpened ) {
				drawerOpened = false;
			}
			boolean drawerOpened = NavigationDrawerFragment.this.drawerOpened;
			try {
				((MainActivity) getActivity()).setMenuItemsVisible(!drawerOpened);
			} catch (Exception e) {
			}
			// Stored after the comparison so that the next callback sees this offset as the
			// previous one.
			this.slideOffset = slideOffset;
		}

	}

	/**
	 * On a registration broadcast, asks MainActivity to refresh its connection icon; the failure
	 * is logged if the host is another class.
	 */
	class RegistrationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.updateConnectionIcon();
			} catch (Exception e) {
				AppLog.logWarning(5, "NavigationDrawerFragment", e);
			}
		}
	}

	/**
	 * On a balance broadcast, logs the stored balance, redraws the existing rows and then asks
	 * MainActivity to update its balance; only the activity call is guarded.
	 */
	class BalanceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(5, "NavigationDrawerFragment",
				"UpdateBalanceListener:" + AppSharedPreferences.getBalance(context));
			refreshNavigationAdapter();
			try {
				((MainActivity) getActivity()).updateBalance();
				AppLog.logDebug(5, "NavigationDrawerFragment", "mainActivity.updateBalance");
			} catch (Exception e) {
				AppLog.logWarning(5, "NavigationDrawerFragment", e);
			}
		}
	}
	
	
	/**
	 * The language is applied again before the rebuild so that the rebuilt items use it; the whole
	 * list, including the row 11 click rule, is then rebuilt.
	 */
	class RoamingStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(5, "NavigationDrawerFragment",
				"mNavigationAdapter.notifyDataSetChanged");
			if ( AppSharedPreferences.getLanguage(getActivity()) != null ) {
				AppUtils.setAppLanguage(getActivity(), AppSharedPreferences.getLanguage(getActivity()));
			}
			populateNavigationList();
			navigationAdapter.notifyDataSetChanged();
		}
	}

	 /**
	  * A profile image broadcast rebuilds the whole list rather than only refreshing the adapter.
	  */
	 class ProfileImageReceiver extends BroadcastReceiver {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        AppLog.logDebug(5, "NavigationDrawerFragment",
		                "mNavigationAdapter.notifyDataSetChanged");
		        populateNavigationList();
		        navigationAdapter.notifyDataSetChanged();
		    }
		}
}
