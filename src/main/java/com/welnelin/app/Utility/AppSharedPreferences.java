/*
 * Persists account, roaming, currency, server-sync and settings values in five private
 * SharedPreferences files through static getters and savers. Every method opens its file by name
 * with MODE_PRIVATE on each call. Getters read with a fixed default when nothing is stored, and
 * savers edit and commit() so the write is on disk before they return. A value is visible only
 * through the same file and key it was written with, so each get/save pair must agree on both.
 * getUser, getProfileDetails and getNewVersionDetail rebuild model objects from several keys
 * written by the multi-field savers and the single-value ones.
 */
package com.welnelin.app.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnelin.app.settings.FeatureFlags;
import com.welnelin.app.model.VersionDetail;
import com.welnelin.app.myprofile.User;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.app.subscription.ServerAddress;

public class AppSharedPreferences {

    /**
     * Name of the file for account and registration values. A key string is found only in the file
     * it was written to, and changing any key string below leaves values stored under the old
     * string unreadable.
     */
    private static String registrationPrefs = "registration_preferences";
    private static String registrationStatus = "registration_status";
    private static String userId = "user_id";
    private static String password = "password";
    private static String server = "server";
    private static String userDisplayName = "user_display_name";
    private static String userEmail = "user_email";
    private static String userOperator = "user_operator";
    private static String balance = "balence";
    private static String countryIso = "countryiso";
    private static String callThrough = "Call_through";
    private static String callThroughRoaming = "Call_through_roaming";
    private static String roamingCost = "roaming_cost";
    private static String gcmStatus = "gcm_status";
    private static String syncedPhoneIds = "synced_phone_ids";
    private static String birthDate = "birthdate";
    private static String roamingDialog = "roaming_dialog";
    private static String userType = "userType";
    private static String uniqueImei = "uniqueImei";
    /**
     * Although it sits with the registration keys, getCallerId and saveCallerId both keep this key
     * in the settings file.
     */
    private static String callerId = "callerID";

    /**
     * Name of the file for roaming and call-forwarding values such as the DID number, USSD number,
     * call priority and verification count.
     */
    private static String roamingPreferences = "roaming_preferences";
    private static String roamingAvailability = "RoamingAvailability";
    private static String callPriority = "call_priority";
    private static String didNumber = "did_number";
    private static String forwardingStatus = "forwarding_status";
    private static String ussdNumber = "ussd_number";
    private static String updateTravelingCountryNumber = "update_traveling_country_number";
    private static String testCallForwardingStatus = "test_call_forwarding_status";
    private static String testCallForwardingStatusCopy = "test_call_forwarding_status";
    private static String verificationFailedCount = "verification_failed_count";
    private static String forwardingCountryCode = "forwarding_country_code";

    /**
     * Name of the file read by getCurrencySymbol and getCurrencyRate; the rate is kept there as a
     * String.
     */
    private static String currencyPrefs = "currency_preferences";
    private static String currencyCode = "currency_code";
    private static String currencySymbol = "currency_symbol";
    private static String currencyRate = "currency_rate";

    /**
     * Name of the file for sync flags, version and renewal data. Not every key listed after it
     * lives here: contactListRefreshedOnce, renewalMessag, profileMandatory, showOperator and
     * roamingDevice are kept in the registration file, and unsubscribeRoamingCalled in the roaming
     * file.
     */
    private static String serverSyncPrefs = "server_Sync_preferences";
    private static String outgoingRates = "outgoing_rates";
    private static String roamingRates = "roaming_rates";
    private static String currencyList = "currency_list";
    private static String switchInfo = "switch_info";
    private static String appUpdate = "app_update";
    private static String renewalInfo = "renewal_info";
    private static String profilePic = "profile_pic";
    private static String appVersion = "app_version";
    private static String osVersion = "os_version";
    private static String subscriberDetails = "subscriber_details";
    private static String renewalMessage = "renewal_message";
    private static String renewalMessag = "renewal_messag";
    private static String contactListRefreshedOnce = "ContactListRefreshedOnce";
    private static String profileMandatory = "profile_manadatory";
    private static String showOperator = "show_operator";
    private static String roamingDevice = "roaming_device";
    private static String unsubscribeRoamingCalled = "is_unsbscibe_roaming_called";

