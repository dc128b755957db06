/*
 * Turns JSON response strings into the app's model objects, and for the subscription and operator
 * responses also writes settings through AppSharedPreferences and ProfileUtils. Each method is
 * static and parses its own input with org.json, so the class holds no state between calls. Keys
 * read with plain getters are required: a missing or mistyped one throws JSONException out to the
 * caller. Optional keys are wrapped in try/catch blocks that log a warning and keep a default.
 * parseSubscription and applyOperatorStatus apply the same operator and countryStatus handling to
 * preferences.
 */
package com.welnelin.app.net;

import android.content.Context;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.ajuranumber.AjuraGlobalNumberPackage;
import com.welnelin.app.ajuranumber.AjuraNumberModel;
import com.welnelin.app.balancetransfer.BalanceTransferModel;
import com.welnelin.app.checkrates.CallRate;
import com.welnelin.app.checkrates.RoamingRate;
import com.welnelin.app.familysharing.FamilyMemberModel;
import com.welnelin.app.fragments.OperatorInfo;
import com.welnelin.app.fragments.RechargeResult;
import com.welnelin.app.model.GlobalService;
import com.welnelin.app.model.VersionDetail;
import com.welnelin.app.myprofile.ProfileUtils;
import com.welnelin.app.outcallpackages.OutcallPackageModel;
import com.welnelin.app.roaming.RoamingDetail;
import com.welnelin.app.roamingpackage.RoamingPackageModel;
import com.welnelin.app.subscription.Country;
import com.welnelin.app.subscription.ServerAddress;
import com.welnelin.app.subscription.SubscriptionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so each result depends only on the input string and, where one is passed, the
 * Context used for preference and operator-name writes.
 */
public class JSONReader {

