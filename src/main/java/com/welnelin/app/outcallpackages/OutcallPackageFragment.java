/*
 * Runs the outcall package screen. It reads an optional selected country from the uri argument,
 * then fetches either popular or country-specific packages over HTTP. It builds one description
 * line per package and binds the result to an OutcallPackageAdapter. The package list and the
 * description map are fields shared with the adapter: each fetch callback replaces the list with
 * parsed JSON and calls showPackages, which fills the map and binds a fresh adapter. A buy press
 * comes back through confirmPurchase, which checks the stored balance, asks for confirmation,
 * posts the purchase and handles the server's text reply in PurchaseResultHandler. Tapping the
 * country opens a country list and records the current country, so returning can skip a reload.
 */
package com.welnelin.app.outcallpackages;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.CountryListFragment;
import com.welnelin.app.Utility.OkDialog;
import com.welnelin.app.Utility.YesNoDialog;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpGetTask;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.net.JSONReader;
import com.welnelin.app.roamingscheduling.CalendarDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Package Information Screen
* This screen shows packages to be used for outgoing calls. It shows the
* popular packages when no country is selected, otherwise all the available
* packages for the selected country.
* 
* User Actions: User can buy the packages from this screen.
* 
* Layout File : fragment_outcall_package.xml for more details about its controls
* 
* Associated files: OutcallPackageAdapter.java is associated with this screen to
* show the packages.
*/

public class OutcallPackageFragment extends Fragment implements OnClickListener {
	private static String TAG = "OutcallPackageFragment";
	
	public static String CALLER_CLASS_TAG = "OutcallPackageFragment";
	
	/**
	 * Each successful parse assigns a new list object here, so adapters built earlier keep the old
	 * list. That is why showPackages binds a new adapter each time.
	 */
	List<OutcallPackageModel> packages = new ArrayList<OutcallPackageModel>();

	HashMap<OutcallPackageModel, List<String>> packageChildren = new HashMap<OutcallPackageModel, List<String>>();
	
	OutcallPackageAdapter adapter;
	
	ExpandableListView packageListView;
	
	/**
	 * Country ISO codes searched in confirmPurchase to choose the overwrite warning. It is
	 * replaced in onCreate by the ACTIVE argument, which may be null.
	 */
	ArrayList<String> activePackageIds = new ArrayList<String>();
	
	TextView popularLabel = null;
	
	TextView countryView = null;
	
	TextView errorMessage = null;
	
	/**
	 * The country in effect when the country list was opened. onCreateView compares it with
	 * countryIso to decide whether to fetch again.
	 */
	String previousCountryIso = null;
	
	/**
	 * Null means no country is selected. That selects popular packages and shows a flag on each
	 * row.
	 */
	String countryIso = null;
	
	ProgressBar loadingBar = null;
	
	/**
	 * The most recent GET task, kept so onDetach can cancel it.
	 */
	HttpGetTask currentTask = null;
	
	/**
	 * Position of the open group, or -1 before any group has been expanded. Used to collapse the
	 * previous group when another one opens.
	 */
	private int expandedGroup = -1;

	private Context context;
	private ImageView flagImageView;
	
	/**
	 * Handles response for package buy request.
	 */
	private class PurchaseResultHandler implements HttpPostTask.PostResultListener{
		
		/**
		 * Kept so the success dialog can show start and expiry dates for this package.
		 */
		OutcallPackageModel outcallPackage = null;
		
		public PurchaseResultHandler(OutcallPackageModel outcallPackage) {
			super();
			this.outcallPackage = outcallPackage;			
		}