    /**
     * Name of the file for the three notification switches, caller ID, caller ID status and
     * language.
     */
    private static String settingsPrefs = "settings_preferences";
    private static String notifGeneral = "notif_general";
    private static String notifImportant = "notif_important";
    private static String notifSupport = "notif_support";
    private static String callerIdStatus = "callerIdStatus";

    /**
     * Reads the flag written by saveAppUpdate and stays false until that method has stored true.
     */
    public static boolean isAppUpdate(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(appUpdate, false);
    }

    /**
     * Returns null until saveRenewalMessage has stored a message in the sync file.
     */
    public static String getRenewalMessage(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(renewalMessage, null);
    }

    /**
     * Unlike most flags here, this one defaults to true, so Celsius is shown until
     * saveShowWeatherInCelcius stores false; the literal key must match the one that saver uses.
     */
    public static boolean isShowWeatherInCelcius(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean("show_weather_in_celcius", true);
    }

    /**
     * Reads the literal key written by saveGcmRegIdChanged and returns false when nothing was ever
     * stored.
     */
    public static boolean isGcmRegIdChanged(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean("gcm_reg_id_changed", false);
    }

    public static boolean isContactListRefreshedOnce(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(contactListRefreshedOnce, false);
    }

    /**
     * Reads a boolean under renewal_messag in the registration file, a different key and file from
     * the renewal_message string that getRenewalMessage reads from the sync file.
     */
    public static boolean isRenewalMessagFlag(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(renewalMessag, false);
    }

    public static boolean isProfilePicSet(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(profilePic, false);
    }

    /**
     * Stays false until saveProfileMandatory stores true in the registration file.
     */
    public static boolean isProfileMandatory(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(profileMandatory, false);
    }

    /**
     * Returns 0 when saveUserType has never run, so an unset type reads the same as a stored 0.
     */
    public static int getUserType(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getInt(userType, 0);
    }

    public static int getUniqueImei(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getInt(uniqueImei, 0);
    }

    /**
     * Returns true when no app version is stored, or when the stored app version or OS version
     * differs from what AppUtils reports now. For example, stored 2.1 and 7.0 against a current
     * 2.1 and 8.0 gives true. The null check on the app version runs first, so on a fresh install
     * the stored OS version is never compared. Calling saveAppVersion with the current pair brings
     * the result back to false.
     */
    public static boolean isAppVersionChanged(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        String id = preferences.getString(appVersion, null);
        String osVersionName = preferences.getString(osVersion, null);
        return id == null || !id.equals(AppUtils.getAppVersionName(context)) || !osVersionName.equals(AppUtils.getOsVersion());
    }

    /**
     * Both saveUserOperator and saveProfileDetails write this key, and whichever ran last decides
     * the value.
     */
    public static String getUserOperator(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(userOperator, null);
    }

    /**
     * Returns 0 when saveShowOperator has not stored a value.
     */
    public static int getShowOperator(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getInt(showOperator, 0);
    }

    public static boolean isRoamingDevice(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(roamingDevice, false);
    }

    /**
     * Kept in the roaming file, the same file that saveUnsubscribeRoamingCalled writes to.
     */
    public static boolean isUnsubscribeRoamingCalled(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(unsubscribeRoamingCalled, false);
    }

    /**
     * Returns null until saveCallerId has stored a value.
     */
    public static String getCallerId(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(callerId, null);
    }

