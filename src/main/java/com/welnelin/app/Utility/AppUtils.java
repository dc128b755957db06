/*
 * Static helpers shared across the app. They cover date and call-duration formatting, phone-number
 * cleanup, country and rate lookups against the app's content-provider tables, keyboard, toast and
 * dialog display, locale switching, device and package details, and a background copy of the
 * device phone book into PhoneBookTable. Number-based lookups chain together: a '+' is prefixed,
 * toIso3Country turns the number into an ISO3 code, and that code keys queries on
 * CountryListTable, CheckRatesTable or RoamingRatesTable. syncDataWithServer starts several
 * request classes, each gated by its own AppSharedPreferences flag. The only field is a constant
 * log tag, and most lookups return null or a default rather than throwing when a row is missing.
 */
package com.welnelin.app.Utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.app.R;
import com.welnelin.app.analytics.AnalyticsTracker;
import com.welnelin.app.AppConfig;
import com.welnelin.app.model.GetAppVersionRequest;
import com.welnelin.app.buycredits.BuyCreditsActivity;
import com.welnelin.app.checkrates.OutgoingRatesTask;
import com.welnelin.app.checkrates.RoamingRatesTask;
import com.welnelin.app.database.calllog.AjuraContactTable;
import com.welnelin.app.database.calllog.CheckRatesTable;
import com.welnelin.app.database.calllog.CountryListTable;
import com.welnelin.app.database.calllog.PhoneBookTable;
import com.welnelin.app.database.calllog.RoamingRatesTable;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.gcm.GcmRegistrationHelper;
import com.welnelin.app.gcm.GcmRegistrationRequest;
import com.welnelin.app.myprofile.ProfileUtils;
import com.welnelin.app.roaming.RoamingUnsubscriber;
import com.welnelin.app.subscription.Country;
import com.welnelin.app.subscription.CountryListUpdater;
import com.welnelin.app.subscription.SwitchInfoHttpRequest;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Returns today's date as "dd/MM/yyyy" in the device's default time zone. Locale.US keeps the
     * digits ASCII, so getDayLabel can compare the result with stored date strings.
     */
    public static String currentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        return simpleDateFormat.format(c.getTime());
    }

    public static String formatCurrentTime() {
        Calendar c = Calendar.getInstance();
        // The "hh:mm aa" pattern gives 12-hour time with an AM/PM marker, e.g. "09:05 PM".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * Drops the fraction when the float holds a whole number: 3.0f gives "3" and 2.5f gives "2.5".
     * Values beyond int range saturate in the cast and fail the comparison, so 3.0E9f prints as
     * "3.0E9". NaN casts to 0 and prints as "NaN".
     */
    public static String formatFloat(float value) {
        AppLog.logDebug(Log.WARN, "AppUtils", "getFormattedFloat");
        if (value == (int) value) {
            return String.valueOf((int) value);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Treats callDuration as seconds despite the variable names: inHour holds whole minutes and
     * modMin holds leftover seconds. Hours appear only when there are 60 minutes or more. For
     * example, 3725 gives inHour 62 and modMin 5, then hours 1 and minutes 2, producing "01:02:05
     * " followed by the txt_min string. Zero produces "00:00 " plus txt_min.
     */
    public static String formatDuration(Context context, int callDuration) {
        String callDurationReadableFormat = "";
        int inHour = callDuration / 60;
        int modMin = callDuration % 60;

        if (callDuration != 0) {
            // Splits the minute count into hours and minutes. Below one hour the output has only
            // two fields, so 125 seconds becomes "02:05".
            if (inHour >= 60) {
                int hours = inHour / 60;
                inHour = inHour % 60;

                if (hours < 10) {
                    callDurationReadableFormat = "0" + hours + ":";
                } else {
                    callDurationReadableFormat = hours + ":";
                }
            }

            if (inHour < 10) {
                callDurationReadableFormat = callDurationReadableFormat + "0" + inHour + ":";
            } else {
                callDurationReadableFormat = callDurationReadableFormat + inHour + ":";
            }

            if (modMin < 10) {
                callDurationReadableFormat = callDurationReadableFormat + "0" + modMin + " ";
            } else {
                callDurationReadableFormat = callDurationReadableFormat + modMin + " ";
            }

            callDurationReadableFormat = callDurationReadableFormat + context.getString(R.string.txt_min);

        } else {
            callDurationReadableFormat = "00:00 " + context.getString(R.string.txt_min);
        }

        return callDurationReadableFormat;
    }

    /**
     * Strings of 25 or more characters are cut to their first 25 characters and get "..."
     * appended, so a string of exactly 25 characters still grows by three dots. A null argument
     * throws NullPointerException.
     */
    public static String truncateText(String text) {
        if (text.length() >= 25) {
            text = text.substring(0, 25) + "...";
            return text;
        } else {
            return text;
        }
    }

    /**
     * Converts a server "yyyy-MM-dd HH:mm:ss" timestamp into a local "dd/MM/yyyy HH:mm:ss" string.
     * It first shifts the timestamp by the signed "HH:mm" offset in gmtDifference to get a GMT
     * instant, then adds the device zone's offset at that instant. gmtDifference must begin with a
     * sign character because its first character is always dropped; an empty string makes
     * substring(0, 1) throw. The method returns null only when the offset cannot be parsed.
     */
    public static String convertServerTimeToLocal(String serverDateTime, String gmtDifference) {
        boolean addGMTDifference = false;
        // A leading "-" selects adding the offset. Any other first character, including "+",
        // selects subtracting it.
        if (gmtDifference.substring(0, 1).equals("-")) {
            Log.i(LOG, "Add Gmt difference");
            addGMTDifference = true;
        } else {
            Log.i(LOG, "Subtract Gmt difference");
        }
        String absoluteGMTDifference = gmtDifference.substring(1);
        Log.i(LOG, "Absolute GMT_Difference:" + absoluteGMTDifference);


        // The server string is parsed in the device's default time zone. If parsing fails, the
        // exception is only logged and date keeps the current time, so the result is then based on
        // "now".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date(), difference = null;
        try {
            date = simpleDateFormat.parse(serverDateTime);
        } catch (Exception e) {
            Log.i(LOG, "Exception:" + e.getMessage());
            e.printStackTrace();
        }

        Log.i(LOG, "Server Time:" + date.toString());

        // Parsing "HH:mm" in UTC makes getTime() equal the offset's length in milliseconds. For
        // example, "05:30" gives 5*3600000 + 30*60000 = 19,800,000.
        simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            difference = simpleDateFormat.parse(absoluteGMTDifference);

            Log.i(LOG, "Difference from server time: " + difference);
            Log.i(LOG, "Difference from server time(in milliseconds): " + difference.getTime());


        } catch (Exception e) {
            e.printStackTrace();
            Log.i(LOG, "Exception:" + e.getStackTrace());
        }

        // date can never be null at this point, so only a failed offset parse leads to the null
        // return.
        if (date != null && difference != null) {
            long gmtDimestamp = 0;
            if (addGMTDifference)
                gmtDimestamp = date.getTime() + difference.getTime();
            else
                gmtDimestamp = date.getTime() - difference.getTime();

            Log.i(LOG, "GMT Time (In Millisecond): " + gmtDimestamp);

            TimeZone localTimeZone = TimeZone.getDefault();
            Log.i(LOG, "localTimeZone:" + localTimeZone);

            // The offset at that instant includes daylight saving whenever it applies.
            int localOffset = localTimeZone.getOffset(gmtDimestamp);
            Log.i(LOG, "localOffset:" + localOffset);

            // Converting milliseconds to milliseconds leaves localOffset unchanged.
            long calculatedLocalTimestamp1 = TimeUnit.MILLISECONDS.convert(localOffset, TimeUnit.MILLISECONDS);

            Log.i(LOG, "Local Time Difference From Gmt:" + calculatedLocalTimestamp1);
            // Worked example: server 12:00 with "+05:30" on a device at offset +01:00 gives
            // 12:00 - 5:30 + 1:00 = 07:30.
            long calculatedLocalTimestamp = gmtDimestamp + calculatedLocalTimestamp1;
            Log.i(LOG, "Calculated Local Time(InMillSecond):" + calculatedLocalTimestamp);

            Date currentTimeZone = new Date(calculatedLocalTimestamp);
            Log.i(LOG, "Calculated Local Time:" + currentTimeZone);


            // The formatter uses the default time zone, the same zone used for the parse, so the
            // added offset is what moves the displayed wall-clock time.
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String formatedLocalDateTime = fmt.format(currentTimeZone);
            Log.i(LOG, "formated Local Time:" + formatedLocalDateTime);
            return formatedLocalDateTime;
        }
        return null;
    }

    /**
     * toggles keyboard visibility
     */
    public static void toggleKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED with HIDE_IMPLICIT_ONLY flips the soft keyboard's current state. Any
            // failure, such as a missing service, is logged instead of thrown.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }
    }

    /**
     * shows toast message
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The context must be an Activity; otherwise the cast throws ClassCastException before
     * hideKeyboard's own try block is reached. The keyboard is hidden first, and the single OK
     * button only dismisses the dialog.
     */
    public static void showOkDialog(Context context, String title, String description) {
        AppUtils.hideKeyboard((Activity) context);
        final OkDialog okDialog = new OkDialog(context, title, description, context.getString(R.string.btn_ok));
        okDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okDialog.dismiss();
            }
        });
        okDialog.show();
    }

    public static void showOkDialog(Context context, String description) {
        // Uses the app_name string resource as the dialog title.
        showOkDialog(context, context.getString(R.string.app_name), description);
    }

    /**
     * Pre-API-24 path: writes the deprecated locale field directly. setAppLanguage chooses between
     * this and setConfigLocaleApi24 by SDK level.
     */
    @SuppressWarnings("deprecation")
    public static void setConfigLocale(Configuration config,
                                       Locale locale) {
        config.locale = locale;
    }

    /**
     * Starts each background refresh independently when its AppSharedPreferences flag is true:
     * outgoing rates, roaming rates, country list, switch info, app version, GCM id upload,
     * roaming DID release and profile picture download. The checks do not depend on one another,
     * and serverDateTime is not read here.
     */
    public static void syncDataWithServer(String serverDateTime, Context context) {

        AppLog.logInfo(Log.WARN, "AppUtils", "syncDataWithServer");

        // check and update outgoing rates
        if (AppSharedPreferences.isOutgoingRatesSynced(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "updating outgoing rates");
            OutgoingRatesTask outgoingRatesTask = new OutgoingRatesTask(
                    context, false, null);
            outgoingRatesTask.execute();

        }

        // check and update roaming rates
        if (AppSharedPreferences.isRoamingRatesSynced(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "updating roaming rates");
            RoamingRatesTask roamingRatesTask = new RoamingRatesTask(
                    context, null);
            roamingRatesTask.requestRates();

        }

        // check and update country list
        if (AppSharedPreferences.isCurrencyListSynced(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "updating country list rates");
            CountryListUpdater countryListUpdater = new CountryListUpdater(
                    context, null);
            countryListUpdater.fetchCountries();
        }

        // check and update switch info
        if (AppSharedPreferences.isSwitchInfo(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "updating switch info rates");
            SwitchInfoHttpRequest switchInfoReq = new SwitchInfoHttpRequest(
                    context);
            switchInfoReq.requestSwitchInfo();
        }

        // check app update
        if (AppSharedPreferences.isAppUpdate(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "app update available");

            GetAppVersionRequest getAppVersionRequest = new GetAppVersionRequest(
                    context);
            getAppVersionRequest.requestLatestVersion();
        }

        // check Gcm Registration Id Change
        if (AppSharedPreferences.isGcmRegIdChanged(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils",
                    "Gcm RegId Changed");
            String userName = AppSharedPreferences.getUserId(context);
            String regId = GcmRegistrationHelper.getRegistrationId(context);
            AppLog.logDebug(Log.WARN, "AppUtils", "regId:" + regId);
            // The registration id is sent only when both the stored user id and the current GCM id
            // are non-null.
            if (userName != null && regId != null) {
                AppLog.logDebug(Log.WARN, "AppUtils", "Registered,sending GCM Registration Id to server:");
                new GcmRegistrationRequest(context).updateRegistrationId(userName, regId);
            }
        }

        // Unsubscribes roaming only when a roaming flag is set, a DID number is stored, and the
        // test call-forwarding status is false.
        if (AppSharedPreferences.isUnsubscribeRoamingCalled(context) || AppSharedPreferences.isRoamingDevice(context)) {
            if (AppSharedPreferences.getDidNumber(context) != null && !AppSharedPreferences.isTestCallForwardingStatus(context)) {
                AppLog.logInfo(Log.WARN, "AppUtils", "freeing did as test forwarding status not true");
                new RoamingUnsubscriber(context, null).unsubscribe(null, false);
            }
        }

        if (AppSharedPreferences.isProfilePicSet(context)) {
            AppLog.logInfo(Log.WARN, "AppUtils", "download profile pic");
            ProfileUtils.downloadProfilePic(context);
        }
    }

    /**
     * Returns true only when there is an active network and it reports isConnected(). No active
     * network and a connecting-but-not-connected network both yield false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // connected to the internet
            if (activeNetwork.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Linear scan that stops at the first match. An empty array gives false, and a null array
     * throws NullPointerException in the for-each.
     */
    public static boolean containsInt(int[] arrayOfInt, int index) {
        boolean isContainInt = false;
        for (int data : arrayOfInt) {
            if (index == data) {
                isContainInt = true;
                break;
            }
        }
        return isContainInt;
    }

    public static String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();

    }

    /**
     * Compares the date against today's and yesterday's "dd/MM/yyyy" strings, so the argument must
     * use that exact format to be replaced by the localized "today" or "yesterday" label. Anything
     * else is returned unchanged.
     */
    public static String getDayLabel(Context c, String date) {
        if (date.equals(AppUtils.currentDate())) {
            date = c.getString(R.string.today);
        } else if (date.equals(AppUtils.yesterdayDate())) {
            date = c.getString(R.string.yesterday);
        }
        return date;
    }

    /**
     * Returns the text between the first pair of double quotes in rates; for example, 'Rate "0.05"
     * per min' gives "0.05". With no quote at all, start becomes 0 and end becomes -1, so
     * substring throws, the exception is logged, and null is returned. With one quote, end is also
     * -1 and the result is null.
     */
    public static String extractQuotedText(Context context, String rates, String number) {
        String result = null;
        ContactUtils.lookupDisplayName(context, number);
        try {
            int start = rates.indexOf('\"') + 1;
            int end = rates.indexOf('\"', start);
            AppLog.logInfo(Log.WARN,"end",end+"");
            result = rates.substring(start, end);

        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }

        return result;
    }

    /**
     * Reformats "HH:mm:ss" as "hh:mm a", e.g. "14:30:00" becomes "02:30 PM". Seconds are
     * discarded.
     */
    public static String convertTime24To12(String time) {
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.US);
        Date _24HourDt = null;
        try {
            _24HourDt = _24HourSDF.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return _12HourSDF.format(_24HourDt);
    }

    /**
     * When the lowercased value appears in AppConfig.countryBlacklist, the key is built from the
     * value instead. Every character outside a-z, A-Z and 0-9 becomes an underscore, then the
     * result is lowercased, so "Côte d'Ivoire" gives "c_te_d_ivoire". Otherwise the key is just
     * lowercased.
     */
    public static String normalizeKey(String key, String value) {
        if (AppConfig.countryBlacklist.contains(value.toLowerCase(Locale.ENGLISH))) {
            return value.replaceAll("[^a-zA-Z0-9]", "_").toLowerCase(Locale.ENGLISH);
        } else {
            return key.toLowerCase(Locale.ENGLISH);
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() is null when no view has focus; the resulting NullPointerException
            // is caught and logged, so the call then does nothing.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }
    }

    /**
     * Log tag used by convertServerTimeToLocal. It is a static constant, so its position after the
     * methods does not affect its value.
     */
    private final static String LOG = "AppUtils";

    /**
     * API 24+ path that sets the locale through Configuration.setLocale, which also updates the
     * configuration's locale list.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setConfigLocaleApi24(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public static float getScreenDensity(Context context) {
        // The density scale factor relative to 160 dpi; multiply dp values by it to get pixels,
        // e.g. 16 dp at 2.0 gives 32 px.
        return context.getResources().getDisplayMetrics().density;
    }

    public static String yesterdayDate() {
        // Same format and zone as currentDate. Calendar.add rolls month and year boundaries, so
        // the first day of a month yields the last day of the previous one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Looks up countryName by three-letter countryISO in CountryListTable. With no matching row,
     * moveToFirst fails and getString throws; that exception is caught and logged, the cursor is
     * still closed in finally, and null is returned.
     */
    public static String getCountryName(Context context, String country_iso) {
        String countryName = null;
        String projections[] = {"_id", "countryName"};
        String selectionClause = "countryISO=?";
        String selectionArgs[] = {country_iso};
        Cursor cursor = context.getContentResolver().query(CountryListTable.CONTENT_URI, projections, selectionClause, selectionArgs,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            try {
                countryName = cursor.getString(cursor.getColumnIndexOrThrow("countryName"));
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, "AppUtils", e);
            } finally {
                cursor.close();
            }
        }
        return countryName;
    }

    public static String extractUsername(String callUri) {
        // Returns the text between the first ':' and the last '@', e.g. "sip:1234@host" gives
        // "1234". Without a colon the start is 0. Without an '@', lastIndexOf gives -1 and
        // substring throws StringIndexOutOfBoundsException.
        return callUri.substring(callUri.indexOf(":") + 1, callUri.lastIndexOf("@"));
    }

    @SuppressWarnings("deprecation")
    public static void showLowBalanceDialog(final Context context, String text, final String analyticsPageName) {
        // A null analyticsPageName disables both analytics events: the "Low Balance" event on
        // showing and the "Buy Credits" event on confirming.
        if (analyticsPageName != null) {
            Map<String, String> params = new HashMap<>();
            params.put("Action", "Low Balance");
            AnalyticsTracker.logEvent(analyticsPageName, params);
        }
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        // Full-width, bottom-anchored dialog built from dialog_yes_no. The same layout and setup
        // are reused by showUpdateDialog and showForceUpdateDialog.
        dialog.getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textMessageContent);
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        textViewTitle.setText(context.getString(R.string.lowBalance));
        textViewMessage.setText(text);
        dialog.setCancelable(true);
        buttonYes.setText(context.getString(R.string.buycredits));
        buttonNo.setText(context.getString(R.string.dismiss));

        // Confirming logs the purchase event, opens BuyCreditsActivity and dismisses the dialog;
        // "No" only dismisses it. The dialog is cancelable, so back also closes it.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyticsPageName != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Action", "Buy Credits");
                    AnalyticsTracker.logEvent(analyticsPageName, params);
                }
                context.startActivity(new Intent(context, BuyCreditsActivity.class));
                dialog.dismiss();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Maps the SIM's two-letter ISO code to a three-letter code with Locale.getISO3Country, then
     * reads the matching CountryListTable row into a Country. Unknown codes, a missing row or a
     * missing telephony service all end in the outer catch and return null. The inner finally
     * closes the cursor before that happens.
     */
    public static Country getSimCountry(Context context) {

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkIso = telephonyManager.getSimCountryIso();
            String countryISO = new Locale("", networkIso).getISO3Country();
            String[] projection = {"_id", "countryName",
                    "countryCode", "countryISO"};
            String selectionClause = "countryISO=?";
            String selectionArgs[] = {countryISO};
            Cursor c = context.getContentResolver().query(CountryListTable.CONTENT_URI, projection, selectionClause, selectionArgs,
                    null);

            if (c != null) {
                try {
                c.moveToFirst();
                int countryId = c.getInt(c
                        .getColumnIndexOrThrow("_id"));
                String countryName = c.getString(c
                        .getColumnIndexOrThrow("countryName"));
                String countryCode = c.getString(c
                        .getColumnIndexOrThrow("countryCode"));
                String countryISOFormat = c.getString(c
                        .getColumnIndexOrThrow("countryISO"));

                return new Country(countryId, countryName, countryISOFormat, countryCode);
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }
        return null;
    }

    public static String getUnixTimestamp() {
        // Current time in whole seconds since the epoch, as a string; the integer division drops
        // the milliseconds, so 1700000000999 ms gives "1700000000".
        return System.currentTimeMillis() / 1000L + "";
    }

    /**
     * Reads countryCode for a three-letter ISO from CountryListTable. With no matching row,
     * getString throws on the empty cursor, the exception is logged and null is returned. The
     * finally block closes the cursor on every path.
     */
    public static String getCountryCodeByIso(Context context, String iso) {
        AppLog.logDebug(Log.WARN, "AppUtils", "getCountryCodeByIso");
        String countryCode = null;

        Cursor cursor = null;
        String[] projection = new String[]{"_id",
                "countryCode"};

        String selectQuery = "countryISO=?";
        String[] selectionArgs = {iso};

        try {
            cursor = context.getContentResolver().query(
                    CountryListTable.CONTENT_URI, projection,
                    selectQuery, selectionArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                countryCode = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("countryCode"));
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return countryCode;
    }

    /**
     * Removes one leading '+' and every ASCII space, e.g. "+44 20 7946" gives "44207946". Other
     * whitespace and a second '+' are kept. Null or empty input is returned as is.
     */
    public static String stripPlusAndSpaces(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        String str1 = str;
        if (str.charAt(0) == '+') {

            str1 = str.substring(1);
        }
        str1 = str1.replace(" ", "");
        return str1;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Expands the number with ContactUtils.toFullNumber, prefixes '+' because toIso3Country drops
     * the first character, and resolves the resulting ISO3 code to a name through getCountryName.
     * Returns null if any step yields nothing.
     */
    public static String getContactCountryName(Context context, String phoneNumber) {
        String countryISO = null;
        String countryName = null;
        try {
            phoneNumber = "+" + ContactUtils.toFullNumber(context, phoneNumber);
            countryISO = AppUtils.toIso3Country(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (countryISO != null) {
            countryName = AppUtils.getCountryName(context, countryISO);
        }
        return countryName;
    }

    /**
     * Keeps only digits and '+', then strips an international prefix. A leading '+' removes one
     * character, a leading '0' removes one, and "00" removes two. For example, "00 44-20" cleans
     * to "004420" and ends as "4420", while "+4420" gives "4420". The cleaned string must have at
     * least one character, and a lone "0" reaches charAt(1); either case throws
     * StringIndexOutOfBoundsException.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        String normalizedPhoneNumber = null;
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return phoneNumber;
        }
        String digits = phoneNumber.replaceAll("[^0-9+]", "");
        if (digits.charAt(0) == '0' || digits.charAt(0) == '+') {
            // each prefix check looks at the cleaned number, not at the previous result
            if (digits.charAt(0) == '+') {
                normalizedPhoneNumber = digits.substring(1);
            }
            if (digits.charAt(0) == '0') {
                normalizedPhoneNumber = digits.substring(1);
            }
            if (digits.charAt(0) == '0' && digits.charAt(1) == '0') {
                normalizedPhoneNumber = digits.substring(2);
            }
        } else {
            normalizedPhoneNumber = digits;
        }
        return normalizedPhoneNumber;
    }

    @SuppressWarnings("deprecation")
    public static void showUpdateDialog(final Context context) {
        // Optional-update prompt: not cancelable, so the user must pick a button. "Update now"
        // opens the store listing and "Later" only dismisses.
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textMessageContent);
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        textViewTitle.setText(context.getString(R.string.ajura_update));
        textViewMessage.setText(context.getString(R.string.updateMessage));
        dialog.setCancelable(false);
        buttonYes.setText(context.getString(R.string.update_now));
        buttonNo.setText(context.getString(R.string.update_later));

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPlayStore(context);
                dialog.dismiss();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Returns the first "Mobile" ratePerMin from CheckRatesTable for the country ISO stored in
     * AppSharedPreferences, or null when no row matches or the query fails.
     */
    public static String getRateByCountry(Context context, String country_Iso) {
        String ratePerMin = null;

        String country_code = AppSharedPreferences.getCountryIso(context);
        String[] projections = {"ratePerMin",
                "countryISO"};

        String selectionClause = "countryISO=? and callType=?";
        String[] selectionArgs = {country_code, "Mobile"};

        try {
            Cursor cursor = context.getContentResolver().query(
                    CheckRatesTable.CONTENT_URI, projections, selectionClause,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                ratePerMin = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("ratePerMin"));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }

        return ratePerMin;
    }

    /**
     * Expects a number with one leading character, normally '+', which is dropped before asking
     * PhoneCountryLookup for a two-letter code. "--" maps to an empty string. Any other code goes
     * through Locale, so a lookup result of "GB" becomes "GBR". Failures, including null input or
     * an unknown code, are logged and give null.
     */
    public static String toIso3Country(String phoneNumber) {
        String countryISO = null;
        try {
            String countryCode = PhoneCountryLookup.getInstance().getCountryCode(phoneNumber.substring(1));
            if (countryCode.equalsIgnoreCase("--")) {
                countryISO = "";
            } else {
                countryISO = new Locale("", countryCode).getISO3Country();
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.INFO, "AppUtils", e);
        }

        return countryISO;
    }

    @SuppressWarnings("deprecation")
    public static void showForceUpdateDialog(final Context context) {
        // Mandatory-update variant: the "No" button is hidden and the dialog is not cancelable, so
        // the only way out is "Update", which opens the store listing.
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_yes_no);
        dialog.getWindow().setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        TextView textViewTitle = (TextView) dialog.findViewById(R.id.textTitleContent);
        TextView textViewMessage = (TextView) dialog.findViewById(R.id.textMessageContent);
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);

        textViewTitle.setText(context.getString(R.string.ajura_update));
        textViewMessage.setText(context.getString(R.string.forceUpdateMessage));
        dialog.setCancelable(false);
        buttonYes.setText(context.getString(R.string.update));
        buttonNo.setVisibility(View.GONE);

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPlayStore(context);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The '+' is added because toIso3Country removes the first character, so a bare "4420..." is
     * looked up as "4420...". Returns the first matching "Mobile" ratePerMin from CheckRatesTable,
     * or null.
     */
    public static String getRateByNumber(Context context, String phoneNumber) {
        String countryISO = null;
        String ratePerMin = null;
        try {
            phoneNumber = "+" + phoneNumber;
            countryISO = toIso3Country(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (countryISO != null) {
            String[] projections = {"ratePerMin",
                    "countryISO"};

            String selectionClause = "countryISO=? and callType=?";
            String[] selectionArgs = {countryISO, "Mobile"};

            try {
                Cursor cursor = context.getContentResolver().query(
                        CheckRatesTable.CONTENT_URI, projections, selectionClause,
                        selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    ratePerMin = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("ratePerMin"));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, "AppUtils", e);
            }
        }

        return ratePerMin;
    }


    /**
     * Uppercase the first letter of a given string.
     *
     * @param string String to be uppercased.
     * @return String with first letter uppercased
     */
    public static String capitalize(String string) {
        if (string.length() == 0) {
            return string;
        }

        // Uppercases the first character and lowercases the rest with English rules, so "hELLO
        // wORLD" gives "Hello world". Null input throws NullPointerException.
        return string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1).toLowerCase(Locale.ENGLISH);
    }

    public static void openPlayStore(Context context) {
        // Targets this app's own package. The market: URI needs a store app; when no activity
        // handles it, ActivityNotFoundException triggers the https store-page fallback. If that
        // also has no handler, its exception propagates to the caller.
        String uri = context.getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + uri);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            context.startActivity(marketIntent);

        } catch (ActivityNotFoundException ignored) {
            final Uri uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=" + uri);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));

        }

    }

    /**
     * Get the version name of the current application.
     *
     * @param context Application context.
     * @return Version name of the current application.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pInfo = null;
        String appVersionName = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // pInfo stays null if the package lookup throws, in which case null is returned.
        if (pInfo != null) {
            appVersionName = pInfo.versionName;
        }

        return appVersionName;
    }

    /**
     * True only if AjuraContactTable has at least one row whose contact_number equals phoneNumber
     * exactly and whose is_ajura is "1". The number must therefore be in the same format as the
     * stored one. Query errors are logged and give false.
     */
    public static boolean isAjuraContact(Context mContext, String phoneNumber) {

        AppLog.logDebug(Log.WARN, "AppUtils", "number:" + phoneNumber);

        Cursor cursor = null;
        try {

            String[] projections = new String[]{"contact_id"};

            String selectionClause = "contact_number=? AND is_ajura=?";

            String[] selectionArgs = new String[]{phoneNumber,
                    "1"};

            cursor = mContext.getContentResolver().query(
                    AjuraContactTable.CONTENT_URI, projections, selectionClause,
                    selectionArgs, null);
            if (cursor != null && cursor.getCount() != 0) {
                return true;
            }

        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Always returns a three-element array; missing parts stay 0, so "2.5" gives {2, 5, 0}. More
     * than three dot-separated parts throw ArrayIndexOutOfBoundsException, and a non-numeric part
     * throws NumberFormatException.
     */
    public static int[] parseVersion(String version) {
        AppLog.logDebug(Log.WARN, "AppUtils", "parse version:" + version);
        String[] tokens;
        tokens = version.split("\\.");
        AppLog.logDebug(Log.WARN, "AppUtils", "lenght:" + tokens.length);
        int ver[] = new int[3];
        for (int i = 0; i < tokens.length; i++) {
            AppLog.logDebug(Log.WARN, "AppUtils", "version" + i + ":" + tokens[i]);
            ver[i] = Integer.parseInt(tokens[i]);
        }
        return ver;
    }

    /**
     * Returns the didStatus column, parsed as an int, for the ISO's CountryListTable row, or 0
     * when no row matches.
     */
    public static int getDidStatus(Context context, String countryISO) {
        int didStatus = 0;

        String projections[] = {"countryISO", "didStatus"};

        String selectionClause = "countryISO=?";
        String selectionArgs[] = {countryISO};
        Cursor cursor = context.getContentResolver().query(CountryListTable.CONTENT_URI, projections, selectionClause, selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                didStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("didStatus")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return didStatus;
    }

    /**
     * Unlike getAppVersionName, a failed package lookup leaves pinfo null and the versionCode read
     * throws NullPointerException.
     */
    public static String getVersionCode(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(pinfo.versionCode);
    }

    /**
     * Converts "yyyy-MM-dd" to "dd-MMM-yyyy". Neither format is given a Locale, so the month
     * abbreviation follows the JVM default locale that setAppLanguage sets.
     */
    public static String formatDateDisplay(String date) {
        String formatedDate = null;

        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfOutput = new SimpleDateFormat("dd-MMM-yyyy");


        Date dateTemp = null;
        try {
            dateTemp = sdfInput.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        formatedDate = sdfOutput.format(dateTemp);

        return formatedDate;
    }

    /**
     * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID when it is null
     * or empty. If the telephony call throws, for example a SecurityException without phone-state
     * permission, the fallback is skipped and null is returned.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                deviceId = telephonyManager.getDeviceId();
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            AppLog.logWarning(Log.WARN, "AppUtils", e);
        }
        return deviceId;
    }

    /**
     * Two-step lookup: the ISO3 code from the number finds a countryName in RoamingRatesTable, and
     * that name is then matched against destinationName in CheckRatesTable for the "Mobile"
     * ratePerMin. Returns null when either step finds nothing.
     */
    public static String getVisitingCountryRates(Context context, String phoneNumber) {
        AppLog.logDebug(Log.WARN, "AppUtils", "getVisitingCountryRates");
        String countryISO = null;
        String ratePerMin = null;
        try {
            phoneNumber = "+" + phoneNumber;
            countryISO = toIso3Country(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (countryISO != null) {
            String[] projections = {"ajuraRates", "countryName"};

            String selectionClause = "countryIso=?";
            String[] selectionArgs = {countryISO};

            try {
                Cursor cursor = context.getContentResolver().query(
                        RoamingRatesTable.CONTENT_URI, projections, selectionClause,
                        selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String country = cursor.getString(cursor.getColumnIndex("countryName"));
                    AppLog.logDebug(Log.WARN, "AppUtils", "countryName:" + country);
                    // The first cursor is closed before the variable is reused, so the closing
                    // check below only needs to handle the second query or an unmoved first
                    // cursor.
                    cursor.close();
                    projections = new String[]{"ratePerMin"};

                    selectionClause = "destinationName=? AND callType=?";
                    selectionArgs = new String[]{country, "Mobile"};
                    cursor = context.getContentResolver().query(
                            CheckRatesTable.CONTENT_URI, projections, selectionClause,
                            selectionArgs, null);
                    AppLog.logDebug(Log.WARN, "AppUtils", "visiting country rates count:" + cursor.getCount());
                    if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
                        ratePerMin = cursor
                                .getString(cursor
                                        .getColumnIndex("ratePerMin"));
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                AppLog.logWarning(Log.WARN, "AppUtils", e);
            }
        }

        return ratePerMin;
    }

    /**
     * Creates a folder named after app_name under external storage. The mkdir result is ignored
     * and the same path, with a trailing slash, is returned whether or not the folder exists.
     */
    public static String getAppDirectory(Context context) {
        String AppName = context.getResources().getString(R.string.app_name);
        File mainDir = null;
        try {
            mainDir = new File(Environment.getExternalStorageDirectory()
                    + "/" + AppName);
            mainDir.mkdir();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Environment.getExternalStorageDirectory() + "/" + AppName + "/";

    }
	/**
	 * "cn" and "tw" map to simplified and traditional Chinese; any other code becomes a
	 * language-only Locale. The locale becomes the JVM default and is written into the current
	 * resources' Configuration with the setter suited to the SDK level. That configuration is then
	 * applied to the application context's resources, so strings loaded afterwards use the new
	 * language.
	 */
	public static void setAppLanguage(Context context,String langCode){

        Locale locale ;

        // special case for Chinese, need to check against traditional or simplified
        if (TextUtils.equals(langCode, "cn"))
            locale = Locale.SIMPLIFIED_CHINESE;
        else if(TextUtils.equals(langCode,"tw"))
            locale = Locale.TRADITIONAL_CHINESE;
        else
            locale = new Locale(langCode);


        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            setConfigLocale(configuration, locale);
        else
            setConfigLocaleApi24(configuration, locale);



        context.getApplicationContext().getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());



    }
    /**
     * Runs on a new unmanaged thread, so it returns at once and callers get no completion signal.
     * Each device phone row is upserted into PhoneBookTable keyed by contact_number: an update is
     * tried first, and only when it changes no rows is the row inserted with its _id and number.
     * Several contacts sharing one number end up with the last one's details.
     */
    public static void syncPhoneBook(final Context context){

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor phoneCursor = null;
                try {
                    phoneCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                                    ContactsContract.CommonDataKinds.Phone.TYPE},
                            null,
                            null,
                            null);

                    int idIndex = phoneCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                    int phoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int contactIdIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                    int displayNameIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int photoThumbnailUriIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                    int phoneNumberTypeIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                    String id;
                    String number;
                    String displayName;
                    String contactId;
                    String thumbnailUri;
                    String type;
                    ContentValues apContentValues;
                    if (phoneCursor != null && phoneCursor.getCount() != 0) {

                        while (phoneCursor.moveToNext()) {
                            id = phoneCursor.getString(idIndex);
                            number = phoneCursor.getString(phoneNumberIndex);
                            displayName = phoneCursor.getString(displayNameIndex);
                            contactId = phoneCursor.getString(contactIdIndex);
                            thumbnailUri = phoneCursor.getString(photoThumbnailUriIndex);
                            type = phoneCursor.getString(phoneNumberTypeIndex);

                            // Numbers containing '*' or '#' are skipped and never copied.
                            if (number.contains("*") || number.contains("#"))
                                continue;

                            apContentValues = new ContentValues();
                            apContentValues.put("display_name", displayName);
                            apContentValues.put("thumbnail_uri", thumbnailUri);
                            apContentValues.put("contact_id", contactId);
                            apContentValues.put("type", type);
                            int updateCount = context.getContentResolver().update(PhoneBookTable.CONTENT_URI, apContentValues, "contact_number=?", new String[]{number});
                            AppLog.logDebug(Log.INFO, "AppUtils", "PhoneBook update count:" + updateCount);
                            if (updateCount < 1) {
                                apContentValues.put("_id", id);
                                apContentValues.put("contact_number", number);
                                AppLog.logDebug(Log.INFO, "AppUtils", "PhoneBook insertUri:" + context.getContentResolver().insert(PhoneBookTable.CONTENT_URI, apContentValues));
                            }

                        }
                    }
                } catch (Exception e) {
                    AppLog.logWarning(Log.WARN, "AppUtils", e);
                } finally {
                    // The cursor is closed on every path, including when an exception aborts the
                    // loop partway through.
                    if (phoneCursor != null)
                        phoneCursor.close();
                }
            }
        });
        t.start();

    }
}