		@Override
		public void onRequestComplete(boolean error, String response) {
			AppLog.logDebug( 5, TAG, " ResponseBuyOutpack result:" +response);
			// Replies are matched as case-insensitive text. A transport error, null or failure,
			// success, INSUFFICIENT BALANCE and ALREADY EXIST each get their own handling. Any
			// other text shows no dialog.
			if(error){
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
			} else if (response == null || response.equalsIgnoreCase("failure")) {
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
			} else if (response.equalsIgnoreCase("success")) {
				// successfully purchased package
				showPurchaseSuccess(OutcallPackageFragment.this.getActivity(), outcallPackage);
				
				new BalanceFetcher(getActivity()).fetchBalance();
								
				// The analytics event includes email and user id only when each is non-null and
				// non-empty.
				Map<String, String> eventDetails = new HashMap<>();
				eventDetails.put("Action", "Buy");
				String email = AppSharedPreferences.getProfileDetails(getActivity()).getEmail();
				if(email != null && !email.isEmpty()){
					eventDetails.put("Email", email);
				}
				String userId = AppSharedPreferences.getUserId(getActivity());
				if(userId != null && !userId.isEmpty()){
					eventDetails.put("UserId", userId);
				}
				AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
			} else if(response.equalsIgnoreCase("INSUFFICIENT BALANCE")) {
				AppUtils.showLowBalanceDialog( getActivity(), getString(R.string.ajurapacklowbal), null);
			} else if(response.equalsIgnoreCase("ALREADY EXIST")) {
				showAlreadyPurchased();
			}			
		}		
	}
	