    /**
     * Each of the three switches defaults to true, so with nothing stored every notification type
     * is on. The flags go to FeatureFlags in the order general, important, support, matching the
     * keys that saveNotificationSettings writes.
     */
    public static FeatureFlags getNotificationSettings(Context context) {
        SharedPreferences settingPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        boolean notifGeneralValue = settingPrefs.getBoolean(notifGeneral, true);
        boolean notifImportantValue = settingPrefs.getBoolean(notifImportant, true);
        boolean notifSupportValue = settingPrefs.getBoolean(notifSupport, true);
        return new FeatureFlags(notifGeneralValue, notifImportantValue, notifSupportValue);
    }

    /**
     * Returns 0 until saveCallerIdStatus has stored a status.
     */
    public static int getCallerIdStatus(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        return myPrefs.getInt(callerIdStatus, 0);
    }

    /**
     * Reads the literal key language from the settings file and returns null until saveLanguage
     * has run.
     */
    public static String getLanguage(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString("language", null);
    }

    /**
     * Logs the value, then overwrites only the balance key, which saveUser also writes and which
     * getBalance and getUser read.
     */
    public static void saveBalance(Context context, float blc) {
        AppLog.logInfo(5, "AppSharedPreferences","save balance:" + blc);

        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putFloat(balance,blc);

        prefsEditor.commit();
    }

