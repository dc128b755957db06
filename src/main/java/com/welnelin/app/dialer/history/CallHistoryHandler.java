/*
 * Turns server history messages, delivered as string arrays, into call-history rows stored through
 * a content provider, and also handles the balance those messages carry. parseHistoryResponse
 * takes the time offset from element 1 and the balance from element 2. From element 3 on it reads
 * headers of the form name=count and passes the next count elements to the parser for that call
 * kind. Each parser splits one comma-separated record, converts server time to local time with the
 * shared gmtOffset field, and writes a CallRecord through CallHistoryStore; free-call records
 * instead update an existing row in place. gmtOffset is set by the two public entry points before
 * any parser runs.
 */
package com.welnelin.app.dialer.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppRateReminder;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.balance.BalanceBroadcaster;
import com.welnelin.app.balance.BalanceFetcher;
import com.welnelin.app.database.calllog.HistoryTable;

import java.util.Random;

public class CallHistoryHandler {

	Context context;
	/**
	 * Starts as null; each public entry point sets it from element 1 before any parser reads it
	 * for time conversion.
	 */
	String gmtOffset;

	/**
	 * The context is kept for every content-resolver query and for the balance and rate-reminder
	 * calls made later.
	 */
	public CallHistoryHandler(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Record fields: index 1 is the number, 4 the duration, 5 the charge, 6 the call id. Nothing
	 * is inserted here: if no row matches both number and call id, the record is dropped. For
	 * example, a record whose fields 4 and 5 are 60 and 0.5 sets duration 60 and charge 0.5 on the
	 * matched row.
	 */
	private void processFreeCall(String freecallHistory) {

		AppLog.logInfo(5, "OnInstantMessageHistory", "free call history");

		try {

			// String.split drops trailing empty fields, so a record ending in commas has fewer
			// elements, and the guarded reads below keep their defaults.
			String[] acceptFreeCallCostArr = freecallHistory.split(",");

			// This read has no inner guard, so a record with fewer than two fields goes to the
			// outer catch and nothing is written.
			String caller = acceptFreeCallCostArr[1];

			// Stays 0 when field 5 is missing or not a number; the row is still updated, with a
			// zero charge.
			float callReward = 0;
			try {

				callReward = Float.parseFloat(acceptFreeCallCostArr[5]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			AppLog.logDebug(5, "OnInstantMessageHistory", "Freecall : "
					+ freecallHistory);
			String callId = null;

			try {

				callId = acceptFreeCallCostArr[6];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			int duration = 0;

			try {

				duration = Integer.parseInt(acceptFreeCallCostArr[4]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			// Despite its name, this holds the _id of the matched row, which becomes the key for
			// the update below.
			String photoUri = null;
			String[] projection = new String[] { "_id" };
			String[] selectionArgs = { caller, callId };
			String selection = "contact_number=?AND call_id=?";
			Uri callLogUri = HistoryTable.CONTENT_URI;
			Cursor cursore = context.getContentResolver().query(callLogUri,
					projection, selection, selectionArgs, null);

			// Only the first matching row is used when more than one row has the same number and
			// call id.
			if (cursore != null && cursore.moveToFirst()) {
				AppLog.logDebug(5, "OnInstantMessageHistory", "cursor not null");
				photoUri = cursore.getString(cursore
						.getColumnIndexOrThrow("_id"));
			} else {
				AppLog.logDebug(5, "OnInstantMessageHistory", "cursor null");
			}
			// The cursor is closed on both branches before the update runs, so no cursor stays
			// open during the write.
			if (cursore != null) {
				cursore.close();
			}

			if (photoUri != null) {
				AppLog.logInfo(5, "OnInstantMessageHistory",
						"updating free call history");
				ContentValues cValues = new ContentValues();

				AppLog.logInfo(5, "OnInstantMessageHistory", "Call Charge:"
						+ callReward);
				cValues.put("call_charge", callReward);
				cValues.put("call_charge_status", 1);
				cValues.put("call_duration", duration);

				String[] args = { "" + photoUri };
				String where = "_id=?";
				// The update is keyed by the row's _id rather than by number and call id again, so
				// only the one row found above changes.
				int count = context.getContentResolver().update(callLogUri,
						cValues, where, args);
				AppLog.logDebug(5, "OnInstantMessageHistory", "update count:"
						+ count);
			}

		} catch (Exception e) {

			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}
	}

	/**
	 * Record fields: 0 from, 1 to, 2 call mode, 3 server date-time, 4 duration, 5 charge, 6 call
	 * id. A record without a call id is logged and skipped. Otherwise it is inserted, or updated
	 * when exactly one row already has that call id.
	 */
	private void processCallback(String callbackHistory) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "Callback History:"
				+ callbackHistory);
		try {
			String[] callbackHistoryArr = callbackHistory.split(",");

			String from = callbackHistoryArr[0];

			String to = callbackHistoryArr[1];
			// Unlike duration and charge, a non-numeric mode is not caught here: the outer catch
			// logs it and the whole record is dropped.
			int callMode = Integer.parseInt(callbackHistoryArr[2]);

			String dateAndTimeStrFromServer = callbackHistoryArr[3];
			String dateAndTimeStr = AppUtils.convertServerTimeToLocal(
					dateAndTimeStrFromServer, gmtOffset);
			// The local string is split on a space into date and time parts; if it has no space,
			// time stays empty and only the date is stored.
			String[] dateAndTimeArr = dateAndTimeStr.split(" ");

			String date = dateAndTimeArr[0];
			String time = "";
			if (dateAndTimeArr.length > 1) {
				time = AppUtils.convertTime24To12(dateAndTimeArr[1]);
			}

			int duration = 0;

			try {

				duration = Integer.parseInt(callbackHistoryArr[4]);

			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			float charge = 0.00f;
			try {

				charge = Float.parseFloat(callbackHistoryArr[5]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			// callType is only logged; the record takes its type from the server call mode
			// instead.
			int callType = 0;
			String callId = null;

			try {

				callId = callbackHistoryArr[6];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			if (callId == null) {

				AppLog.logDebug(5, "OnInstantMessageHistory",
						"YYYY callId null:");

			} else {

				AppLog.logDebug(5, "OnInstantMessageHistory", "call Type:"
						+ callType);
				AppLog.logDebug(5, "OnInstantMessageHistory", "from:" + from);
				AppLog.logDebug(5, "OnInstantMessageHistory", "to:" + to);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call mode:"
						+ callMode);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call Date:"
						+ date);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call time:"
						+ time);
				AppLog.logDebug(5, "OnInstantMessageHistory", "duration:"
						+ duration);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call charge:"
						+ charge);
				AppLog.logDebug(5, "OnInstantMessageHistory", "Call ID:"
						+ callId);

				// Values are stored through reused setters: the local date goes through
				// setPhotoUri, the 12-hour time through setLookupKey, the call id through
				// setContactId and the server mode through setCallType, while setCallMode gets a
				// fixed 0 and the timestamp a fixed 1.
				CallRecord callRecord = new CallRecord();
				callRecord.setCallMode(0);
				callRecord.setNumber(to);

				callRecord.setCharge(charge);

				callRecord.setPhotoUri(date);
				callRecord.setLookupKey(time);
				callRecord.setDuration(duration);
				callRecord.setCallType(callMode);
				callRecord.setContactId(callId);
				callRecord.setTimestamp(1);

				// Save callback Call Log Into database...

				String[] projection = new String[] { "call_id" };
				String[] selectionArgs = { callId };
				String selection = "call_id=?";
				Uri callLogUri = HistoryTable.CONTENT_URI;
				Cursor cursor = context.getContentResolver().query(callLogUri,
						projection, selection, selectionArgs, null);
				// The count is read before the cursor is closed. Only exactly one existing row
				// counts as a match; zero rows or several rows both take the insert path.
				boolean singleMatch = cursor != null && cursor.getCount() == 1;
				if (cursor != null) {
					cursor.close();
				}

				// The update path does not notify AppRateReminder, so a repeated callback record
				// whose call id has exactly one row is not counted twice.
				if (singleMatch) 
				{
					// update CallRecord
					CallHistoryStore.updateCallHistory(context, callRecord);
					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Update History...");

				} else {

					// insert CallRecord
					CallHistoryStore.addCallRecord(context, callRecord);
					// The reminder gets the call duration only when a callback record is inserted.
					AppRateReminder.onCallEvent(context, callRecord.getDuration());
					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Save History...");

				}

			}
		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

	}

	/**
	 * Uses the same field layout, setter mapping and insert-or-update rule as processCallback. The
	 * only difference is that neither path notifies AppRateReminder.
	 */
	private void processCallThrough(String callThroughHistory) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "Through History:"
				+ callThroughHistory);
		try {
			String[] callThroughHistortArr = callThroughHistory.split(",");

			String from = callThroughHistortArr[0];

			String to = callThroughHistortArr[1];
			// A non-numeric mode aborts the record through the outer catch, the same as in the
			// callback parser.
			int callMode = Integer.parseInt(callThroughHistortArr[2]);

			String dateAndTimeStrFromServer = callThroughHistortArr[3];
			String dateAndTimeStr = AppUtils.convertServerTimeToLocal(
					dateAndTimeStrFromServer, gmtOffset);
			String[] dateAndTimeArr = dateAndTimeStr.split(" ");

			String date = dateAndTimeArr[0];
			String time = "";
			if (dateAndTimeArr.length > 1) {
				time = AppUtils.convertTime24To12(dateAndTimeArr[1]);
			}

			int duration = 0;

			try {

				duration = Integer.parseInt(callThroughHistortArr[4]);

			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			float charge = 0.00f;
			try {

				charge = Float.parseFloat(callThroughHistortArr[5]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			int callType = 0;
			String callId = null;

			try {

				callId = callThroughHistortArr[6];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			if (callId == null) {

				AppLog.logDebug(5, "OnInstantMessageHistory",
						"YYYY callId null:");

			} else {

				AppLog.logDebug(5, "OnInstantMessageHistory", "call Type:"
						+ callType);
				AppLog.logDebug(5, "OnInstantMessageHistory", "from:" + from);
				AppLog.logDebug(5, "OnInstantMessageHistory", "to:" + to);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call mode:"
						+ callMode);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call Date:"
						+ date);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call time:"
						+ time);
				AppLog.logDebug(5, "OnInstantMessageHistory", "duration:"
						+ duration);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call charge:"
						+ charge);
				AppLog.logDebug(5, "OnInstantMessageHistory", "Call ID:"
						+ callId);

				CallRecord callRecord = new CallRecord();
				callRecord.setCallMode(0);
				callRecord.setNumber(to);

				callRecord.setCharge(charge);

				callRecord.setPhotoUri(date);
				callRecord.setLookupKey(time);
				callRecord.setDuration(duration);
				callRecord.setCallType(callMode);
				callRecord.setContactId(callId);
				callRecord.setTimestamp(1);

				// Save call-through Call Log Into database...

				String[] projection = new String[] { "call_id" };
				String[] selectionArgs = { callId };
				String selection = "call_id=?";
				Uri callLogUri = HistoryTable.CONTENT_URI;
				Cursor cursor = context.getContentResolver().query(callLogUri,
						projection, selection, selectionArgs, null);
				// If the query returns a null cursor, singleMatch is false and the record is
				// inserted.
				boolean singleMatch = cursor != null && cursor.getCount() == 1;
				if (cursor != null) {
					cursor.close();
				}

				if (singleMatch) {
					// update CallRecord
					CallHistoryStore.updateCallHistory(context, callRecord);

					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Update History...");

				} else {

					// insert CallRecord
					CallHistoryStore.addCallRecord(context, callRecord);

					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Save History...");

				}

			}
		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

	}

	/**
	 * Uses the same seven-field layout as the other parsers, but stores the from number and never
	 * checks for an existing row, so each call here adds a new row. A missing call id is generated
	 * instead of skipping the record.
	 */
	private void processAjuraNumber(String ajuraNumberHistory) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "Ajura Number History:"
				+ ajuraNumberHistory);
		try {
			String[] showNumberHistoryArr = ajuraNumberHistory.split(",");

			String from = showNumberHistoryArr[0];

			String to = showNumberHistoryArr[1];
			int callMode = Integer.parseInt(showNumberHistoryArr[2]);
			// Mode 2 is kept and any other number becomes 3; for example, a server mode of 1 or 5
			// is stored as 3.
			if (callMode == 2) {
				callMode = 2;
			} else {
				callMode = 3;
			}

			String dateAndTimeStrFromServer = showNumberHistoryArr[3];
			String dateAndTimeStr = AppUtils.convertServerTimeToLocal(
					dateAndTimeStrFromServer, gmtOffset);
			String[] dateAndTimeArr = dateAndTimeStr.split(" ");

			String date = dateAndTimeArr[0];
			String time = "";
			if (dateAndTimeArr.length > 1) {
				time = AppUtils.convertTime24To12(dateAndTimeArr[1]);
			}

			int duration = 0;

			try {

				duration = Integer.parseInt(showNumberHistoryArr[4]);

			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			float charge = 0.00f;
			try {

				charge = Float.parseFloat(showNumberHistoryArr[5]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			// callType is only logged; the stored type is the mapped mode.
			int callType = 2;
			String callId = null;

			try {

				callId = showNumberHistoryArr[6];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			if (callId == null) {

				AppLog.logDebug(5, "OnInstantMessageHistory", "callId null:");

				// No call id from server: build one from the timestamp and a random suffix
				try {
					// nextInt(8999) gives 0 to 8998, and the right-hand String operand makes this
					// a string concatenation, not a sum. For example, a timestamp T and a draw of
					// 42 give the id T followed by 42.
					callId = AppUtils.getUnixTimestamp()
							+ String.valueOf(new Random().nextInt(8999));

				} catch (Exception e) {
					AppLog.logWarning(5, "OnInstantMessageHistory", e);
					// If the id cannot be built, the record is dropped before anything is written.
					return;
				}

			}

			AppLog.logDebug(5, "OnInstantMessageHistory", "call Type:"
					+ callType);
			AppLog.logDebug(5, "OnInstantMessageHistory", "from:" + from);
			AppLog.logDebug(5, "OnInstantMessageHistory", "to:" + to);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call mode:"
					+ callMode);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call Date:" + date);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call time:" + time);
			AppLog.logDebug(5, "OnInstantMessageHistory", "duration:"
					+ duration);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call charge:"
					+ charge);
			AppLog.logDebug(5, "OnInstantMessageHistory", "Call ID:" + callId);

			CallRecord callRecord = new CallRecord();
			// The mode is fixed at 2 for these rows, whatever the server mode was; the mapped
			// server mode goes into setCallType below.
			callRecord.setCallMode(2);
			callRecord.setNumber(from);

			callRecord.setCharge(charge);

			callRecord.setPhotoUri(date);
			callRecord.setLookupKey(time);
			callRecord.setDuration(duration);
			callRecord.setCallType(callMode);
			callRecord.setContactId(callId);
			callRecord.setTimestamp(1);

			// Save Ajura number Call Log Into database...

			CallHistoryStore.addCallRecord(context, callRecord);

			AppLog.logDebug(5, "OnInstantMessageHistory",
					"Save Ajura Number History...");

		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

	}

	/**
	 * Uses the same layout and 2-or-3 mode mapping as the Ajura parser, and stores the from number
	 * with mode 1. As in the callback parser, a record without a call id is skipped, and it is
	 * inserted or updated depending on whether exactly one row has the id.
	 */
	private void processRoaming(String roamingHistory) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "roamingHistory:"
				+ roamingHistory);
		try {
			String[] roamingHistoryArr = roamingHistory.split(",");

			String from = roamingHistoryArr[0];

			String to = roamingHistoryArr[1];
			int callMode = Integer.parseInt(roamingHistoryArr[2]);
			if (callMode == 2) {
				callMode = 2;
			} else {
				callMode = 3;
			}

			String dateAndTimeStrFromServer = roamingHistoryArr[3];
			// Both the raw and the converted times are logged so that offset problems can be
			// traced in the logs.
			AppLog.logDebug(5, "OnInstantMessageHistory",
					"dateAndTimeString server:" + dateAndTimeStrFromServer);

			String dateAndTimeStr = AppUtils.convertServerTimeToLocal(
					dateAndTimeStrFromServer, gmtOffset);
			AppLog.logDebug(5, "OnInstantMessageHistory",
					"dateAndTimeString local:" + dateAndTimeStr);
			String[] dateAndTimeArr = dateAndTimeStr.split(" ");

			String date = dateAndTimeArr[0];
			String time = "";
			if (dateAndTimeArr.length > 1) {
				time = AppUtils.convertTime24To12(dateAndTimeArr[1]);
			}

			int duration = 0;

			try {

				duration = Integer.parseInt(roamingHistoryArr[4]);

			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			float charge = 0.00f;
			try {

				charge = Float.parseFloat(roamingHistoryArr[5]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			// callType is only logged; setCallMode below uses the fixed value 1.
			int callType = 1;
			String callId = null;

			try {

				callId = roamingHistoryArr[6];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			if (callId == null) {

				AppLog.logDebug(5, "OnInstantMessageHistory", "callId null:");

			} else {

				AppLog.logDebug(5, "OnInstantMessageHistory", "call Type:"
						+ callType);
				AppLog.logDebug(5, "OnInstantMessageHistory", "from:" + from);
				AppLog.logDebug(5, "OnInstantMessageHistory", "to:" + to);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call mode:"
						+ callMode);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call Date:"
						+ date);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call time:"
						+ time);
				AppLog.logDebug(5, "OnInstantMessageHistory", "duration:"
						+ duration);
				AppLog.logDebug(5, "OnInstantMessageHistory", "call charge:"
						+ charge);
				AppLog.logDebug(5, "OnInstantMessageHistory", "Call ID:"
						+ callId);

				CallRecord callRecord = new CallRecord();
				callRecord.setCallMode(1);
				callRecord.setNumber(from);

				callRecord.setCharge(charge);

				callRecord.setPhotoUri(date);
				callRecord.setLookupKey(time);
				callRecord.setDuration(duration);
				callRecord.setCallType(callMode);
				callRecord.setContactId(callId);
				callRecord.setTimestamp(1);

				// Save roaming Call Log Into database...
				String[] projection = new String[] { "call_id" };
				String[] selectionArgs = { callId };
				String selection = "call_id=?";
				Uri callLogUri = HistoryTable.CONTENT_URI;
				Cursor cursor = context.getContentResolver().query(callLogUri,
						projection, selection, selectionArgs, null);
				boolean singleMatch = cursor != null && cursor.getCount() == 1;
				if (cursor != null) {
					cursor.close();
				}

				if (singleMatch) {
					// update CallRecord
					CallHistoryStore.updateCallHistory(context, callRecord);

					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Update History...");
					
				    // Unlike the callback parser, roaming notifies the reminder on update as well
				    // as on insert, so a roaming record delivered again is reported again.
				    AppRateReminder.onRoamingCallEvent(context, callRecord.getDuration());

				} else {

					// insert CallRecord
					CallHistoryStore.addCallRecord(context, callRecord);

					AppLog.logDebug(5, "OnInstantMessageHistory",
							"Save History...");
					
					AppRateReminder.onRoamingCallEvent(context, callRecord.getDuration());

				}

			}
		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

	}

	/**
	 * Uses a different layout: 0 from, 1 to, 2 duration, 3 charge, 4 server date-time, 5 call id.
	 * The type is fixed at 4 and the mode at 0. Each record is inserted with no existence check,
	 * and even a missing call id does not stop it: the row is written with a null id.
	 */
	private void processFamilySharing(String familySharingHistory) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "Family Sharing:"
				+ familySharingHistory);
		try {
			String[] familySharingHistrotyArr = familySharingHistory
					.split(",");

			String from = familySharingHistrotyArr[0];

			String to = familySharingHistrotyArr[1];
			int duration = 0;

			try {

				// Duration and charge come before the time in this layout, so the indices differ
				// from the other parsers.
				duration = Integer.parseInt(familySharingHistrotyArr[2]);

			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}
			float charge = 0.00f;
			try {

				charge = Float.parseFloat(familySharingHistrotyArr[3]);
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			// This read is not guarded, so a record with fewer than five fields goes to the outer
			// catch and nothing is written.
			String dateAndTimeStrFromServer = familySharingHistrotyArr[4];
			AppLog.logDebug(5, "OnInstantMessageHistory",
					"dateAndTimeString server:" + dateAndTimeStrFromServer);
			String dateAndTimeStr = AppUtils.convertServerTimeToLocal(
					dateAndTimeStrFromServer, gmtOffset);
			AppLog.logDebug(5, "OnInstantMessageHistory",
					"dateAndTimeString local:" + dateAndTimeStr);

			String[] dateAndTimeArr = dateAndTimeStr.split(" ");

			String date = dateAndTimeArr[0];
			String time = "";
			if (dateAndTimeArr.length > 1) {
				time = AppUtils.convertTime24To12(dateAndTimeArr[1]);
			}

			int callType = 0;
			String callId = null;

			try {

				callId = familySharingHistrotyArr[5];
			} catch (Exception e) {
				AppLog.logWarning(5, "OnInstantMessageHistory", e);
			}

			AppLog.logDebug(5, "OnInstantMessageHistory", "call Type:"
					+ callType);
			AppLog.logDebug(5, "OnInstantMessageHistory", "from:" + from);
			AppLog.logDebug(5, "OnInstantMessageHistory", "to:" + to);
			// The literal 4 logged here matches the fixed type set on the record below.
			AppLog.logDebug(5, "OnInstantMessageHistory", "call mode:"
					+ 4);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call Date:" + date);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call time:" + time);
			AppLog.logDebug(5, "OnInstantMessageHistory", "duration:"
					+ duration);
			AppLog.logDebug(5, "OnInstantMessageHistory", "call charge:"
					+ charge);
			AppLog.logDebug(5, "OnInstantMessageHistory", "Call ID:" + callId);

			CallRecord callRecord = new CallRecord();
			callRecord.setCallMode(0);
			callRecord.setNumber(to);

			callRecord.setCharge(charge);

			callRecord.setPhotoUri(date);
			callRecord.setLookupKey(time);
			callRecord.setDuration(duration);
			callRecord.setCallType(4);
			callRecord.setContactId(callId);
			callRecord.setTimestamp(1);

			// Save family sharing Call Log Into database...

			CallHistoryStore.addCallRecord(context, callRecord);

			AppLog.logDebug(5, "OnInstantMessageHistory", "Save History...");

		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

	}

	/**
	 * Element 0 is not read. Elements 1 and 2 must have the form key=value, because only the text
	 * after '=' is used. Failures here are not caught and propagate to the caller. For example,
	 * with section headers Roaming=2, Callback=0 and Freecall=1 in that order, the two records
	 * after the first header go to processRoaming, Callback is skipped, and the one record after
	 * Freecall goes to processFreeCall.
	 */
	public void parseHistoryResponse(String[] dataArr) {

		gmtOffset = dataArr[1].split("=")[1];

		AppLog.logDebug(5, "OnInstantMessageHistory", "GMT:" + gmtOffset);

		// UserBalance
		String balance = dataArr[2].split("=")[1];
		AppLog.logDebug(5, "OnInstantMessageHistory", "balance:" + balance);
		// Only the number parse is guarded; a bad balance is logged, and the history is still
		// processed.
		try {
			float balanceF = Float.parseFloat(balance);
			BalanceBroadcaster.saveAndBroadcast(context, balanceF);
		} catch (Exception e) {
			AppLog.logWarning(5, "OnInstantMessageHistory", e);
		}

		// The inner loops advance i past the records they use, so the i++ of the outer loop lands
		// on the next header. In the example above, i moves from 3 to 5 after the roaming records,
		// then to 6 for Callback=0.
		for (int i = 3; i < dataArr.length; i++) {

			String[] numbers = dataArr[i].split("=");
			// Each header needs '=' and an integer after it; otherwise the exception leaves the
			// method and the remaining sections are not processed.
			int callCount = Integer.parseInt(numbers[1]);
			// Headers are matched with contains and tested in this order, so a header containing
			// two names goes to the first one tested. A zero count, or a name that matches none of
			// them, consumes no records, and the next element is then read as a header.
			if (dataArr[i].contains("Roaming") && callCount != 0) {

				for (int j = 0; j < callCount; j++) {
					// If a count is larger than the number of remaining elements, dataArr[i]
					// throws for each missing record. The inner catch logs it, and the outer loop
					// then ends because i has passed the array's length.
					i++;
					try {
						String history = dataArr[i];

						// Each parser catches its own failures, so this catch only sees the index
						// error raised by the read above.
						processRoaming(history);
					} catch (Exception e) {
						AppLog.logError(5, "OnInstantMessageHistory",
								"Exception:" + e.getMessage());
					}

				}
			} else if (dataArr[i].contains("Ajura") && callCount != 0) {

				for (int j = 0; j < callCount; j++) {
					i++;

					try {
						String history = dataArr[i];

						processAjuraNumber(history);
					} catch (Exception e) {
						AppLog.logError(5, "OnInstantMessageHistory",
								"Exception:" + e.getMessage());
					}
				}

			} else if (dataArr[i].contains("Callback") && callCount != 0) {

				for (int j = 0; j < callCount; j++) {
					i++;
					try {
						String history = dataArr[i];

						processCallback(history);
					} catch (Exception e) {
						AppLog.logError(5, "OnInstantMessageHistory",
								"Exception:" + e.getMessage());
					}
				}

			} else if (dataArr[i].contains("Freecall") && callCount != 0) {

				for (int j = 0; j < callCount; j++) {
					i++;
					try {
						String history = dataArr[i];

						processFreeCall(history);
					} catch (Exception e) {
						AppLog.logError(5, "OnInstantMessageHistory",
								"Exception:" + e.getMessage());
					}
				}

			} else if (dataArr[i].contains("CallThrough") && callCount != 0) {

				for (int j = 0; j < callCount; j++) {
					i++;
					try {
						String history = dataArr[i];

						processCallThrough(history);
					} catch (Exception e) {
						AppLog.logError(5, "OnInstantMessageHistory",
								"Exception:" + e.getMessage());
					}
				}

			}

		}

	}

	/**
	 * This message carries no balance: a fetch is started instead, and element 2 is skipped. There
	 * are no headers or counts, so every element from index 3 is parsed as one family-sharing
	 * record.
	 */
	public void processFamilySharingMessage(String[] dataArr) {

		AppLog.logDebug(5, "OnInstantMessageHistory", "onFamilySharingIM");
		// get balance
		new BalanceFetcher(context).fetchBalance();

		// Must run before the loop, because processFamilySharing reads gmtOffset for each record.
		gmtOffset = dataArr[1].split("=")[1];

		for (int i = 3; i < dataArr.length; i++) {
			String history = dataArr[i];
			processFamilySharing(history);
		}

	}

}
