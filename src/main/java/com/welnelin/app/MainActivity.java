/*
 * Hosts the app's main screen: a navigation drawer whose selections swap fragments into
 * R.id.container, a custom action bar showing connection status and balance, and an options-menu
 * weather label. onCreate sends users who are not registered to SubscriptionActivity. It holds the
 * rest on a first-time ProfileFragment when a profile is mandatory and missing; otherwise it
 * dispatches the launching intent through onNewIntent and starts background work in initServices.
 * onNewIntent turns a numeric display code in the intent extras into the dialer, voicemail,
 * scheduling alert, support or balance-transfer screen. Location lookups resolve a city that feeds
 * WeatherRequestTask, whose result updates the label and may open WeatherFragment. The fields
 * currentFragment, locationHelper, dailyWeather and optionsMenu are shared by these paths, and
 * back handling and dialer reuse depend on currentFragment matching what the container shows.
 */
package com.welnelin.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.WelneLinApplication;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.ajuranumber.AjuraNumberListFragment;
import com.welnelin.app.ajuranumber.AjuraNumberUtils;
import com.welnelin.app.ajuranumber.SetCountryFragment;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.balancetransfer.BalanceTransferActivity;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.dialer.PhoneFragment;
import com.welnelin.app.dialer.call.CallUtils;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.fingerprint.FaqFragment;
import com.welnelin.app.gcm.GcmRegistrationHelper;
import com.welnelin.app.gcm.GcmRegistrationRequest;
import com.welnelin.app.model.GetServiceVersionRequest;
import com.welnelin.app.model.VersionDetail;
import com.welnelin.app.myprofile.OperatorFetcher;
import com.welnelin.app.myprofile.ProfileFragment;
import com.welnelin.app.navigationdrawer.NavigationDrawerFragment;
import com.welnelin.app.net.HttpPostTask;
import com.welnelin.app.outcallpackages.OutcallPackageListFragment;
import com.welnelin.app.roaming.CallForwardingFragment;
import com.welnelin.app.roaming.RoamingFragment;
import com.welnelin.app.roaming.RoamingStatusFragment;
import com.welnelin.app.roaming.RoamingUtils;
import com.welnelin.app.roamingdevice.RoamingDeviceFragment;
import com.welnelin.app.roamingscheduling.SchedulingUtils;
import com.welnelin.app.service.RegisterService;
import com.welnelin.app.settings.AppSettingsFragment;
import com.welnelin.app.subscription.SubscriptionActivity;
import com.welnelin.app.subscription.UpdateSubscriberDetailsHttpRequest;
import com.welnelin.app.support.SupportActivity;
import com.welnelin.app.sync.syncadapter.SyncAdapter;
import com.welnelin.app.voicemail.VoiceMailFragment;
import com.welnelin.app.weather.LocationHelper;
import com.welnelin.app.weather.WeatherFragment;
import com.welnelin.app.weather.WeatherInfo;
import com.welnelin.app.weather.WeatherRequestTask;
import com.welnelin.app.weather.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives drawer row selections through NavigationDrawerCallbacks. currentFragment holds the
 * fragment this activity last placed in R.id.container, or the one handed in through
 * setCurrentFragment.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Static, so other components can check it without an instance; onCreate sets it true and
     * onDestroy sets it false.
     */
    public static boolean isRunning = false;
    /**
     * Set true once onNavigationDrawerItemSelected builds a PhoneFragment. onNewIntent clears it
     * before reselecting drawer row 1, which forces a fresh PhoneFragment instead of a page switch
     * on the old one.
     */
    public boolean dialerShown = false;
    /**
     * Set true only in the branch of checkPermissionsAndLocation that runs the first time, before
     * the ask-city-once flag is saved.
     */
    public boolean locationFallback = false;
    public static boolean enabled = true;
    /**
     * Extra key that RateTypeReceiver reads from the ACTION_RATE_APP broadcast.
     */
    public static String RATE_TYPE_KEY = "rate_type";


    /**
     * Field initializer capturing this activity; checkAppVersion passes it to the update dialogs.
     */
    private Context activityContext = MainActivity.this;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment drawerFragment;
    private DrawerLayout drawerLayout;
    /**
     * Null until the first fragment is placed. onBackPressed tests its type to decide between a
     * confirmation dialog and a normal back step.
     */
    private Fragment currentFragment = null;
    /**
     * True after the weather item is tapped without location permission.
     * onRequestPermissionsResult then builds a helper with weatherLocationCallback, which shows
     * the weather, instead of calling startLocationRequest.
     */
    private boolean pendingLocationRequest = false;
    /**
     * Null until onCreateOptionsMenu runs. updateWeather and setMenuItemsVisible dereference it,
     * so calling them earlier fails; updateWeather's catch absorbs that failure.
     */
    private Menu optionsMenu;
    /**
     * Holds the requester built in checkPermissionsAndLocation; the weather item's tap handler
     * uses its own local requester instead.
     */
    private PermissionRequester permissionRequester = null;
    /**
     * Both views come from the custom action bar inflated in onCreate and are null before that.
     */
    ImageView regStatusView;
    TextView balanceView;
    /**
     * Last weather shown in the menu label, either loaded from saved data or just fetched. While
     * it is null, a tap on the weather item first checks for a network connection.
     */
    WeatherInfo dailyWeather = null;
    /**
     * The active location helper. onStart connects it and onStop disconnects it. The location
     * callbacks set it back to null after a city resolves, so later starts do not reconnect it.
     */
    LocationHelper locationHelper = null;
    /**
     * A new instance is created and registered in every onResume and unregistered in onPause, so
     * at most one is registered while the activity is in the foreground.
     */
    AppUpdateReceiver appUpdateReceiver = null;
    /**
     * Registered only on initServices' networked path. onDestroy therefore unregisters it inside a
     * catch for IllegalArgumentException, which the platform throws for a receiver that was never
     * registered.
     */
    private RateTypeReceiver rateTypeReceiver = new RateTypeReceiver();


    /**
     * Runs SyncAdapter.runSync on a new thread so the UI thread is not blocked. Every call starts
     * a separate thread, so calls from the contacts observer and the permission paths can overlap.
     */
    private void syncContacts(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                SyncAdapter.runSync(context);
            }
        }).start();
    }

    /**
     * All network work needs both the user's number (the stored user id) and a connection. The
     * permission check and language setup below run for anyone who reaches this method.
     */
    private void initServices() {
        // Without a stored user id none of the network work below starts; only the permission and
        // language steps at the end run.
        if (AppSharedPreferences.getUserId(MainActivity.this) != null) {
            AppSharedPreferences.getUserId(MainActivity.this);
            if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                // Shows the balance already stored in preferences right away; BalanceFetcher then
                // requests a current value from the server.
                updateBalance();

                BalanceFetcher balanceFetcher = new BalanceFetcher(this);
                balanceFetcher.fetchBalance();

                GetServiceVersionRequest getServiceVersionRequest = new GetServiceVersionRequest(this);
                getServiceVersionRequest.fetchServiceVersions();

                AppUtils.syncPhoneBook(MainActivity.this);
                AppUtils.syncDataWithServer("MainActivity", this);
                syncContacts(MainActivity.this);
                // Tags the analytics sessions with the stored user id so their events can be tied
                // to one subscriber.
                FlurryAgent.setUserId(AppSharedPreferences.getUserId(this));
                AnalyticsTracker.firebaseAnalytics.setUserId(AppSharedPreferences.getUserId(this));
                if (AnalyticsTracker.googleAnalyticsTracker != null) {
                    AnalyticsTracker.googleAnalyticsTracker.a(AppSharedPreferences.getUserId(this));
                }
                // Subscriber details are resent only when the preferences report that the app
                // version has changed since it was last stored.
                if (AppSharedPreferences.isAppVersionChanged(this)) {
                    UpdateSubscriberDetailsHttpRequest updateSubscriberDetailsRequest = new UpdateSubscriberDetailsHttpRequest(this);
                    updateSubscriberDetailsRequest.sendUpdateSubscriberDetails();
                }

                // A stored value of 0 means the operator is still to be fetched; any other value
                // skips the request.
                if (AppSharedPreferences.getShowOperator(MainActivity.this) == 0) {
                    AppLog.logDebug(4, "MainActivity", "Requesting for operator");
                    OperatorFetcher operatorFetcher = new OperatorFetcher(MainActivity.this);
                    operatorFetcher.fetchOperator();
                } else {
                    AppLog.logDebug(4, "MainActivity", "Not Requesting for operator");
                }

                // Registered here and unregistered in onDestroy; a user with no id or no network
                // never registers it.
                final IntentFilter filter = new IntentFilter("com.welnelin.app.ACTION_RATE_APP");
                registerReceiver(rateTypeReceiver, filter);

                // notifyForDescendants is true, so a change to any row under the contacts URI
                // reaches ContactsObserver.onChange and starts a resync. The observer is
                // registered on the application context's resolver, and onDestroy unregisters it
                // from that same resolver.
                MainActivity.this.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

                String regId = GcmRegistrationHelper.getRegistrationId(MainActivity.this);
                AppLog.logDebug(4, "MainActivity", "Gcm RegId:" + regId);

                // The push id reaches Localytics only when that SDK is enabled in AppConfig and an
                // id is stored.
                if (AppConfig.localyticsEnabled && regId != null) {
                    Localytics.setPushRegistrationId(regId);
                }
            } else {
                AppLog.logInfo(5, "MainActivity", "Internet not available,so not starting Register Service");
            }
        }

        // Skipped only when the user type is 1 and the unique-IMEI flag is also 1. Type 1 with
        // flag 0, or type 2 with flag 1, both run the permission and location step.
        if (AppSharedPreferences.getUserType(this) != 1 ||
                AppSharedPreferences.getUniqueImei(this) != 1) {
            checkPermissionsAndLocation();
        }


        // The stored language is applied last; with no stored language the system default stays.
        if (AppSharedPreferences.getLanguage(this) != null) {
            AppUtils.setAppLanguage(this, AppSharedPreferences.getLanguage(this));
        }
    }

    /**
     * finish() removes this activity, so Back from the subscription screen does not return to a
     * main screen whose user is not registered.
     */
    private void openSubscription() {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the container with a new WeatherFragment under the tag WeatherFragment and pushes
     * the change onto the back stack, so Back returns to the previous fragment. currentFragment is
     * updated first so back handling sees the new fragment.
     */
    private void showWeather() {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        currentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, currentFragment, "WeatherFragment");
        ft.addToBackStack("WeatherFragment");
        ft.commit();
    }

    /**
     * Returns true only when the current intent's URI scheme and host match the deep-link
     * resources, ignoring case, and its first path segment with a leading slash matches the
     * path-prefix resource; that match opens the drawer. Any exception is logged and gives false.
     * For example, a URI with no path segments makes get(0) throw, and a URI with no scheme throws
     * on equalsIgnoreCase. A false result lets onNewIntent go on to read the display code from the
     * extras.
     */
    private boolean handleDeepLink() {
        AppLog.logDebug(5, "MainActivity", "deepLink");
        try {
            Uri uri = getIntent().getData();
            if (uri != null) {
                AppLog.logDebug(5, "MainActivity", "App Link Target URL: " + uri.toString());
                Log.i("MainActivity", "scheme: " + uri.getScheme());
                String host = uri.getHost();
                AppLog.logDebug(5, "MainActivity", "host: " + host);
                if (uri.getScheme().equalsIgnoreCase(getString(R.string.deep_link_scheme)) && host.equalsIgnoreCase(getString(R.string.deep_link_host))) {
                    //deep link url found
                    String pathPrefix = "/" + uri.getPathSegments().get(0);
                    AppLog.logDebug(5, "MainActivity", "pathPrefix:" + pathPrefix);
                    if (pathPrefix.equalsIgnoreCase(getString(R.string.deep_link_path_prefix))) {
                        drawerFragment.openDrawer();
                        return true;
                    }
                }
            } else {
                AppLog.logDebug(5, "MainActivity", "uri null");
            }
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
        return false;
    }

    /**
     * Uses cityLocationCallback, so the resolved city is saved and weather loads without a dialog.
     * connectClient is called here because onStart may already have run before locationHelper
     * existed.
     */
    private void startLocationRequest() {
        locationHelper = new LocationHelper(MainActivity.this, cityLocationCallback);
        locationHelper.initialize(true);
        locationHelper.connectClient();
    }

    /**
     * The broadcast lets listeners for the dialer contacts action refresh, and the background sync
     * starts right after it.
     */
    private void syncContactsAndBroadcast() {
        sendBroadcast(new Intent("com.welnelin.app.dialer.contacts"));
        syncContacts(MainActivity.this);
    }

    public void refreshDrawer() {
        drawerFragment.refreshNavigationAdapter();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each selection that logs analytics sends the event name Home Menu with a single Action
        // entry naming the row.
        Map<String, String> eventParams = new HashMap<String, String>();
        String currentFragmentTag = null;

        switch (position) {
            case 0:
                Bundle profileArgs = new Bundle();
                profileArgs.putBoolean("is_first_time", false);
                currentFragment = new ProfileFragment();
                currentFragment.setArguments(profileArgs);
                eventParams.put("Action", "Profile");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 1:
                eventParams.put("Action", "Make Call");
                // The Make Call event is logged only for users who have a stored id.
                if (AppSharedPreferences.getUserId(this) != null) {
                    AnalyticsTracker.logEvent("Home Menu", eventParams);
                }

                // The first selection of the dialer builds a PhoneFragment. Later selections only
                // switch the existing one to page 2, with no new transaction. When currentFragment
                // is no longer the PhoneFragment, a new PhoneFragment is built instead.
                if (!dialerShown || !(currentFragment instanceof PhoneFragment)) {
                    currentFragment = new PhoneFragment();
                    currentFragmentTag = "PHONE_FRAGMENT";

                    Bundle phoneFragmentArgs = new Bundle();
                    // Reads the launching intent's extras. A display code of 1 maps to page 1 and
                    // any other value, 0 included, maps to 0. Without the key the fragment gets an
                    // empty bundle.
                    Bundle callExtras = getIntent().getExtras();
                    if (callExtras != null) {
                        if (callExtras.containsKey("main_activity_fragment_to_display")) {
                            int f = callExtras.getInt("main_activity_fragment_to_display");
                            switch (f) {
                                case 1:
                                    phoneFragmentArgs.putInt("fragment_to_display", 1);
                                    break;
                                case 0:
                                default:
                                    phoneFragmentArgs.putInt("fragment_to_display", 0);
                                    break;
                            }
                        }
                    }
                    currentFragment.setArguments(phoneFragmentArgs);
                    dialerShown = true;
                } else {
                    // The early return skips the fragment transaction, so the current dialer stays
                    // in place and only changes page.
                    try {
                        ((PhoneFragment) currentFragment).showPage(2);
                    } catch (Exception e) {
                        AppLog.logWarning(5, "MainActivity", e);
                    }
                    return;
                }
                break;
            case 3:
                break;
            case 2:
                // With at least one stored number row the list screen opens; with none the user
                // first picks a country.
                if (AjuraNumberUtils.countRows(MainActivity.this) > 0) {
                    currentFragment = new AjuraNumberListFragment();
                    currentFragmentTag = "MY_AJURA_NUMBER_LIST";
                } else {
                    currentFragment = new SetCountryFragment();
                    Bundle ajuraNumberArgs = new Bundle();
                    currentFragment.setArguments(ajuraNumberArgs);
                    currentFragmentTag = "SetCountryForAjura";
                }
                eventParams.put("Action", "Ajura Global Number");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 4:
                // Opens a separate activity and returns, so no transaction runs and
                // currentFragment keeps its previous value.
                Intent intent = new Intent(this, BuyCreditsActivity.class);
                startActivity(intent);
                return;
            case 5:
                currentFragment = new OutcallPackageListFragment();
                currentFragmentTag = OutcallPackageListFragment.OUTCALL_PACKAGES_TAG;
                eventParams.put("Action", "Outcall Packages");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 6:
                currentFragment = new AppSettingsFragment();
                eventParams.put("Action", "App Settings");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 7:
                // Plain-text share of the subject and message, with the web link appended after a
                // space, through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String mimSubject = getString(R.string.share_subject);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mimSubject);
                String msg = getString(R.string.share_msg) + " " +
                        getString(R.string.web_link);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(Intent.createChooser(sendIntent, "Share Welnelin via"));
                eventParams.put("Action", "Share");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 8:
                currentFragment = new FaqFragment();
                eventParams.put("Action", "FAQ");
                AnalyticsTracker.logEvent("Home Menu", eventParams);
                break;
            case 11:
                // Roaming row: the status screen once forwarding is verified, else the screen that starts roaming
                // (own SIM when roaming is available, else the GSM device), as RoamingUnsubscriber's handler picks it.
                currentFragment = AppSharedPreferences.isTestCallForwardingStatus(this) ? new RoamingStatusFragment()
                        : AppSharedPreferences.isRoamingAvailable(this) ? new RoamingFragment() : new RoamingDeviceFragment();
                break;
            default:
                break;
        }
        // Untagged fragments go onto the back stack with a null name and tagged ones under their
        // tag. PHONE_FRAGMENT is never pushed, so the dialer acts as the root: with an empty
        // stack, onBackPressed ends the activity instead of popping.
        if (currentFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (currentFragmentTag == null) {
                ft.replace(R.id.container, currentFragment);
                ft.addToBackStack(null);
            } else {
                ft.replace(R.id.container, currentFragment, currentFragmentTag);
                if (!currentFragmentTag.equals("PHONE_FRAGMENT")) {
                    ft.addToBackStack(currentFragmentTag);
                }
            }
            // commit() throws IllegalStateException once the activity has saved its state. The
            // catch logs it, and the new fragment is then not shown even though currentFragment
            // already points at it.
            try {
                ft.commit();
            } catch (Exception e) {
                AppLog.logWarning(5, "MainActivity", e);
            }
        }
    }


    /**
     * Lets other code update the tracked fragment when it places one itself, so onBackPressed and
     * the dialer checks test the right type.
     */
    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Stores w first, so dailyWeather is updated even when the label update fails. Without the
     * Celsius preference, WeatherUtils converts the reading and appends °F. With it, the Celsius
     * string is parsed and formatted with no decimals, so "21.6" becomes "22°C" under
     * DecimalFormat's half-even rounding. The label becomes the condition text, a space and the
     * temperature, or the temperature alone. When both are empty the text is left unchanged. A
     * missing menu or an unparseable temperature ends in the catch.
     */
    public void updateWeather(WeatherInfo w) {
        try {
            dailyWeather = w;
            String todayWeatherIcon = WeatherUtils.describeCondition(this, w.getIcon());
            AppLog.logDebug(5, "MainActivity", "getDailyWeatherReport: todayWeatherIcon:" + todayWeatherIcon);
            String temp = w.getTempC();

            AppLog.logDebug(5, "MainActivity", "temp:" + temp);

            String tempString = "";

            if (!AppSharedPreferences.isShowWeatherInCelcius(this)) {
                String fahrenheit = WeatherUtils.toFahrenheitString(temp);
                if (fahrenheit != null && !fahrenheit.equals("")) {
                    tempString = fahrenheit + "\u00B0" + "F";
                }
            } else {
                if (temp != null && !temp.equals("")) {
                    float temperature = Float.parseFloat(w.getTempC());
                    // Anonymous DecimalFormat subclass whose instance initializer sets the
                    // fraction-digit limit before format is called.
                    tempString = new DecimalFormat() {{
                        setMaximumFractionDigits(0);
                    }}.format(temperature) + "\u00B0" + "C";
                }
            }
            AppLog.logDebug(5, "MainActivity", "tempString:" + tempString);
            // 322423768 is the item id that onCreateOptionsMenu gives the weather item; the label
            // lives in that item's action view.
            MenuItem menuItem = optionsMenu.findItem(322423768);
            TextView weatherTxtView = (TextView) menuItem.getActionView().findViewById(R.id.weatherMenuText);
            if (todayWeatherIcon != null && !todayWeatherIcon.equals("")) {
                weatherTxtView.setText(todayWeatherIcon + " " + tempString);
            } else if (!tempString.equals("")) {
                weatherTxtView.setText(tempString);
            }
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension because it returns
            // a size already converted to pixels.
            weatherTxtView.setTextSize(0, getResources().getDimension(R.dimen.weather_text_size));
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
    }


    /**
     * The same flag controls the progress dialog and whether the result opens WeatherFragment.
     * User-triggered lookups pass true and see both; background lookups pass false and only
     * refresh the label.
     */
    public void loadDailyWeather(String cityLocation, boolean showProgressDialog) {
        AppLog.logDebug(5, "MainActivity", "callDailyWeather");
        AppLog.logDebug(5, "MainActivity", "cityLocation:" + cityLocation);
        ProgressDialog progressDialog = null;
        if (showProgressDialog) {
            progressDialog = HttpPostTask.createProgressDialog(this);
        }
        WeatherResultCallback weatherResultCallback = new WeatherResultCallback(showProgressDialog);
        //Download daily-forecast weather-report,then call update weather
        WeatherRequestTask.startRequest(this, weatherResultCallback, progressDialog, cityLocation);
    }

    /**
     * Passing false swaps the drawer icon for the theme's up arrow and locks the drawer closed.
     * onOptionsItemSelected then treats the home button as Back. Passing true unlocks the drawer
     * again.
     */
    public void setDrawerEnabled(boolean flag) {
        drawerFragment.drawerToggle.setDrawerIndicatorEnabled(flag);
        if (!flag) {
            drawerFragment.drawerToggle.setHomeAsUpIndicator(getDrawerToggleDelegate().getThemeUpIndicator());
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }


    /**
     * Picks the online or offline icon from the application's initialized flag. Exceptions are
     * dropped, so a call before onCreate has set regStatusView changes nothing.
     */
    public void updateConnectionIcon() {
        try {
            if (((WelneLinApplication) getApplicationContext()).isInitialized()) {
                regStatusView.setImageResource(R.drawable.online_icon);
            } else {
                regStatusView.setImageResource(R.drawable.offline);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Selects a drawer row through the drawer fragment, as onNewIntent does to bring up the
     * dialer.
     */
    public void navigateDrawer(int drawerPosition) {
        drawerFragment.selectItem(drawerPosition);
    }

    /**
     * Shows or hides every options-menu item except the weather item; it needs optionsMenu to be
     * set.
     */
    public void setMenuItemsVisible(boolean visibility) {
        for (int i = 0; i < optionsMenu.size(); i++) {
            // the weather item always stays visible
            if (optionsMenu.getItem(i).getItemId() == 322423768) {
                continue;
            }
            optionsMenu.getItem(i).setVisible(visibility);
        }
    }

    /**
     * With a stored currency rate, the balance is multiplied by the rate and formatted with
     * "##.##" after the stored currency symbol: a balance of 2 at rate "1.5" gives 3.0, shown as
     * the symbol followed by "3". Without a rate the balance is shown in dollars with exactly two
     * decimals, so 1.5 becomes "$1.50". A stored -1 shows "$ 0.0". A rate that is not a number
     * throws NumberFormatException, which is logged, and the text stays as it was.
     */
    public void updateBalance() {
        AppLog.logInfo(5, "MainActivity", "updateBalance");
        try {
            float balance = AppSharedPreferences.getBalance(MainActivity.this);
            double localBalance = 0;
            String currencyRate = AppSharedPreferences.getCurrencyRate(MainActivity.this);
            if (currencyRate != null && currencyRate.length() != 0) {
                AppLog.logInfo(5, "MainActivity", "currencyRate available");
                localBalance = Double.valueOf(balance) * Double.valueOf(currencyRate);
                DecimalFormat df = new DecimalFormat("##.##");
                String currencySymbol = AppSharedPreferences.getCurrencySymbol(MainActivity.this);
                balanceView.setText(currencySymbol + "" + df.format(localBalance));
            } else {
                AppLog.logInfo(5, "MainActivity", "currencyRate not available");
                if (balance != -1) {
                    DecimalFormat df = new DecimalFormat();
                    df.setMaximumFractionDigits(2);
                    df.setMinimumFractionDigits(2);
                    String s = "$";
                    s = s + df.format(balance);
                    balanceView.setText(s);
                } else {
                    balanceView.setText("$ 0.0");
                }
            }
        } catch (Exception e) {
            AppLog.logWarning(4, "MainActivity", e);
        }
    }

    /**
     * Compares the first three parsed components in order: stored "2.1.0" against installed
     * "2.0.5" has equal first parts and 1 > 0 in the second, so it counts as newer. Type 2 shows
     * the optional dialog once and then clears the stored detail so it does not come back. Type 3
     * shows the forced dialog and keeps the detail, so every later check shows it again. A version
     * that is not newer is cleared.
     */
    public void checkAppVersion() {
        AppLog.logDebug(5, "MainActivity", "checkVersion:");
        VersionDetail vd = AppSharedPreferences.getNewVersionDetail(this);

        VersionDetail v = null;
        if (vd != null) {
            AppLog.logInfo(5, "MainActivity", "new version:" + vd.getVersion());
            v = vd;
        }
        if (v != null) {
            String currentVersion = AppUtils.getAppVersionName(this);
            AppLog.logInfo(5, "MainActivity", "current version:" + currentVersion);

            if (currentVersion != null) {
                int[] versionValues1 = AppUtils.parseVersion(v.getVersion());
                int[] versionValues2 = AppUtils.parseVersion(currentVersion);
                //new version is greater than current version
                if (versionValues1[0] > versionValues2[0] ||
                        (versionValues1[0] == versionValues2[0] && versionValues1[1] > versionValues2[1]) ||
                        (versionValues1[0] == versionValues2[0] && versionValues1[1] == versionValues2[1] && versionValues1[2] > versionValues2[2])) {
                    AppLog.logInfo(5, "MainActivity", "new version is greater than current version");
                    switch (v.getType()) {
                        case 2:
                            AppUtils.showUpdateDialog(activityContext);
                            //update shared preference
                            AppSharedPreferences.saveNewVersionDetail(this, new VersionDetail(null, 0));
                            break;
                        case 3:
                            AppUtils.showForceUpdateDialog(activityContext);
                            break;
                        default:
                            break;
                    }
                } else {
                    AppLog.logInfo(5, "MainActivity", "new version is less then or equals current version");
                    AppSharedPreferences.saveNewVersionDetail(this, new VersionDetail(null, 0));
                }
            }
        }
    }

    /**
     * Request code 1 is the location-settings resolution, as the log text says; on RESULT_OK the
     * existing helper begins location updates. Only other codes reach super, which is how results
     * for fragments are still delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        AppLog.logDebug(5, "MainActivity", "onActivityResult " + requestCode);
        switch (requestCode) {
            case 1:
                AppLog.logDebug(5, "MainActivity", "REQUEST_CHECK_SETTINGS");
                switch (resultCode) {
                    case RESULT_OK:
                        // All required changes were successfully made
                        Log.i("MainActivity", "User agreed to make required location settings changes.");
                        if (locationHelper != null) {
                            locationHelper.startLocationUpdates();
                        }
                        break;
                    case RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        Log.i("MainActivity", "User chose not to make required location settings changes.");
                        break;
                    default:
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Checks in order: an open drawer is closed first; either call-forwarding screen, one from
     * each roaming package and both with the same simple name and so fully qualified here, asks
     * for confirmation instead of leaving. Otherwise an empty back stack ends the task and the
     * process, and a non-empty one pops through super.
     */
    @Override
    public void onBackPressed() {
        AppLog.logDebug(5, "MainActivity", "onBackPressed");
        if (drawerFragment.isDrawerOpen()) {
            AppLog.logDebug(5, "MainActivity", "closing drawer");
            drawerFragment.closeDrawer();
        } else {
            if (currentFragment instanceof com.welnelin.app.roaming.CallForwardingFragment) {
                CallForwardingFragment callForwardingFragment = (CallForwardingFragment) currentFragment;
                callForwardingFragment.showBackWarningDialog();
            } else if (currentFragment instanceof com.welnelin.app.roamingdevice.CallForwardingFragment) {
                com.welnelin.app.roamingdevice.CallForwardingFragment roamingDeviceFragment = (com.welnelin.app.roamingdevice.CallForwardingFragment) currentFragment;
                roamingDeviceFragment.showLeaveConfirmDialog();
            } else {
                AppLog.logDebug(5, "MainActivity", "calling super onBackPressed");
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    int noOfEntries = fragmentManager.getBackStackEntryCount();
                    AppLog.logDebug(5, "MainActivity", "backStackEntryCount=" + noOfEntries);
                    if (noOfEntries == 0) {
                        // API 21 added finishAndRemoveTask, which also drops the task from
                        // recents; older versions only finish. Both then exit the process.
                        if (Build.VERSION.SDK_INT >= 21) {
                            finishAndRemoveTask();
                            System.exit(0);
                        } else {
                            finish();
                            System.exit(0);
                        }
                    } else {
                        super.onBackPressed();
                    }
                } catch (Exception e) {
                    AppLog.logWarning(4, "MainActivity", e);
                }
            }
        }
    }

    /**
     * Analytics SDKs are set up first, each in its own try, so a failure in one still lets the
     * others and the rest of onCreate run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebug(5, "MainActivity", "Package Name:com.welnelin.app");

        isRunning = true;

        // When the activity is recreated, this pops one restored back-stack entry, if there is
        // one, before the layout is built.
        getSupportFragmentManager().popBackStackImmediate();

        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplication());
            AnalyticsTracker.facebookLogger = AppEventsLogger.newLogger(this);
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
        // Get tracker.
        try {
            AnalyticsTracker.googleAnalyticsTracker = ((WelneLinApplication) getApplication()).getTracker();
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }

        try {
            AnalyticsTracker.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }

        setContentView(R.layout.activity_main);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Sets up the drawer with the layout found above and no toolbar argument.
        drawerFragment.setUp(
                R.id.navigation_drawer,
                drawerLayout,
                null);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        regStatusView = (ImageView) mCustomView.findViewById(R.id.regStatus);
        balanceView = (TextView) mCustomView.findViewById(R.id.balance);
        balanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BalanceTransferActivity.class);
                startActivity(intent);
            }
        });

        // The custom action bar view is half the screen width: a 1080-pixel-wide display gives 540
        // pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w = (int) (displayMetrics.widthPixels * 0.5);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(w,
                ActionBar.LayoutParams.MATCH_PARENT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(mCustomView, params);
        actionBar.setElevation(0);

        // The custom view's parent is the Toolbar, and zeroing its content insets lets the view
        // start at the screen edge.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // Registered users missing a mandatory profile get a first-time ProfileFragment with no
        // back-stack entry, and initServices is not called on that path. Everyone else has the
        // launching intent handled before services start.
        if (AppSharedPreferences.isRegistered(MainActivity.this)) {
            AppLog.logDebug(4, "MainActivity", "user already subscribed");
            //choice 1. show home 2. show profile
            if (AppSharedPreferences.getProfileDetails(this) == null &&
                    AppSharedPreferences.isProfileMandatory(this)) {
                ProfileFragment profileFragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_first_time", true);
                profileFragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                ((FragmentManager) fragmentManager).beginTransaction()
                        .replace(R.id.container, profileFragment, "MyProfile")
                        .commit();
                currentFragment = profileFragment;
            } else {
                onNewIntent(getIntent());
                initServices();

            }
        } else {
            AppLog.logDebug(4, "MainActivity", "startSubscriptionActivity");
            openSubscription();
        }

        // Looks up the callback number in the contacts and adds a contact for it when the lookup
        // returns null. Any failure, such as missing contacts access, is only logged.
        try {
            String phoneNumberForDefaultAjuraNumber = ContactUtils.lookupContactId(this, getString(R.string.ajuraCallBackNo));
            if (phoneNumberForDefaultAjuraNumber == null) {
                RoamingUtils.addContact(this, getString(R.string.ajuraCallBack), getString(R.string.ajuraCallBackNo));
            }
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
    }

    /**
     * Adds the weather item under id 322423768 with a custom action view that uses the weather.ttf
     * typeface. Then it restores saved weather so the label is filled before any new fetch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.logDebug(5, "MainActivity", "onCreateOptionsMenu");
        // Add a menu item
        MenuItem item = menu.add(0, 322423768, 100, R.string.weather);
        // Inflate the action view to be shown inside of the action button
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.menu_item_weather, null);

        TextView menuItemWeatherText = (TextView) mCustomView.findViewById(R.id.weatherMenuText);
        Typeface font = Typeface.createFromAsset(this.getAssets(), "weather.ttf");
        menuItemWeatherText.setTypeface(font);

        // Set the on click listener for the action view
        mCustomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no weather loaded and no connection, a dialog explains the problem. With no
                // saved city, a location lookup starts unless one is already resolving, or it
                // waits for the permission callback through pendingLocationRequest. With a saved
                // city and loaded weather, WeatherFragment opens; a saved city without weather
                // does nothing.
                if (dailyWeather == null && !AppUtils.isNetworkAvailable(MainActivity.this)) {
                    AppUtils.showOkDialog(MainActivity.this,
                            getString(R.string.title_connectivity_issue),
                            getString(R.string.internet_not_available));
                } else {
                    String cityLocation = AppSharedPreferences.getWeatherCity(MainActivity.this);
                    if (cityLocation == null) {
                        if (!LocationHelper.resolving) {

                            PermissionRequester permissionRequester = new PermissionRequester(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionRequester.requestPermissions()) {
                                //location permission already granted;
                                locationHelper = new LocationHelper(MainActivity.this, weatherLocationCallback);
                                locationHelper.initialize(true);
                            } else {
                                //wait till permissions callback
                                pendingLocationRequest = true;
                            }
                        }
                    } else if (dailyWeather != null) {
                        showWeather();
                    }
                }
            }
        });
        item.setActionView(mCustomView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        optionsMenu = menu;
        // Falls back to the weather saved in preferences when none has been fetched in this
        // activity.
        if (dailyWeather == null) {
            dailyWeather = WeatherUtils.loadDailyWeather(this);
        }
        if (dailyWeather != null) {
            AppLog.logDebug(5, "MainActivity", "option menucreate,dailyWeather not null");
            updateWeather(dailyWeather);
        } else {
            AppLog.logDebug(5, "MainActivity", "option menucreate,dailyWeather null");
        }
        return true;
    }

    /**
     * Unregisters what initServices and onResume set up and stops RegisterService, which onResume
     * launches for users with a stored id.
     */
    @Override
    protected void onDestroy() {
        if (AppSharedPreferences.getDidNumber(this) != null) {
        }
        try {
            unregisterReceiver(rateTypeReceiver);
        } catch (IllegalArgumentException e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        stopService(new Intent(this, RegisterService.class));
        isRunning = false;
        super.onDestroy();
    }


    /**
     * onCreate also calls this with the launching intent. setIntent comes first so that
     * handleDeepLink and the dialer's argument lookup read this intent and not the earlier one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        AppLog.logDebug(5, "MainActivity", "onNewIntent");
        setIntent(intent);
        if (AppConfig.localyticsEnabled) {
            Localytics.onNewIntent(this, intent);
        }

        Bundle extras = intent.getExtras();
        if (!handleDeepLink()) {
            if (extras != null) {
                AppLog.logDebug(5, "MainActivity", "Intent is not deep link");
                if (extras.containsKey("main_activity_fragment_to_display")) {
                    int f = extras.getInt("main_activity_fragment_to_display");
                    AppLog.logDebug(5, "MainActivity", "fragmentToDisplay:" + f);
                    // Code 1 resets the missed-call count and falls through into 0. If the drawer
                    // is not on row 1, the whole back stack is popped and row 1 is reselected,
                    // building a fresh dialer from these same extras. If a PhoneFragment is
                    // already showing, it only switches page: 1 for code 1, otherwise 0.
                    switch (f) {
                        case 1:
                            CallUtils.missedCallCount = 0;
                        case 0:
                            int fragmentToDisplay = f == 1 ? 1 : 0;
                            if (drawerFragment.getCurrentPosition() != 1) {
                                try {
                                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    dialerShown = false;
                                    drawerFragment.selectItem(1);
                                } catch (Exception e) {
                                    AppLog.logWarning(5, "MainActivity", e);
                                }
                            } else if (currentFragment instanceof PhoneFragment) {
                                try {
                                    ((PhoneFragment) currentFragment).showPage(fragmentToDisplay);
                                } catch (Exception e) {
                                    AppLog.logWarning(5, "MainActivity", e);
                                }
                            }
                            break;
                        case 2:
                            // Voicemail is pushed untagged onto the back stack, so Back returns to
                            // the screen below it.
                            currentFragment = new VoiceMailFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).addToBackStack(null).commit();
                            break;
                        case 3:
                            // The roaming schedule reminder (SchedulingAlarmService's notification):
                            // re-arm the schedules and offer now / snooze / dismiss.
                            SchedulingUtils.setAllSchedules(MainActivity.this);
                            SchedulingUtils.showSchedulingAlert(MainActivity.this);
                            break;
                        case 4:
                            // Codes 4 and 5 open separate activities and leave the fragment
                            // container as it was.
                            Intent supportIntent = new Intent(this, SupportActivity.class);
                            startActivity(supportIntent);
                            break;
                        case 5:
                            Intent balanceTransferIntent = new Intent(MainActivity.this, BalanceTransferActivity.class);
                            MainActivity.this.startActivity(balanceTransferIntent);
                            break;
                        default:
                            break;
                    }
                }
                // Clearing the extras after the switch means later reads of getIntent(), such as
                // the dialer's argument lookup on a later drawer selection, no longer see the
                // display code.
                extras.clear();
                intent.replaceExtras(extras);
            }
        }
    }

    /**
     * The home button opens the drawer while its indicator is on; when setDrawerEnabled(false) has
     * turned it off, it hides the keyboard and acts as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Handle item selection
        AppLog.logDebug(5, "MainActivity", "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                if (this.drawerFragment.drawerToggle.isDrawerIndicatorEnabled()) {
                    AppLog.logDebug(5, "MainActivity", "DrawerIndicatorEnabled");
                    ret = this.drawerFragment.drawerToggle.onOptionsItemSelected(item);
                } else {
                    //custom back action
                    AppLog.logDebug(5, "MainActivity", "calling onBackPressed");
                    AppUtils.hideKeyboard(this);
                    onBackPressed();
                    ret = true;
                }
                break;
            default:
                AppLog.logDebug(5, "MainActivity", "default");

                ret = super.onOptionsItemSelected(item);
        }
        return ret;

    }

    /**
     * A null GCM status means the registration id has not been sent to the server. A stored
     * non-empty id is sent with the user id. Otherwise a GcmRegistrationHelper is constructed and
     * discarded, and only its constructor's work is used here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logDebug(5, "MainActivity", "on resume");

        if (AppSharedPreferences.getGcmStatus(MainActivity.this) == null) {
            AppLog.logInfo(5, "MainActivity", "Ajura GCM regId does not sent");
            String regId = GcmRegistrationHelper.getRegistrationId(MainActivity.this);
            if (regId.length() != 0) {
                AppLog.logInfo(5, "MainActivity", "Ajura GCM regId already have");

                AppLog.logInfo(5, "MainActivity", "sending ajura reg id");
                GcmRegistrationRequest request = new GcmRegistrationRequest(MainActivity.this);
                request.updateRegistrationId(AppSharedPreferences.getUserId(MainActivity.this), regId);
                AppLog.logInfo(5, "MainActivity", "Ajura GCM regId:" + regId);
            } else {
                AppLog.logInfo(5, "MainActivity", "request to google for Ajura GCM regId");
                // start it again
                new GcmRegistrationHelper(MainActivity.this);
            }
        } else {
            AppLog.logInfo(5, "MainActivity", "Ajura GCM regId already sent");
        }

        // Only a user with a stored number starts RegisterService and refreshes the icon and balance.
        // onDestroy stops the service again.
        if (AppSharedPreferences.getUserId(this) != null) {
            RegisterService.launch(this, null);
            updateConnectionIcon();
            updateBalance();
        }

        // The version check runs on every resume, so a forced update (type 3) keeps showing its
        // dialog whenever the screen comes back.
        checkAppVersion();

        // Paired with unregisterReceiver in onPause; the APPUPDATE broadcast reruns
        // checkAppVersion only while this screen is resumed.
        appUpdateReceiver = new AppUpdateReceiver();
        final IntentFilter filter = new IntentFilter("com.welnelin.app.APPUPDATE");
        registerReceiver(appUpdateReceiver, filter);

        try {
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(appUpdateReceiver);
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            AppLog.logWarning(5, "MainActivity", e);
        }
    }

    /**
     * Analytics sessions and the location client follow visibility: they start here and end in
     * onStop.
     */
    @Override
    protected void onStart() {
        AppLog.logInfo(5, "MainActivity", "on start");
        super.onStart();
        if (AppConfig.analyticsEnabled) {
            FlurryAgent.onStartSession(this, AppConfig.analyticsKey);
        }

        if (this.locationHelper != null) {
            this.locationHelper.connectClient();
        }
    }

    @Override
    protected void onStop() {
        AppLog.logInfo(5, "MainActivity", "on stop");
        super.onStop();
        if (AppConfig.analyticsEnabled) {
            FlurryAgent.onEndSession(this);
        }

        if (this.locationHelper != null) {
            this.locationHelper.disconnectClient();
        }
    }

    /**
     * Used by the background lookups, which are startLocationRequest and the returning-user branch
     * of checkPermissionsAndLocation. When no location is available it loads weather for the saved
     * city, if any, with no dialog.
     */
    LocationHelper.LocationCallback cityLocationCallback = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationUnavailable() {
            AppLog.logDebug(5, "MainActivity", "getCityByLocation,failedCallBack");
            String cityLocation = AppSharedPreferences.getWeatherCity(MainActivity.this);
            if (cityLocation != null) {
                loadDailyWeather(cityLocation, false);
            }
        }

        @Override
        public void onLocationResolved(String cityLocation) {
            AppLog.logDebug(5, "MainActivity", "getCityByLocation,cityCallBack");
            // A null city falls back to the saved one. Once a city is found it is saved, weather
            // loads quietly, and the helper is stopped and dropped so onStart does not reconnect
            // it.
            if (cityLocation == null) {
                AppLog.logDebug(5, "MainActivity", "City location not found,so getting city from saved preferences");
                cityLocation = AppSharedPreferences.getWeatherCity(MainActivity.this);
            }
            if (cityLocation != null) {
                //Save weather city in shared preferences
                AppSharedPreferences.saveWeatherCity(MainActivity.this, cityLocation);
                loadDailyWeather(cityLocation, false);
                if (locationHelper != null) {
                    //Stop location updates
                    locationHelper.stopLocationUpdates();
                    locationHelper = null;
                }
            }
        }
    };

    /**
     * Used when the user taps the weather item; the failure callback does nothing and the user can
     * tap again.
     */
    LocationHelper.LocationCallback weatherLocationCallback = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationUnavailable() {
        }

        @Override
        public void onLocationResolved(String cityLocation) {
            // Same steps as cityLocationCallback, except that weather loads with a progress dialog
            // and WeatherFragment opens when the data arrives.
            if (cityLocation == null) {
                AppLog.logDebug(5, "MainActivity", "City location not found,so geting city from saved preferences");
                cityLocation = AppSharedPreferences.getWeatherCity(MainActivity.this);
            }
            if (cityLocation != null) {
                //Save weather city in shared preferences
                AppSharedPreferences.saveWeatherCity(MainActivity.this, cityLocation);
                //calling daily weather and showing it when loaded
                loadDailyWeather(cityLocation, true);
                if (locationHelper != null) {
                    //Stop location updates
                    locationHelper.stopLocationUpdates();
                    locationHelper = null;
                }
            }
        }
    };


    /**
     * Contacts already granted sync at once; otherwise READ_CONTACTS joins the request list, and
     * RECORD_AUDIO joins when missing. Returning users (ask-city-once already saved) get a quiet
     * location helper, the saved weather and a request for whatever is missing, which may be an
     * empty list. On the first run the flag is saved; location starts at once if granted, or
     * ACCESS_FINE_LOCATION is added. For example, a first run with nothing granted requests all
     * three permissions, and the location grant then calls startLocationRequest.
     */
    public void checkPermissionsAndLocation() {
        ArrayList<String> permissionsList = new ArrayList<>();
        if (PermissionRequester.isPermissionGranted(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
            syncContactsAndBroadcast();
        } else {
            permissionsList.add(Manifest.permission.READ_CONTACTS);
        }
        if (!PermissionRequester.isPermissionGranted(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (AppSharedPreferences.isAskCityOnce(MainActivity.this)) {
            AppLog.logDebug(5, "MainActivity", "calling LocationSettings");
            locationHelper = new LocationHelper(MainActivity.this, cityLocationCallback);
            boolean showWeather = false;
            locationHelper.initialize(showWeather);
            dailyWeather = WeatherUtils.loadDailyWeather(MainActivity.this);
            String[] permissions = new String[permissionsList.size()];
            permissions = permissionsList.toArray(permissions);
            permissionRequester = new PermissionRequester(MainActivity.this, permissions);
            permissionRequester.requestPermissions();
        } else {
            locationFallback = true;
            AppSharedPreferences.saveAskCityOnce(MainActivity.this, true);

            if (PermissionRequester.isPermissionGranted(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocationRequest();
            } else {
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            String[] permissions = new String[permissionsList.size()];
            permissions = permissionsList.toArray(permissions);
            // Cleared so that a location grant coming from this request takes the quiet
            // startLocationRequest path, not the weather-tap path.
            pendingLocationRequest = false;
            permissionRequester = new PermissionRequester(MainActivity.this, permissions);
            permissionRequester.requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.logDebug(5, "MainActivity", "onRequestPermissionsResult");
        // Results are matched by index, so grantResults[i] applies to permissions[i]; denied
        // permissions, and granted ones other than contacts and fine location, are ignored.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                switch (permissions[i]) {
                    case Manifest.permission.READ_CONTACTS:
                        syncContactsAndBroadcast();
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (!pendingLocationRequest) {
                            startLocationRequest();
                        } else {
                            locationHelper = new LocationHelper(MainActivity.this, weatherLocationCallback);
                            locationHelper.initialize(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Result handler for WeatherRequestTask. On error it only logs. On success it refreshes the
     * label, saves the current and forecast data for later launches, and opens WeatherFragment
     * when it was created with true.
     */
    private class WeatherResultCallback implements WeatherRequestTask.ForecastListener {

        private boolean showWeatherOnSuccess = false;

        public WeatherResultCallback(boolean showWeatherOnSuccess) {
            this.showWeatherOnSuccess = showWeatherOnSuccess;
        }

        @Override
        public void onForecastReceived(boolean error, WeatherInfo currentWeather, ArrayList<WeatherInfo> forecast) {
            if (error) {
                AppLog.logDebug(5, "MainActivity", getString(R.string.connection_error_message));
            } else {
                if (currentWeather != null) {
                    updateWeather(currentWeather);
                    //Save daily weather
                    WeatherUtils.saveDailyWeather(MainActivity.this, currentWeather);
                }
                if (forecast != null) {
                    //Save forecast weather list
                    WeatherUtils.saveForecastWeather(MainActivity.this, forecast);
                }
                if (this.showWeatherOnSuccess) {
                    showWeather();
                }
            }
        }
    }

    private class RateTypeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(RATE_TYPE_KEY, 0);
        }
    }

    /**
     * Reruns the version check when the APPUPDATE broadcast arrives while the activity is resumed.
     */
    class AppUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkAppVersion();
        }
    }

    private ContactsObserver contactsObserver = new ContactsObserver();

    /**
     * Built with a null Handler, so onChange is not posted to any Handler's thread; syncContacts
     * moves the work to a new thread either way, and each change notification starts one sync.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            AppLog.logDebug(4, "MainActivity", "MyContentObserver :onChange");
            super.onChange(selfChange);
            syncContacts(MainActivity.this);
        }
    }
}