    /**
     * Stores the count as given; getVerificationFailedCount reads it back from the same roaming
     * file.
     */
    public static void saveVerificationFailedCount(Context context, int count) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putInt(verificationFailedCount,count);
        prefsEditor.commit();
    }

    /**
     * Writes all three switches in one commit, so getNotificationSettings reads them back as a
     * set.
     */
    public static void saveNotificationSettings(Context context, FeatureFlags notificationSettings) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean(notifGeneral, notificationSettings.isNotifGeneral());
        prefsEditor.putBoolean(notifImportant, notificationSettings.isNotifImportant());
        prefsEditor.putBoolean(notifSupport, notificationSettings.isNotifSupport());
        prefsEditor.commit();
    }

    /**
     * Stores the name and type under literal keys that getNewVersionDetail reads. A stored type of
     * 0 makes that getter return null even when a name is present.
     */
    public static void saveNewVersionDetail(Context context, VersionDetail newVersionDetail) {
        AppLog.logInfo(5, "AppSharedPreferences","saveNewVersionDetail");

        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString("version_name",newVersionDetail.getName());
        prefsEditor.putInt("version_type",newVersionDetail.getType());

        prefsEditor.commit();
    }

    /**
     * Overwrites every account key from the User in one commit. Strings are passed on unchanged,
     * and putString with a null value removes the key, so a null email or birth date clears the
     * stored one. The country ISO alone is written only when it is non-null, which keeps any
     * earlier value.
     */
    public static void saveUser(Context context, User user) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(userId,user.getUserId());
        prefsEditor.putString(password,user.getPassword());
        prefsEditor.putString(server,user.getServer());
        prefsEditor.putString(userDisplayName,user.getUserDisplayName());
        prefsEditor.putString(userEmail,user.getUserEmail());
        prefsEditor.putFloat(balance,user.getBalance());
        prefsEditor.putString(birthDate,user.getBirthDate());
        if(user.getCountryIso()!=null)
            prefsEditor.putString(countryIso,user.getCountryIso());

        prefsEditor.commit();
    }

    /**
     * Writes only the four profile keys, sharing display name, email and birth date with saveUser;
     * the user id, password, server and balance are left as stored.
     */
    public static void saveProfileDetails(Context context, UserProfile userProfile) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(userDisplayName,userProfile.getUserDisplayName());
        prefsEditor.putString(userEmail,userProfile.getUserEmail());
        prefsEditor.putString(userOperator,userProfile.getUserOperator());
        prefsEditor.putString(birthDate,userProfile.getBirthDate());

        prefsEditor.commit();
    }

    /**
     * Joins host and port with a colon into the same server key that saveUser writes and getUser
     * reads; for example, host sip.example and port 5060 give sip.example:5060. An empty host or a
     * port of 0 stores an empty string instead, replacing any earlier address.
     */
    public static void saveServerAddress(Context context, ServerAddress serverAddress) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        if(!serverAddress.getHost().equals("")&&serverAddress.getPort()!=0){
            String serverString = serverAddress.getHost() + ":" + serverAddress.getPort();
            prefsEditor.putString(server,serverString);
        }
        else{
            prefsEditor.putString(server,"");
        }
        prefsEditor.commit();
    }

    /**
     * Also written by saveUser when its ISO is non-null; getCountryIso reads whichever came last.
     */
    public static void saveCountryIso(Context context, String country) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(countryIso,country);

        prefsEditor.commit();
    }

    /**
     * Records the version pair that isAppVersionChanged compares against, with both keys written
     * in one commit.
     */
    public static void saveAppVersion(Context context, String appVersionName, String osVersionName) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(appVersion,appVersionName);
        prefsEditor.putString(osVersion,osVersionName);

        prefsEditor.commit();
    }

    /**
     * isRegistered reads this flag and returns false until true is stored here.
     */
    public static void saveRegistrationStatus(Context context, boolean status) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(registrationStatus,status);

        prefsEditor.commit();
    }

    public static boolean isRegistered(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(registrationStatus, false);
    }

    /**
     * Always returns a User, even on a fresh install: then the id, password, server and country
     * ISO are null and the balance is 0.
     */
    public static User getUser(Context context) {
        User user = null;
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);

        String userDisplayNameStr = myPrefs.getString(userDisplayName, null);
        String userIdStr = myPrefs.getString(userId, null);
        String passwordStr = myPrefs.getString(password, null);
        String serverStr = myPrefs.getString(server, null);
        float balanceValue = myPrefs.getFloat(balance,0f);
        String countryIsoStr = myPrefs.getString(countryIso,null);
        String userEmailStr = myPrefs.getString(userEmail,null);
        String birthDateStr = myPrefs.getString(birthDate,null);

        // Constructor order is id, password, server, balance, country ISO. Display name, email and
        // birth date are set only when stored, so otherwise the User keeps whatever its
        // constructor left in them.
        user = new User(userIdStr,passwordStr,serverStr, balanceValue,countryIsoStr);
        if(userDisplayNameStr!=null)
            user.setUserDisplayName(userDisplayNameStr);
        if(userEmailStr!=null)
            user.setUserEmail(userEmailStr);
        if(birthDateStr!=null)
            user.setBirthDate(birthDateStr);

        return user;
    }

    /**
     * Stores the int as given in the roaming file; getCallPriority returns 0 when it was never
     * set.
     */
    public static void saveCallPriority(Context context, int i) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putInt(callPriority,i);

        prefsEditor.commit();
    }

    /**
     * getDidNumber reads this back from the same roaming file and returns null until it is set.
     */
    public static void saveDidNumber(Context context, String number) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(didNumber,number);

        prefsEditor.commit();
    }

    /**
     * isRoamingAvailable reads this flag and defaults to false.
     */
    public static void saveRoamingAvailability(Context context, boolean roamingStatus) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(roamingAvailability, roamingStatus);

        prefsEditor.commit();
    }

    /**
     * Returns null unless a display name or an email is stored; an operator or a birth date on its
     * own is not enough. For example, after only saveUserOperator has run this still returns null.
     * After saveProfileDetails with an email it returns a profile whose missing fields are null.
     */
    public static UserProfile getProfileDetails(Context context) {
        UserProfile userProfile = null;

        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);

        String displayName = myPrefs.getString(userDisplayName,null);
        String email = myPrefs.getString(userEmail,null);
        String operator = myPrefs.getString(userOperator,null);
        String bday = myPrefs.getString(birthDate,null);

        if(displayName!=null||email!=null)
            userProfile = new UserProfile(displayName, email, operator, bday);

        return userProfile;
    }

    /**
     * getUserType reads this back and returns 0 when it was never stored.
     */
    public static void saveUserType(Context context, int i) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putInt(userType,i);

        prefsEditor.commit();
    }

    /**
     * The forwardingCondition argument is stored under update_traveling_country_number and comes
     * back from getUpdateTravelingCountryNumber.
     */
    public static void saveUpdateTravelingCountryNumber(Context context, String forwardingCondition) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(updateTravelingCountryNumber,forwardingCondition);

        prefsEditor.commit();
    }

    /**
     * isTestCallForwardingStatus reads this flag from the roaming file and defaults to false.
     */
    public static void saveTestCallForwardingStatus(Context context, boolean status) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(testCallForwardingStatus, status);

        prefsEditor.commit();
    }

    /**
     * Reads only the id that saveUser wrote, without building a whole User.
     */
    public static String getUserId(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(userId, null);
    }

    /**
     * getUniqueImei reads this int back and defaults to 0.
     */
    public static void saveUniqueImei(Context context, int i) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putInt(uniqueImei,i);

        prefsEditor.commit();
    }

    /**
     * The ISO of the country the roaming calls are forwarded to.
     */
    public static void setForwardingCountryCode(Context context, String countryIso) {
        // The countryIso parameter hides the static key field of the same name, so the argument
        // value is what goes under forwardingCountryCode in the roaming file.
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(forwardingCountryCode, countryIso);

        prefsEditor.commit();
    }

    /**
     * getUssdNumber reads this back from the roaming file and returns null until it is set.
     */
    public static void saveUssdNumber(Context context, String number) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(ussdNumber,number);

        prefsEditor.commit();
    }

    /**
     * The literal key ask_city_ones is also used by isAskCityOnce, so the two strings must stay
     * identical.
     */
    public static void saveAskCityOnce(Context context, boolean askCityOnce) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean("ask_city_ones",askCityOnce);

        prefsEditor.commit();
    }

    /**
     * Returns null when neither saveCountryIso nor saveUser with a non-null ISO has run.
     */
    public static String getCountryIso(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(countryIso, null);
    }

    /**
     * getShowOperator reads this int back from the registration file.
     */
    public static void saveShowOperator(Context context, int i) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putInt(showOperator, i);

        prefsEditor.commit();
    }

    /**
     * The parameter named userId hides the static userId key, so its value is stored under
     * gcm_status rather than user_id, and getGcmStatus reads it back.
     */
    public static void saveGcmStatus(Context context, String userId) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(gcmStatus, userId);

        prefsEditor.commit();
    }

    /**
     * isRoamingRatesSynced reads this flag and defaults to false.
     */
    public static void saveRoamingRatesSynced(Context context, boolean synced) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(roamingRates, synced);

        prefsEditor.commit();
    }

    /**
     * Returns 0 when no balance was stored, the same default that getUser uses.
     */
    public static float getBalance(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getFloat(balance, 0f);
    }

    /**
     * Here too the userId parameter hides the static key, so the value lands under Call_through
     * for getCallThrough.
     */
    public static void saveCallThrough(Context context, String userId){
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(callThrough,userId);

        prefsEditor.commit();
    }

    /**
     * isOutgoingRatesSynced reads this flag and defaults to false.
     */
    public static void saveOutgoingRatesSynced(Context context, boolean synced) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(outgoingRates, synced);

        prefsEditor.commit();
    }

    /**
     * Kept in the settings file; getCallerIdStatus returns 0 when it is unset.
     */
    public static void saveCallerIdStatus(Context context, int i) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putInt(callerIdStatus,i);

        prefsEditor.commit();
    }

    /**
     * getCallThroughRoaming reads this string back from the registration file.
     */
    public static void saveCallThroughRoaming(Context context, String value) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(callThroughRoaming,value);

        prefsEditor.commit();
    }

    /**
     * isCurrencyListSynced reads this flag and defaults to false.
     */
    public static void saveCurrencyListSynced(Context context, boolean synced) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(currencyList, synced);

        prefsEditor.commit();
    }

    public static boolean isRoamingAvailable(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(roamingAvailability, false);
    }

    public static String getDidNumber(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getString(didNumber, null);
    }

    /**
     * Stored in the registration file, not the roaming file, under roaming_cost.
     */
    public static void saveRoamingCost(Context context, String value) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(roamingCost, value);

        prefsEditor.commit();
    }

    /**
     * isSwitchInfo reads this flag from the sync file and defaults to false.
     */
    public static void saveSwitchInfoFlag(Context context, boolean switchInfoFlag) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(switchInfo, switchInfoFlag);

        prefsEditor.commit();
    }

    public static String getUpdateTravelingCountryNumber(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getString(updateTravelingCountryNumber, null);
    }

    /**
     * Uses the literal key authentication_tocken, which getAuthenticationToken also reads; both
     * must keep the same spelling.
     */
    public static void saveAuthenticationToken(Context context, String token) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString("authentication_tocken",token);

        prefsEditor.commit();
    }

    /**
     * isAppUpdate reads this flag back from the sync file.
     */
    public static void saveAppUpdate(Context context, boolean newUpdate) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(appUpdate, newUpdate);

        prefsEditor.commit();
    }

    public static String getUssdNumber(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getString(ussdNumber, null);
    }

    /**
     * getWeatherCity reads the same literal key weather_city and returns null until a city is
     * saved.
     */
    public static void saveWeatherCity(Context context, String city) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString("weather_city", city);

        prefsEditor.commit();
    }

    /**
     * Stores the renewal_info flag in the sync file.
     */
    public static void saveRenewalInfoFlag(Context context, boolean renewalInfoFlag) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(renewalInfo, renewalInfoFlag);

        prefsEditor.commit();
    }

    public static int getVerificationFailedCount(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        // The default 000 is an octal literal equal to 0, so an unset count reads as 0.
        return myPrefs.getInt(verificationFailedCount, 000);
    }

    /**
     * getRenewalMessage reads this string back from the same sync file.
     */
    public static void saveRenewalMessage(Context context, String message) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(renewalMessage, message);

        prefsEditor.commit();
    }

    /**
     * Storing false here is the only way to turn off the true default that isShowWeatherInCelcius
     * returns.
     */
    public static void saveShowWeatherInCelcius(Context context, boolean b) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean("show_weather_in_celcius", b);

        prefsEditor.commit();
    }

    /**
     * Returns 0 when saveCallPriority has never stored a value.
     */
    public static int getCallPriority(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getInt(callPriority, 0);
    }

    /**
     * Replaces only the stored password and leaves the other account keys from saveUser intact.
     */
    public static void saveUserPassword(Context context, String passwordStr) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(password,passwordStr);

        prefsEditor.commit();
    }

    /**
     * Stores the literal gcm_reg_id_changed flag that isGcmRegIdChanged reads.
     */
    public static void saveGcmRegIdChanged(Context context, boolean b) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean("gcm_reg_id_changed", b);

        prefsEditor.commit();
    }

    public static String getGcmStatus(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(gcmStatus, null);
    }

    /**
     * Changes only the operator key; saveProfileDetails can overwrite it later.
     */
    public static void saveUserOperator(Context context, String operator) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(userOperator, operator);

        prefsEditor.commit();
    }

    /**
     * isContactListRefreshedOnce reads this flag from the registration file.
     */
    public static void saveContactListRefreshedOnce(Context context, boolean contactListRefreshed) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(contactListRefreshedOnce, contactListRefreshed);

        prefsEditor.commit();
    }

    /**
     * Reads the currency file and returns null when no symbol is stored there.
     */
    public static String getCurrencySymbol(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(currencyPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(currencySymbol, null);
    }

    /**
     * Stores into the settings file, where getCallerId looks for it.
     */
    public static void saveCallerId(Context context, String callerIdSet) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString(callerId,callerIdSet);

        prefsEditor.commit();
    }

    /**
     * isProfilePicSet reads this flag from the sync file.
     */
    public static void saveProfilePicFlag(Context context, boolean profilePicSet) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(profilePic, profilePicSet);

        prefsEditor.commit();
    }

    /**
     * Returns the rate as the stored String, or null when none is stored; no number parsing
     * happens here.
     */
    public static String getCurrencyRate(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(currencyPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(currencyRate, null);
    }

    /**
     * Stores the literal language key that getLanguage reads.
     */
    public static void saveLanguage(Context context, String language) {
        SharedPreferences myPrefs = context.getSharedPreferences(settingsPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putString("language", language);

        prefsEditor.commit();
    }

    /**
     * isProfileMandatory reads this flag and defaults to false.
     */
    public static void saveProfileMandatory(Context context, boolean isProfileMandatory) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(profileMandatory, isProfileMandatory);

        prefsEditor.commit();
    }

    /**
     * Returns the value saved by saveCallThrough, or null.
     */
    public static String getCallThrough(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(callThrough, null);
    }

    /**
     * isRoamingDevice reads this flag from the registration file.
     */
    public static void saveRoamingDevice(Context context, boolean isRoamingDevice) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(roamingDevice, isRoamingDevice);

        prefsEditor.commit();
    }

    /**
     * Returns the value saved by saveCallThroughRoaming, or null.
     */
    public static String getCallThroughRoaming(Context context){
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString(callThroughRoaming, null);
    }

    /**
     * Written to the roaming file, where isUnsubscribeRoamingCalled reads it.
     */
    public static void saveUnsubscribeRoamingCalled(Context context, boolean b) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

        prefsEditor.putBoolean(unsubscribeRoamingCalled, b);

        prefsEditor.commit();
    }

    public static boolean isTestCallForwardingStatus(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(roamingPreferences, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(testCallForwardingStatus, false);
    }

    /**
     * Returns null until saveAuthenticationToken has stored a token.
     */
    public static String getAuthenticationToken(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString("authentication_tocken", null);
    }

    public static String getWeatherCity(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getString("weather_city", null);
    }

    /**
     * Returns false until saveAskCityOnce has stored true.
     */
    public static boolean isAskCityOnce(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean("ask_city_ones", false);
    }

    /**
     * Returns null unless both a name and a non-zero type are stored. For example, name 3.0 with
     * type 2 gives a VersionDetail, while a stored type of 0 or a missing name gives null.
     */
    public static VersionDetail getNewVersionDetail(Context context) {
        AppLog.logInfo(5, "AppSharedPreferences", "getNewVersionDetail");
        VersionDetail newVersionDetail = null;

        SharedPreferences myPrefs = context.getSharedPreferences(registrationPrefs, Context.MODE_PRIVATE);

        String versionName = myPrefs.getString("version_name",null);
        int versionType = myPrefs.getInt("version_type",0);

        if(versionName!=null&&versionType!=0)
            newVersionDetail = new VersionDetail(versionName, versionType);

        return newVersionDetail;
    }

    /**
     * Stays false until saveRoamingRatesSynced stores true.
     */
    public static boolean isRoamingRatesSynced(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(roamingRates, false);
    }

    /**
     * Stays false until saveOutgoingRatesSynced stores true.
     */
    public static boolean isOutgoingRatesSynced(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(outgoingRates, false);
    }

    /**
     * Stays false until saveCurrencyListSynced stores true.
     */
    public static boolean isCurrencyListSynced(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(currencyList, false);
    }

    /**
     * Stays false until saveSwitchInfoFlag stores true.
     */
    public static boolean isSwitchInfo(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(serverSyncPrefs, Context.MODE_PRIVATE);
        return myPrefs.getBoolean(switchInfo, false);
    }
}