	/**
	 * Method is responsible for showing success message after
	 * purchase of a package.
	 * 
	 * @param context context used for the dialog
	 * @param outcallPackage package which is purchased
	 */
	private void showPurchaseSuccess(Context context, OutcallPackageModel outcallPackage){		
		String dialogMessage = null;
		// Non-popular packages get the plain success text. Popular ones also show start and expiry
		// dates counted from the current time.
		if(!outcallPackage.isPopular()){
			dialogMessage = getString(R.string.outcall_pack_buy_success);
		} else {
			long currentTimeMillis = System.currentTimeMillis();
			AppLog.logDebug( 4, TAG, "currentTimeMillis:" + currentTimeMillis);
			
			CalendarDate startCalendarDate = new CalendarDate(currentTimeMillis);
			
			AppLog.logDebug( 4, TAG, "validity:" + outcallPackage.getValidity());
			// Validity is in days, and 24*60*60*1000 gives 86,400,000 ms per day. The long literal
			// keeps the product in long arithmetic: 30 days gives 2,592,000,000 ms, which is past
			// the int maximum of 2,147,483,647.
			long validityInMillSec = (long) 24l * 60 * 60 * 1000 * outcallPackage.getValidity();
			AppLog.logDebug( 4, TAG, "validityInMillSec:" + validityInMillSec);
			
			long expiryTimeInMill = currentTimeMillis + validityInMillSec;
			AppLog.logDebug( 4, TAG, "expiryTimeInMill:" + expiryTimeInMill);
			
			CalendarDate expiryCalendarDate = new CalendarDate(expiryTimeInMill);
			
			// Both dates are assembled as year-month-day, with one added to CalendarDate's month,
			// then handed to formatDateDisplay.
			String startDateString = AppUtils.formatDateDisplay(new StringBuilder().append(startCalendarDate.getYear()).append("-").append(startCalendarDate.getMonth() + 1).
					append("-").append(startCalendarDate.getDay()).toString());
			
			String expiryDateString = AppUtils.formatDateDisplay(new StringBuilder().append(expiryCalendarDate.getYear())
					.append("-").append(expiryCalendarDate.getMonth() + 1).append("-").append(expiryCalendarDate.getDay()).
					toString());
			
			dialogMessage = getString(R.string.outcall_pack_buy_success) + "\n\n\t\t" + getString(R.string.start)
					+ " : " + startDateString + "\n\t\t" + getString(R.string.expire) + " : " + expiryDateString;			
		}
		
		final OkDialog okDialog = new OkDialog(context, getString(R.string.title_success), dialogMessage,
				getString(R.string.txtcontinue) );
		okDialog.setOkListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {				
				//get back to package list fragment
				OutcallPackageListFragment downloadsFragment = new OutcallPackageListFragment();				
				// On continue, the back stack is popped up to and including the entry named by
				// OutcallPackageListFragment's tag (1 is POP_BACK_STACK_INCLUSIVE). Then a replace
				// with a new list screen is committed.
				FragmentManager fragmentManager = OutcallPackageFragment.this.getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.container, downloadsFragment);
				fragmentManager.popBackStackImmediate(OutcallPackageListFragment.CALLER_CLASS_TAG, 1);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				okDialog.dismiss();
			}
		});
		
		okDialog.show();
	}

	/**
	 * This call back is used for loading popular packages
	 */
	public class PopularPackagesCallback implements HttpGetTask.ResultListener {

		@Override
		public void onRequestComplete(boolean error, String response) {
			AppLog.logDebug( 5, TAG, "GetPopularOutPack Result:" + response);
			// The loading bar is hidden first, whatever the outcome.
			loadingBar.setVisibility(View.GONE);
			if(error){
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
			} else if (response == null) {
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
			}	else if(!response.equalsIgnoreCase("")){
				try {
					packages = JSONReader.parseOutcallPackages(response);
					showPackages();
				} catch (JSONException e) {
					// Parse errors show the server error, and the list keeps whatever it held.
					AppLog.logWarning( 5, TAG, e);
					AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
				}
				
				// The event is logged after the try block, so it is sent even when parsing failed.
				Map<String, String> eventDetails = new HashMap<>();
				eventDetails.put("Action", "Popular Packages");
				AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
			} else {
				errorMessage.setText(getString(R.string.no_package));
				errorMessage.setVisibility(View.VISIBLE);
				packageListView.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * This call back is used for loading country specific packages
	 */
	public class CountryPackagesCallback implements HttpGetTask.ResultListener {

		@Override
		public void onRequestComplete(boolean error, String response) {
			AppLog.logDebug( 5, TAG, "GetOutPack Result:" + response);
			loadingBar.setVisibility(View.GONE);
			if(error){
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_connectivity_issue), getString(R.string.connection_error_message));
			} else if (response == null) {
				AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
			}	else if(!response.equalsIgnoreCase("[]")){
				try {
					packages = JSONReader.parseOutcallPackages(response);
					showPackages();
				} catch (JSONException e) {
					AppLog.logWarning( 5, TAG, e);
					AppUtils.showOkDialog(getActivity(), getString(R.string.title_server_error), getString(R.string.server_error));
				}
				
				Map<String, String> eventDetails = new HashMap<>();
				eventDetails.put("Action", "Country Packages");
				eventDetails.put("Country Name", AppUtils.getCountryName(getActivity(), countryIso));
				AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
			} else {
				errorMessage.setText(getString(R.string.no_package));
				errorMessage.setVisibility(View.VISIBLE);
				packageListView.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Loads popular packages 
	 */
	private void loadPopularPackages(){
		AppLog.logDebug(5, TAG, "getPopularPackages");
		// Without a network no request is made and the loading bar is hidden. currentTask then
		// keeps its earlier value.
		if(AppUtils.isNetworkAvailable(context)){
			currentTask = new HttpGetTask(context, new PopularPackagesCallback(), null);
			// Runs on the thread pool executor rather than AsyncTask's default serial executor, so
			// the request does not queue behind other tasks.
			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiEndpoints.getPopularOutPackUrl);
		} else {
			AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.internet_not_available));
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads country specific packages
	 */
	private void loadCountryPackages(){
		AppLog.logDebug(5, TAG, "getOutPack for" + countryIso);
		loadingBar.setVisibility(View.VISIBLE);
		packageListView.setVisibility(View.GONE);
		// The current list is cleared and hidden before the fetch. This is the same list object
		// the bound adapter holds, so the previous country's rows are not shown while loading.
		packages.clear();
		if(AppUtils.isNetworkAvailable(context)){
			currentTask = new HttpGetTask(context, new CountryPackagesCallback(), null);
			// The ISO code is appended as a path segment, for example the base URL plus /USA.
			currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiEndpoints.getOutPackUrl + "/" + countryIso);
		} else {
			AppUtils.showOkDialog(context, context.getString(R.string.title_connectivity_issue), context.getString(R.string.internet_not_available));
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows packages
	 */
	private void showPackages() {
		packageListView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		errorMessage.setVisibility(View.GONE);
		
		/** Preparing list data **/
		for(int i=0; i < packages.size(); i++) {
			List<String> expandableListItem = new ArrayList<String>();
			OutcallPackageModel outcallPackage = packages.get(i);
			int validityDays = outcallPackage.getValidity();
			int validityMonths = validityDays / 30;
			String description;
			if(!outcallPackage.isPopular()) {
				description = getString(R.string.outcall_pack_description);
			} else {
				description = String.format(getString(R.string.popular_pack_description), String.valueOf(validityDays));
			}
			
			// A package whose ISO equals USA, in any case, gets an extra paragraph above its
			// description.
			if(outcallPackage.getCountryIso().equalsIgnoreCase("USA")) {
				description = getString(R.string.extra_description_usa) + "\n\n" + description;
			}
			
			expandableListItem.add(description);
			// Keyed by the same package object the adapter will look up for that position.
			packageChildren.put(outcallPackage, expandableListItem);
		}
		
		// With a country selected, rows hide their flags. With popular packages, each row shows
		// its country's flag.
		if(countryIso != null) {
			adapter = new OutcallPackageAdapter(this, packages, packageChildren, false);
		} else {
			adapter = new OutcallPackageAdapter(this, packages, packageChildren, true);
		}
		
		packageListView.setAdapter(adapter);
		// Expanding a group collapses the one opened before it.
		packageListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if(expandedGroup != -1 && groupPosition != expandedGroup) {
					packageListView.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});
	}

	/**
	 * shows pop-up/dialog when user tries to purchase any already purchased
	 * pack.
	 */
	private void showAlreadyPurchased() {
		final OkDialog okDialog = new OkDialog(getActivity(), getString(R.string.title_already_purchased),
				getString(R.string.already_purchased), getString(R.string.ok) );
		okDialog.setOkListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				okDialog.dismiss();
			}
		});
		okDialog.show();
	}
	
	/**
	 * Loads the selected country from the "uri" argument and shows its name
	 * and flag.
	 */
	public void loadCountryFromArguments() {
		
		Uri contentLocationUri = null; // The URI of the selected destination country
		String countryName = null;

		// Initializes a new variable for handling fragment arguments
		Bundle mArgs = getArguments();

		if (mArgs != null) {
			contentLocationUri = mArgs.getParcelable("uri");
		}
		// With no arguments or no uri, countryIso keeps its value and the name and flag are left
		// unchanged.
		if (contentLocationUri != null) {
			String[] projection = {"_id", "countryName", "countryCode", "countryISO"};
			
			/*
			 * Make a query against the table and return rows matching the Uri. Get a content resolver for this task.
			 */
			Cursor continentCursor = getActivity().getContentResolver().query(contentLocationUri, // The Uri for the query to execute.
					projection, // The list of columns to return from the query.
					null, // No selection variables - retrieve all the rows....
					null, // No selection variables.
					null); // Use the default sort order.

			/*
			 * Test whether the query returned a cursor
			 */
			if (continentCursor != null) {
				/*
				 * If so, retrieve the country name and ISO code
				 */
				if (!continentCursor.moveToFirst()) {
					// An empty result closes the cursor and leaves the name, countryIso and flag
					// untouched.
					continentCursor.close();
					return;
				}
				int index = continentCursor.getColumnIndexOrThrow("countryName");
				countryName = continentCursor.getString(index);
				countryView.setText(countryName);
				
				index = continentCursor.getColumnIndexOrThrow("countryISO");
				// The countryIso set here decides, in onCreateView, between popular and country
				// packages.
				countryIso = continentCursor.getString(index);
				continentCursor.close();
				
				showCountryFlag(countryIso, countryName);
			}

		}
	}
	
	/**
	 * Open the <code>YesNoDialog</code> asking user to proceed with
	 * the purchase or cancel.
	 */
	public void confirmPurchase(final OutcallPackageModel pack) {
		// A null package is ignored.
		if(pack != null) {
			// The check uses the locally stored balance before any request. For example, a price
			// of 10 against a stored balance of 8 shows the low-balance dialog and never contacts
			// the server.
			if(pack.getPrice() > AppSharedPreferences.getBalance(getActivity())){
				AppUtils.showLowBalanceDialog( getActivity(), getString(R.string.ajurapacklowbal), null);			
			} else {
				
				String overrideMessage = null;
				// The overwrite warning is used only for a popular package whose country ISO is in
				// activePackageIds. The first cost fragment is lowercased there because it
				// continues that sentence.
				if(pack.isPopular() && activePackageIds != null && activePackageIds.contains(pack.getCountryIso())){
					overrideMessage = String.format(getString(R.string.outcall_pack_overwrite), 
							AppUtils.getCountryName(context, pack.getCountryIso())) + getString(R.string.mtu_cost_msg_1).toLowerCase()
							+ pack.getPrice() + " " + getString(R.string.mtu_cost_msg_2);					
				} else {
					overrideMessage = getString(R.string.mtu_cost_msg_1) + pack.getPrice() + " " + getString(R.string.mtu_cost_msg_2);
				}
				
				final YesNoDialog yesNoDialog = new YesNoDialog(getActivity(), getString(R.string.title_confirm_purchase),
						overrideMessage, getString(R.string.txtcontinue), getString(R.string.cancel) );
				yesNoDialog.setYesListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject json = new JSONObject();
						try {
							// The body carries the user id as tnumber and the package id as
							// packId. A handler bound to this package receives the reply.
							json.put("tnumber", AppSharedPreferences.getUserId(OutcallPackageFragment.this.getActivity()));
							json.put("packId", pack.getId());
							
							ProgressDialog pdialog = HttpPostTask.createProgressDialog(OutcallPackageFragment.this.getActivity());
							HttpPostTask.startPost(OutcallPackageFragment.this.getActivity(), new PurchaseResultHandler(pack), pdialog, json, ApiEndpoints.buyOutPackUrl);
						} catch (JSONException e) {
							// If building the JSON fails, nothing is posted, but the dialog still
							// closes.
							AppLog.logWarning( 5, TAG, e);
						}
						yesNoDialog.dismiss();
					}
				});		
				
				yesNoDialog.setNoListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancelling only closes the dialog and logs the event.
						yesNoDialog.dismiss();
						Map<String, String> eventDetails = new HashMap<>();
						eventDetails.put("Action", "Cancel");
						AnalyticsTracker.logEvent("Outcall Packages", eventDetails);
					}
				});
				
				yesNoDialog.show();
			}
		}
	}
	
	/**
	 * Method is used to set flag of corresponding country in the
	 * fragment according to the country code passed as parameter.
	 * 
	 * @param isoCode ISO code of the country
	 * @param countryName name of the country
	 */
	public void showCountryFlag(String isoCode, String countryName) {
		// Makes the flag visible, then resolves drawable/<normalized key> in the app package. It
		// falls back to noflag when getIdentifier returns 0.
		flagImageView.setVisibility(View.VISIBLE);
		StringBuilder imageIdentifier = new StringBuilder();
		imageIdentifier.append("drawable").append("/");
		imageIdentifier.append(AppUtils.normalizeKey(isoCode, countryName));
		int imageResourceId = getResources().getIdentifier(imageIdentifier.toString(), null, AppUtils.getAppPackageName(getActivity()));
		if(imageResourceId != 0){
			flagImageView.setImageResource(imageResourceId);
		} else{
			flagImageView.setImageResource(R.drawable.noflag);
		}		
	}
	
	/**
	 * Opens the country list when the country view is clicked.
	 */
	@Override
	public void onClick(View v) {
		Fragment frag;
		FragmentManager fm;
		FragmentTransaction fragmentTransaction;
				
		switch (v.getId())
        {
        case R.id.country:
        	Bundle args;
        	// Remembers the country in effect before the list opens. onCreateView compares it with
        	// the country read when this screen's view is built again.
        	previousCountryIso = countryIso;        	
        	frag = new CountryListFragment();
			
			/*
			 * Attach the arguments to the fragment to identify the caller class.
			 */
			args = new Bundle();
			args.putString("caller_class_tag", CALLER_CLASS_TAG);
			frag.setArguments(args);

			/*
			 * Replace the content of the 'container' layout with the fragment
			 */
			fm = getActivity().getSupportFragmentManager();
			fragmentTransaction = fm.beginTransaction();
			// Replace plus addToBackStack keeps this fragment instance, and its packages, while
			// the view is destroyed. Going back runs onCreateView again with those fields intact.
			fragmentTransaction.replace(R.id.container, frag);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
        	break;
		default:
			break;
        }
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The host activity is cached for network checks and dialogs. The drawer is disabled when
		// the host is a MainActivity; any failure, such as a different host type, is only logged.
		context = getActivity();
		try {
			((MainActivity) context).setDrawerEnabled(false);
		} catch (Exception ex) {
			AppLog.logWarning(5, TAG, ex);
		}
		
		// The arguments must be set, because getArguments() is dereferenced directly. A missing
		// ACTIVE list leaves activePackageIds null, which confirmPurchase checks.
		activePackageIds = getArguments().getStringArrayList("ACTIVE");
	}
		

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_outcall_package, container, false);
		
		countryView = (TextView) mainView.findViewById(R.id.country);		
		countryView.setOnClickListener(this);
		popularLabel = (TextView) mainView.findViewById(R.id.label_popular_pack);
		errorMessage = (TextView) mainView.findViewById(R.id.error_message);
		flagImageView = (ImageView) mainView.findViewById(R.id.flagImageView);
		loadingBar = (ProgressBar) mainView.findViewById(R.id.progressLoading);
		packageListView = (ExpandableListView) mainView.findViewById(R.id.popularPackListView);
		packageListView.setChildIndicator(null);
		packageListView.setChildDivider(getResources().getDrawable(R.color.transparent));
		
		// Must run before the branch below, since it sets countryIso from the arguments.
		loadCountryFromArguments();
		if(countryIso == null) {
			// Popular packages are fetched only when none are held, so coming back to this screen
			// reuses the loaded list.
			if(packages.size() == 0){
				loadPopularPackages();
			}else{
				showPackages();
			}
		} else {
			popularLabel.setText(getString(R.string.outcall_packages));			
			// A new country, or the first load where previousCountryIso is null and
			// equalsIgnoreCase returns false, triggers a fetch. The same country with packages
			// shows them again; with none, it shows the no-package message.
			if(!countryIso.equalsIgnoreCase(previousCountryIso)){
				//country specific packages to load
				loadCountryPackages();
			} else if (packages.size() > 0){
				showPackages();				
			} else {
				errorMessage.setText(getString(R.string.no_package));
				errorMessage.setVisibility(View.VISIBLE);
				packageListView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
			}
		}
		
		// An adapter is bound now for the current list. When a fetch completes, showPackages binds
		// a new one for the parsed list.
		if(countryIso != null) {
			adapter = new OutcallPackageAdapter(this, packages, packageChildren, false);
		} else {
			adapter = new OutcallPackageAdapter(this, packages, packageChildren, true);
		}
		
		packageListView.setAdapter(adapter);
		// Same one-open-group listener as in showPackages, set here for the adapter bound before
		// any data arrives.
		packageListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				if(expandedGroup != -1 && groupPosition != expandedGroup) {
					packageListView.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});
		
		return mainView;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		// Only a task whose status is still RUNNING is cancelled, with interruption allowed,
		// before the fragment leaves its activity.
		if(currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING){
			AppLog.logDebug( 4, TAG, "canceling task");
			currentTask.cancel(true);
		}
		super.onDetach();
	}	
}