	/**
	 * Required keys are switchconfig (with switchIP and switchPort), status, countryStatus and
	 * balance. Preference writes for the roaming device, operator and caller ID happen before the
	 * object is returned. Because of that, they stay saved even if a later required read throws,
	 * such as a missing didNumber in the roaming object or a callType without callThrough.
	 */
	public static SubscriptionInfo parseSubscription(Context _context, String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Read first and required, so a response without switchconfig throws before any preference
		// is written.
		JSONObject switchConfig = jsonObject.getJSONObject("switchconfig");

		JSONArray ajuraNumberBo = null;
		try {
			// Optional; when absent this stays null and the subscription later gets an empty
			// number list.
			ajuraNumberBo = jsonObject.getJSONArray("azuranumberbo");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		JSONObject roamingBo = null;
		try {
			// The roamingbo object takes precedence, and deviceroamingbo is consulted only when
			// roamingbo is missing or not an object.
			roamingBo = jsonObject.getJSONObject("roamingbo");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}
		// Fall back to the device roaming details
		if (roamingBo == null) {
			try {
				roamingBo = jsonObject.getJSONObject("deviceroamingbo");
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}
		}

		JSONObject callType = null;
		try {
			// Optional; when null, neither call-through DID is set on the result.
			callType = jsonObject.getJSONObject("callType");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		String switchIp = switchConfig.getString("switchIP");
		// The port is read as text and parsed, so "5060" gives 5060. Text that is not an integer
		// throws NumberFormatException, which is unchecked and not declared by this method.
		int switchPort = Integer.parseInt(switchConfig.getString("switchPort"));

		AppLog.logDebug(5, "JSONReader", "switchIp:" + switchIp);
		AppLog.logDebug(5, "JSONReader", "switchPort:" + switchPort);

		// creating a server address from the
		// json
		ServerAddress serverAddress = new ServerAddress(switchIp, switchPort);
		boolean roamingAvailability = false;
		roamingAvailability = jsonObject.getBoolean("status");
		AppLog.logDebug(5, "JSONReader", "roamingAvailability:" + roamingAvailability);

		int deviceStatus = jsonObject.getInt("countryStatus");
		AppLog.logDebug(5, "JSONReader", "deviceStatus:" + deviceStatus);

		// Only the value 2 writes the flag, and only as true; any other value leaves the
		// previously stored flag as it was rather than clearing it.
		if (deviceStatus == 2) {
			AppSharedPreferences.saveRoamingDevice(_context, true);
		}

		// Narrowed from double to float, so only about seven significant digits of the balance
		// survive.
		float balance = (float) jsonObject.getDouble("balance");
		AppLog.logDebug(5, "JSONReader", "balance:" + balance);

		String password = null;
		String email = null;
		String company = null;
		String region = null;
		boolean roamingDisable = false;
		int callCount = 0;
		int expiryDays = 0;

		// Each optional read below keeps its default when the key is missing or has the wrong
		// type. The sources are: password from userPassword, email from name, company from email,
		// region from birthdate, roamingDisable from isDefaultImage, callCount from userType and
		// expiryDays from uniqueImei.
		try {
			password = jsonObject.getString("userPassword");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			email = jsonObject.getString("name");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			company = jsonObject.getString("email");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			region = jsonObject.getString("birthdate");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			// True only when the value is exactly 1; 0, 2 or a missing key give false.
			roamingDisable = jsonObject.getInt("isDefaultImage") == 1;
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			callCount = jsonObject.getInt("userType");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		try {
			expiryDays = jsonObject.getInt("uniqueImei");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		// Params for Operator
		int showOperator = 0;
		try {
			showOperator = jsonObject.getInt("showOperator");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}
		// Saved even when the key was missing, so such a response overwrites any earlier stored
		// value with 0.
		AppSharedPreferences.saveShowOperator(_context, showOperator);
		if (showOperator != 0) {
			String userOperator = null;
			try {
				userOperator = jsonObject.getString("userOperator");
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}
			// Text equal to "null" in any letter case counts as absent, and in that case the
			// stored operator is kept.
			if (userOperator != null && !userOperator.equalsIgnoreCase("null")) {
				AppSharedPreferences.saveUserOperator(_context, userOperator);
			}
			try {
				JSONArray operatorList = jsonObject.getJSONArray("operatorList");
				int length = operatorList.length();
				// An empty list leaves the stored operator names untouched. A failure on any
				// element skips the insert entirely, because the array is filled before
				// insertOperatorNames is called.
				if (length > 0) {
					String[] array = new String[length];
					for (int i = 0; i < length; i++) {
						array[i] = operatorList.getString(i);
					}
					ProfileUtils.insertOperatorNames(_context, array);
				}
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}

		}

		// Params for CallerID

		int callerIdStatus = 0;
		String callerId = null;
		// Both keys are read in one try block. If callerIdStatus is missing, the status stays 0
		// and callerId is never read. If only callerId is missing, a non-zero status is saved
		// together with a null caller ID.
		try {
			callerIdStatus = jsonObject.getInt("callerIdStatus");
			callerId = jsonObject.getString("callerId");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		// Status 0 clears the stored caller ID. For example, status 1 with callerId "x" stores
		// "x", and status 0 stores null whatever callerId holds.
		if (callerIdStatus == 0) {
			AppSharedPreferences.saveCallerId(_context, null);
		} else {
			AppSharedPreferences.saveCallerId(_context, callerId);
		}
		AppSharedPreferences.saveCallerIdStatus(_context, callerIdStatus);

		SubscriptionInfo subscriptionInfo = new SubscriptionInfo(serverAddress, roamingAvailability, balance, password);

		// Each text field is set only when present and not the text "null"; otherwise its setter
		// is not called and SubscriptionInfo keeps its own default.
		if (email != null && !email.equalsIgnoreCase("null"))
			subscriptionInfo.setEmail(email);
		if (company != null && !company.equalsIgnoreCase("null"))
			subscriptionInfo.setCompany(company);
		if (region != null && !region.equalsIgnoreCase("null"))
			subscriptionInfo.setRegion(region);
		subscriptionInfo.setRoamingDisabled(roamingDisable);
		subscriptionInfo.setCallCount(callCount);
		subscriptionInfo.setExpiryDays(expiryDays);

		// Stays null when neither roaming object was found, and setRoamingDetails receives that
		// null.
		RoamingDetail roamingDetail = null;
		if (roamingBo != null) {
			// Inside the roaming object these four keys are required; a missing one throws and
			// discards the whole result.
			String ajuraNumber = roamingBo.getString("didNumber");
			String countryIso = roamingBo.getString("destCountry");
			String forwardNumber = roamingBo.getString("destCountryNum2");
			int priority = roamingBo.getInt("priority");

			String ussd = null;
			try {
				// ussd and both forward-success flags come from the top-level object, not from the
				// roaming object.
				ussd = jsonObject.getString("ussd");
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}

			int forwardSuccess = 0;
			try {
				forwardSuccess = jsonObject.getInt("isForwardSuccess");
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}
			// The device flag is consulted only when isForwardSuccess is missing or 0. For
			// example, isForwardSuccess 0 with isDeviceForwardSuccess 1 gives 1.
			if (forwardSuccess == 0) {
				try {
					forwardSuccess = jsonObject.getInt("isDeviceForwardSuccess");
				} catch (Exception e) {
					AppLog.logWarning(5, "JSONReader", e);
				}
			}

			AppLog.logDebug(5, "JSONReader", "ussd:" + ussd);
			AppLog.logDebug(5, "JSONReader", "didNumber:" + ajuraNumber);
			AppLog.logDebug(5, "JSONReader", "destCountryIso:" + countryIso);
			AppLog.logDebug(5, "JSONReader", "destCountryNumber:" + forwardNumber);
			AppLog.logDebug(5, "JSONReader", "priority:" + priority);

			roamingDetail = new RoamingDetail(ajuraNumber, countryIso, forwardNumber, priority, ussd,
					forwardSuccess);
		}

		subscriptionInfo.setRoamingDetails(roamingDetail);

		// Always non-null, so callers get an empty list rather than null when azuranumberbo is
		// absent.
		ArrayList<AjuraNumberModel> ajuraNumbers = new ArrayList<AjuraNumberModel>();

		if (ajuraNumberBo != null) {
			for (int i = 0; i < ajuraNumberBo.length(); i++) {
				// Each element must be an object; any other value fails the cast with
				// ClassCastException.
				JSONObject ajuraNumberJSON = (JSONObject) ajuraNumberBo.get(i);
				String ajuraNumber = ajuraNumberJSON.getString("didNumber");

				String countryIso = ajuraNumberJSON.getString("destCountry");
				String forwardNumber = ajuraNumberJSON.getString("destCountryNum2");
				String renewalDate = ajuraNumberJSON.getString("renewalDate");
				int priority = ajuraNumberJSON.getInt("priority");

				AppLog.logDebug(5, "JSONReader", "index:" + i);
				AppLog.logDebug(5, "JSONReader", "ajuraNumber:" + ajuraNumber);
				AppLog.logDebug(5, "JSONReader", "countryIso:" + countryIso);
				AppLog.logDebug(5, "JSONReader", "forwardNumber:" + forwardNumber);
				AppLog.logDebug(5, "JSONReader", "renewalDate:" + renewalDate);
				AppLog.logDebug(5, "JSONReader", "priority:" + priority);

				// The constructor takes the forward number before the country ISO, which differs
				// from the order the keys are read above.
				AjuraNumberModel ajuraNumberTemp = new AjuraNumberModel(ajuraNumber, forwardNumber, countryIso,
						renewalDate, priority);

				ajuraNumbers.add(ajuraNumberTemp);
			}
		}

		subscriptionInfo.setAjuraNumbers(ajuraNumbers);

		// If callType is present but has no callThrough array, this line throws.
		if (callType != null) {
			JSONArray callTypeJArray = callType.getJSONArray("callThrough");
			// The first entry supplies the home DID and the second the roaming DID. Entries after
			// the second are ignored, and an empty array sets neither.
			if (callTypeJArray.length() != 0) {
				JSONObject home = callTypeJArray.getJSONObject(0);
				String callThroughDid = home.getString("didNumber");
				AppLog.logDebug(5, "JSONReader", "Call through DID: " + callThroughDid);
				subscriptionInfo.setCallThroughDid(callThroughDid);

				if (callTypeJArray.length() > 1) {
					JSONObject RoamingBo = callTypeJArray.getJSONObject(1);
					String callThroughDidRoaming = RoamingBo.getString("didNumber");
					AppLog.logDebug(5, "JSONReader", "Call through DID Roaming: "
							+ callThroughDidRoaming);
					subscriptionInfo.setCallThroughDidRoaming(callThroughDidRoaming);
				}

			}
		}

		JSONArray roamingPack = null;
		try {
			roamingPack = jsonObject.getJSONArray("subsRoamingPack");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		if (roamingPack != null) {
			for (int i = 0; i < roamingPack.length(); i++) {
				JSONObject remMinuteJSON = (JSONObject) roamingPack.get(i);
				String packId = remMinuteJSON.getString("packId");
				String packName = remMinuteJSON.getString("packName");
				String countryIso = remMinuteJSON.getString("countryISO");
				String numberPrefix = remMinuteJSON.getString("numberPrefix");
				String talkTime = remMinuteJSON.getString("talkTime");
				String _activationDate, _expirationDate;
				try {
					_activationDate = remMinuteJSON.getString("activationDate");
					_expirationDate = remMinuteJSON.getString("expirationDate");
				} catch (Exception e) {
					AppLog.logWarning(5, "JSONReader", e);
				}

				String isActivated = remMinuteJSON.getString("isActivated");
			}
		}
		// Parsing roaming schedule IDs

		try {
			// The list is built inside the try block, so any missing key or non-numeric element
			// skips setRoamingScheduleIds entirely instead of storing a partial list.
			ArrayList<Long> roamingScheduleIds = new ArrayList<Long>();
			JSONArray roamingScheduleIdsArray = null;
			roamingScheduleIdsArray = jsonObject.getJSONArray("roamingSchedules");
			for (int i = 0; i < roamingScheduleIdsArray.length(); i++) {
				long scheduleId = roamingScheduleIdsArray.getLong(i);
				roamingScheduleIds.add(scheduleId);
			}
			subscriptionInfo.setRoamingScheduleIds(roamingScheduleIds);
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		return subscriptionInfo;
	}

	/**
	 * The input must be a top-level array; elements are converted with getString in order, so
	 * ["a","b"] gives [a, b]. The raw input is logged before parsing.
	 */
	public static ArrayList<String> parseStringList(String jsonString) throws JSONException {

		AppLog.logDebug(5, "JSONReader", jsonString);

		ArrayList<String> stringList = new ArrayList<String>();

		JSONArray jsonArray = new JSONArray(jsonString);

		for (int i = 0; i < jsonArray.length(); i++) {
			stringList.add(jsonArray.getString(i));
		}

		return stringList;
	}

	/**
	 * All three keys are required and kept as text, including the charged amount.
	 */
	public static RechargeResult parseTransaction(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		String transactionId = jsonObject.getString("transactionID");
		AppLog.logDebug(5, "JSONReader", "Transaction ID : " + transactionId);
		String amount = jsonObject.getString("amountCharged");
		AppLog.logDebug(5, "JSONReader", "Charged Amount : " + amount);
		String status = jsonObject.getString("messageStatus");
		AppLog.logDebug(5, "JSONReader", "Message : " + status);
		return new RechargeResult(transactionId, amount, status);
	}

	/**
	 * Repeats the operator and countryStatus handling of parseSubscription without building a
	 * result. countryStatus is required and read last, so when it is missing the operator
	 * preferences are already written by the time the exception is thrown.
	 */
	public static void applyOperatorStatus(Context _context, String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		int showOperator = 0;
		try {
			showOperator = jsonObject.getInt("showOperator");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}
		AppSharedPreferences.saveShowOperator(_context, showOperator);
		if (showOperator != 0) {
			// Save the user’s operator if present
			String userOperator = null;
			try {
				userOperator = jsonObject.getString("userOperator");
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}
			if (userOperator != null && !userOperator.equalsIgnoreCase("null")) {
				AppSharedPreferences.saveUserOperator(_context, userOperator);
			}
			try {
				JSONArray operatorList = jsonObject.getJSONArray("operatorList");
				int length = operatorList.length();
				if (length > 0) {
					String[] array = new String[length];
					for (int i = 0; i < length; i++) {
						array[i] = operatorList.getString(i);
					}
					ProfileUtils.insertOperatorNames(_context, array);
				}
			} catch (Exception e) {
				AppLog.logWarning(5, "JSONReader", e);
			}

		}
		int deviceStatus = jsonObject.getInt("countryStatus");
		AppLog.logDebug(5, "JSONReader", "deviceStatus:" + deviceStatus);
		if (deviceStatus == 2) {
			AppSharedPreferences.saveRoamingDevice(_context, true);
		}
	}

	/**
	 * Returns null rather than throwing when operator, operatorName or currency is the text
	 * "null", or when priceMap is that text. Callers must therefore check for null.
	 */
	public static OperatorInfo parseOperatorPrices(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);

		String operatorCode = jsonObject.getString("operator");
		String operatorName = jsonObject.getString("operatorName");
		// priceMap is taken as text and then parsed again as its own object, so its keys and
		// values are read from that second parse.
		String priceString = jsonObject.getString("priceMap");
		String currency = jsonObject.getString("currency");

		HashMap<Integer, Float> prices = null;

		if (priceString != null && !priceString.equalsIgnoreCase("null")) {
			prices = new HashMap<Integer, Float>();
			JSONObject priceJsonObject = new JSONObject(priceString);

			// Keys are integer amounts and values are float charges. For example,
			// {"10":"9.5","20":"18"} gives 10→9.5 and 20→18.0. A non-integer key or non-numeric
			// value throws NumberFormatException.
			Iterator<String> iterator = priceJsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = priceJsonObject.getString(key);
				int amount = Integer.valueOf(key);
				float charge = Float.valueOf(value);
				prices.put(amount, charge);
			}
		}

		if (operatorCode.equalsIgnoreCase("null") || operatorName.equalsIgnoreCase("null")
				|| currency.equalsIgnoreCase("null") || prices == null) {
			return null;
		}

		return new OperatorInfo(operatorCode, operatorName, currency, prices);
	}

	/**
	 * Every field is kept as text and server order is preserved. One missing key in any element
	 * throws and loses the whole list.
	 */
	public static ArrayList<CallRate> parseCallRates(String jsonString) throws JSONException {
		ArrayList<CallRate> callRatesList = new ArrayList<CallRate>();

		JSONArray callRatesArray = new JSONArray(jsonString);
		if (callRatesArray != null) {
			for (int i = 0; i < callRatesArray.length(); i++) {
				JSONObject calRatesJSON = callRatesArray.getJSONObject(i);
				String destination = calRatesJSON.getString("destinationName");
				String callType = calRatesJSON.getString("callType");
				String ratePerMin = calRatesJSON.getString("ratePerMin");
				String numberPrefix = calRatesJSON.getString("numberPrefix");
				String rateStatus = calRatesJSON.getString("rateStatus");
				String countryIso = calRatesJSON.getString("countryISO");
				callRatesList.add(new CallRate(destination, callType, ratePerMin, numberPrefix, rateStatus, countryIso));
			}
		}

		return callRatesList;
	}

	/**
	 * The JSON type key fills callType, and the two rate strings and costSaved are passed through
	 * unconverted.
	 */
	public static ArrayList<RoamingRate> parseRoamingRates(String jsonString) throws JSONException {
		ArrayList<RoamingRate> roamingRatesList = new ArrayList<RoamingRate>();

		JSONArray callRatesArray = new JSONArray(jsonString);
		if (callRatesArray != null) {
			for (int i = 0; i < callRatesArray.length(); i++) {
				JSONObject callRatesJSON = callRatesArray.getJSONObject(i);
				String destination = callRatesJSON.getString("countryName");
				String callType = callRatesJSON.getString("type");
				String normalRoamingRate = callRatesJSON.getString("normalRoamingRates");
				String ajuraRoamingRate = callRatesJSON.getString("ajuraRoamingRates");
				String costSaved = callRatesJSON.getString("costSaved");
				String countryIso = callRatesJSON.getString("countryISO");
				roamingRatesList.add(new RoamingRate(destination, callType, normalRoamingRate, ajuraRoamingRate,
						costSaved, countryIso));
			}
		}

		return roamingRatesList;
	}

	public static ArrayList<Country> parseCountries(String jsonString) throws JSONException {
		ArrayList<Country> countryList = new ArrayList<Country>();

		JSONArray countryArray = new JSONArray(jsonString);
		if (countryArray != null) {
			for (int i = 0; i < countryArray.length(); i++) {
				JSONObject countryJSON = countryArray.getJSONObject(i);
				String countryName = countryJSON.getString("countryName");
				String countryIso = countryJSON.getString("countryISO");
				String countryCode = countryJSON.getString("countryCode");
				boolean didStatus = countryJSON.getBoolean("didStatus");
				// The boolean didStatus is passed to Country as 1 for true and 0 for false.
				countryList.add(new Country(countryName, countryIso, countryCode, didStatus ? 1 : 0));
			}
		}

		return countryList;
	}

	public static ArrayList<AjuraGlobalNumberPackage> parseGlobalNumberPackages(String jsonString) throws JSONException {
		ArrayList<AjuraGlobalNumberPackage> globalNumberPackages = new ArrayList<AjuraGlobalNumberPackage>();
		JSONArray packageArray = new JSONArray(jsonString);

		if (packageArray != null) {
			for (int i = 0; i < packageArray.length(); i++) {
				JSONObject packageJSON = packageArray.getJSONObject(i);
				String daysValid = packageJSON.getString("daysValid");
				String cost = packageJSON.getString("charge");
				globalNumberPackages.add(new AjuraGlobalNumberPackage(daysValid, cost));
			}
			// The list is reversed after it is built, so the last server entry comes first. For
			// example, packages of 7 and then 30 days come back as 30 and then 7.
			Collections.reverse(globalNumberPackages);
		}

		return globalNumberPackages;
	}

	/**
	 * Only the first element is read, so an empty array throws JSONException from
	 * getJSONObject(0). The result is true only when isAddressRequired equals 1.
	 */
	public static boolean parseAddressRequired(String jsonString) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonString);
		boolean addressRequired = true;

		if (jsonArray != null) {
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			addressRequired = jsonObject.getInt("isAddressRequired") == 1;
		} else {
			addressRequired = false;
		}

		return addressRequired;
	}

	/**
	 * Numeric fields are typed here, unlike the rate parsers; buyingPrice is narrowed from double
	 * to float.
	 */
	public static ArrayList<RoamingPackageModel> parseRoamingPackages(String jsonString) throws JSONException {
		ArrayList<RoamingPackageModel> roamingPackages = new ArrayList<RoamingPackageModel>();
		JSONArray packagesArray = new JSONArray(jsonString);

		if (packagesArray != null) {
			for (int i = 0; i < packagesArray.length(); i++) {
				JSONObject packageJSON = packagesArray.getJSONObject(i);
				long packId = packageJSON.getLong("packId");
				String countryIso = packageJSON.getString("countryISO");
				int talkTime = packageJSON.getInt("talkTime");
				float buyingPrice = (float) packageJSON.getDouble("buyingPrice");
				int validity = packageJSON.getInt("validity");
				int type = packageJSON.getInt("type");
				roamingPackages.add(new RoamingPackageModel(packId, countryIso, talkTime, buyingPrice, validity, type));
			}
		}

		return roamingPackages;
	}

	public static ServerAddress parseSwitchConfig(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		String switchIp = jsonObject.getString("switchIP");
		int switchPort = Integer.parseInt(jsonObject.getString("switchPort"));

		AppLog.logInfo(5, "JSONReader", "Switch IP:" + switchIp);
		AppLog.logInfo(5, "JSONReader", "Switch port:" + switchPort);

		return new ServerAddress(switchIp, switchPort);
	}

	/**
	 * upsellPacks is optional but currentPacks is required, so a missing currentPacks throws.
	 * Upsell packs are added first and current packs after them, in one list.
	 */
	public static ArrayList<RoamingPackageModel> parseUpsellAndCurrentPacks(String jsonString) throws JSONException {
		ArrayList<RoamingPackageModel> roamingPackages = new ArrayList<RoamingPackageModel>();
		JSONObject packagesJSON = new JSONObject(jsonString);
		JSONArray upsellArray = null;
		try {
			upsellArray = packagesJSON.getJSONArray("upsellPacks");
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}
		JSONArray currentArray = packagesJSON.getJSONArray("currentPacks");

		if (upsellArray != null) {
			for (int i = 0; i < upsellArray.length(); i++) {
				JSONObject packageJSON = upsellArray.getJSONObject(i);
				long packId = packageJSON.getLong("packId");
				String countryIso = packageJSON.getString("countryISO");
				int talkTime = packageJSON.getInt("talkTime");
				float buyingPrice = (float) packageJSON.getDouble("buyingPrice");
				int validity = packageJSON.getInt("validity");
				int type = packageJSON.getInt("type");
				RoamingPackageModel roamingModel = new RoamingPackageModel(packId, countryIso, talkTime, buyingPrice,
						validity, type);
				// Upsell packs will be unselected by default
				roamingModel.setSelected(false);
				roamingPackages.add(roamingModel);
			}
		}

		if (currentArray != null) {
			for (int i = 0; i < currentArray.length(); i++) {
				JSONObject packageJSON = currentArray.getJSONObject(i);
				long packId = packageJSON.getLong("packId");
				String countryIso = packageJSON.getString("countryISO");
				int talkTime = packageJSON.getInt("talkTime");
				float buyingPrice = (float) packageJSON.getDouble("buyingPrice");
				int type = packageJSON.getInt("type");
				long startTime = packageJSON.getLong("activationDate");
				long endTime = packageJSON.getLong("expirationDate");
				// Current packs get validity 0, and their period is carried instead by the start
				// and end times taken from activationDate and expirationDate.
				RoamingPackageModel roamingModel = new RoamingPackageModel(packId, countryIso, talkTime, buyingPrice, 0,
						type);
				// Current packs will be selected by default
				roamingModel.setStartTime(startTime);
				roamingModel.setEndTime(endTime);
				roamingModel.setSelected(true);
				roamingPackages.add(roamingModel);
			}
		}

		return roamingPackages;
	}

	public static VersionDetail parseVersionInfo(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		String version = jsonObject.getString("version");
		int versionType = jsonObject.getInt("versioningType");

		return new VersionDetail(version, versionType);
	}

	/**
	 * Five keys are required. The seven optional ones are applied only when has() reports the key,
	 * so a missing key leaves the model's own default.
	 */
	public static ArrayList<OutcallPackageModel> parseOutcallPackages(String jsonString) throws JSONException {
		ArrayList<OutcallPackageModel> outcallPackages = new ArrayList<OutcallPackageModel>();
		JSONArray packageArray = new JSONArray(jsonString);

		if (packageArray != null) {
			for (int i = 0; i < packageArray.length(); i++) {
				JSONObject packageJSON = packageArray.getJSONObject(i);
				long packageId = packageJSON.getLong("packId");
				String packageName = packageJSON.getString("packName");
				String countryIso = packageJSON.getString("countryISO");
				int validity = packageJSON.getInt("validity");
				float buyingPrice = (float) packageJSON.getDouble("buyingPrice");

				OutcallPackageModel outcallPackage = new OutcallPackageModel(packageId, packageName, countryIso,
						validity, buyingPrice);

				// has() also reports a key whose value is JSON null, and the typed getter then
				// throws for it.
				if (packageJSON.has("activationDate")) {
					outcallPackage.setActivationDate(packageJSON.getLong("activationDate"));
				}
				if (packageJSON.has("expirationDate")) {
					outcallPackage.setExpirationDate(packageJSON.getLong("expirationDate"));
				}
				if (packageJSON.has("autorenewal")) {
					outcallPackage.setAutoRenewal(packageJSON.getBoolean("autorenewal"));
				}
				if (packageJSON.has("exceptionText")) {
					outcallPackage.setExceptionText(packageJSON.getString("exceptionText"));
				}
				if (packageJSON.has("availableTalktime")) {
					outcallPackage.setAvailableTalktime(packageJSON.getInt("availableTalktime"));
				}
				if (packageJSON.has("displayAutorenewable")) {
					outcallPackage.setDisplayAutorenewable(packageJSON.getBoolean("displayAutorenewable"));
				}
				if (packageJSON.has("unlimited")) {
					outcallPackage.setUnlimited(packageJSON.getBoolean("unlimited"));
				}

				outcallPackages.add(outcallPackage);
			}
		}

		return outcallPackages;
	}

	/**
	 * Both arrays are read in one try block. If amountPaidBo is missing, amountReceivedBo is never
	 * read and the result is empty. If only amountReceivedBo is missing, sent entries are still
	 * returned.
	 */
	public static ArrayList<BalanceTransferModel> parseBalanceTransfers(String jsonString) throws JSONException {
		ArrayList<BalanceTransferModel> balanceTranses = new ArrayList<BalanceTransferModel>();
		JSONObject jsonObject = new JSONObject(jsonString);
		JSONArray sentArray = null;
		JSONArray receivedArray = null;
		try {
			sentArray = jsonObject.getJSONArray("amountPaidBo");
			receivedArray = jsonObject.getJSONArray("amountReceivedBo");
			AppLog.logDebug(5, "JSONReader", "amountPaidBo : " + sentArray);
			AppLog.logDebug(5, "JSONReader", "amountReceivedBo : " + receivedArray);
		} catch (Exception e) {
			AppLog.logWarning(5, "JSONReader", e);
		}

		if (sentArray != null) {
			for (int i = 0; i < sentArray.length(); i++) {
				JSONObject packageJSON = sentArray.getJSONObject(i);
				String receiverNumber = packageJSON.getString("receiverNumber");
				String transactionId = packageJSON.getString("transactionId");
				// The amount arrives as text and is parsed as a float; non-numeric text throws
				// NumberFormatException.
				float amount = Float.parseFloat(packageJSON.getString("amount"));
				String remarks = packageJSON.getString("remarks");
				long transactionTime = packageJSON.getLong("transactionDatetime");
				int status = packageJSON.getInt("transactionStatus");
				AppLog.logDebug(5, "JSONReader", "transactionStatus: " + status);
				BalanceTransferModel balanceTrans = new BalanceTransferModel(receiverNumber, amount);
				balanceTrans.setRemark(remarks);
				balanceTrans.setStatus(status);
				balanceTrans.setTransactionId(transactionId);
				balanceTrans.setTimestamp(transactionTime);
				// Sent entries carry the receiver number and error code 1, received entries the
				// payer number and error code 2. Sent entries come first in the list.
				balanceTrans.setErrorCode(1);
				balanceTranses.add(balanceTrans);
			}
		}
		if (receivedArray != null) {
			for (int i = 0; i < receivedArray.length(); i++) {
				JSONObject packageJSON = receivedArray.getJSONObject(i);
				String senderNumber = packageJSON.getString("payerNumber");
				String transactionId = packageJSON.getString("transactionId");
				float amount = Float.parseFloat(packageJSON.getString("amount"));
				String remarks = packageJSON.getString("remarks");
				long transactionTime = packageJSON.getLong("transactionDatetime");
				int status = packageJSON.getInt("transactionStatus");
				AppLog.logDebug(5, "JSONReader", "transactionStatus: " + status);
				BalanceTransferModel balanceTrans = new BalanceTransferModel(senderNumber, amount);
				balanceTrans.setRemark(remarks);
				balanceTrans.setStatus(status);
				balanceTrans.setTransactionId(transactionId);
				balanceTrans.setTimestamp(transactionTime);
				balanceTrans.setErrorCode(2);
				balanceTranses.add(balanceTrans);
			}
		}

		return balanceTranses;
	}

	/**
	 * subsFamilyDetails is required. Each member's permissionIdList is copied into an int array in
	 * the same order.
	 */
	public static ArrayList<FamilyMemberModel> parseFamilyMembers(String jsonString) throws JSONException {
		ArrayList<FamilyMemberModel> familyMembers = new ArrayList<FamilyMemberModel>();

		JSONObject jsonObject = new JSONObject(jsonString);
		JSONArray details = jsonObject.getJSONArray("subsFamilyDetails");

		if (details != null) {
			for (int i = 0; i < details.length(); i++) {
				JSONObject familyJSON = details.getJSONObject(i);
				String familyNumber = familyJSON.getString("subscriberFamily");
				JSONArray permissionArray = familyJSON.getJSONArray("permissionIdList");
				int[] permissions = new int[permissionArray.length()];
				for (int j = 0; j < permissionArray.length(); j++) {
					permissions[j] = permissionArray.getInt(j);
				}
				long timestamp = familyJSON.getLong("activationTime");
				int relation = familyJSON.getInt("relation");
				int status = familyJSON.getInt("status");
				familyMembers.add(new FamilyMemberModel(familyNumber, permissions, timestamp, relation, status));
			}
		}

		return familyMembers;
	}

	public static FamilyMemberModel parseFamilyMember(String jsonString) throws JSONException {
		FamilyMemberModel family = null;
		JSONObject jsonObject = new JSONObject(jsonString);

		String parentNumber = jsonObject.getString("parentNumber");

		// When parentNumber is the text -1, no permissions or relation are read and null is
		// returned. Otherwise selfPermissionList and relationWithParent are required.
		if (!parentNumber.equalsIgnoreCase("-1")) {
			JSONArray permissionArray = jsonObject.getJSONArray("selfPermissionList");
            int[] permissions = new int[permissionArray.length()];
            for (int i = 0; i < permissionArray.length(); i++) {
                permissions[i] = permissionArray.getInt(i);
            }
            int relation = jsonObject.getInt("relationWithParent");
            family = new FamilyMemberModel(parentNumber, permissions, relation);
		}

		return family;
	}

	/**
	 * Returns the errorCode integer and throws when the key is missing or not numeric.
	 */
	public static int parseErrorCode(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		return jsonObject.getInt("errorCode");
	}

	/**
	 * globalServices is required. Service order is preserved, and IDs and versions are read as
	 * longs.
	 */
	public static List<GlobalService> parseGlobalServices(String jsonString) throws JSONException {
		List<GlobalService> globalServices = new ArrayList<GlobalService>();

		JSONObject jsonObject = new JSONObject(jsonString);

		JSONArray servicesJsonArray = jsonObject.getJSONArray("globalServices");

		for (int i = 0; i < servicesJsonArray.length(); i++) {
			JSONObject serviceJsonObject = servicesJsonArray.getJSONObject(i);
			long serviceId = serviceJsonObject.getLong("serviceID");
			String serviceName = serviceJsonObject.getString("serviceName");
			long serviceVersion = serviceJsonObject.getLong("serviceVersion");
			globalServices.add(new GlobalService(serviceId, serviceName, serviceVersion));
		}

		return globalServices;
	}
}
