/*
 * Reads and writes the app's call history through the content resolver, and also sizes list rows
 * and loads contact photos for display. Adding a record inserts one row into the history table and
 * then calls the trimming method for the same number and the current date, so each insert can
 * remove one older row. The delete methods remove every row, the rows of a given URI (optionally
 * limited to one date), or the rows with a given call_type value. Updating matches rows by call_id
 * and rewrites only their charge and type columns.
 */
package com.welnelin.app.dialer.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.dialer.contacts.ContactImageLoader;
import com.welnelin.app.dialer.contacts.ContactUtils;
import com.welnelin.app.database.calllog.HistoryTable;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility methods for call log
 */
public class CallHistoryUtils {

	/**
	 * Method for fetching individual list item's height
	 * 
	 * @param _activity Activity component
	 * @return list item height in pixel
	 */
	public static int getListItemHeight(Activity _activity) {
		// The theme attribute holds a dimension, and getDimension converts it to pixels using the
		// display metrics. For example, 64dp at density 1.5 gives 96.0, and the cast truncates any
		// fraction.
		TypedValue typedValue = new TypedValue();
		_activity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		DisplayMetrics metrics = new DisplayMetrics();

		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iListItemHeight = (int) typedValue.getDimension(metrics);

		return iListItemHeight;
	}

	public static Bitmap loadContactPhoto(String sContactId, int iImageSize, Fragment _fragment) {

		// A fragment that is detached has no activity, and therefore no content resolver, so null
		// is returned before any URI is built.
		if (!_fragment.isAdded() || _fragment.getActivity() == null)
			return null;

		Uri uri = null;

		// On these releases the id is already a full photo URI. Otherwise a bare contact id is
		// turned into the contact's photo directory URI under the contacts content URI.
		if (ContactUtils.isHoneycomb()) {
			uri = Uri.parse(sContactId);
		} else {
			uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, sContactId);
			uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}

		AssetFileDescriptor afd = null;
		Bitmap photoBm = null;
		FileDescriptor fileDescriptor = null;

		try {
			afd = _fragment.getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");

			fileDescriptor = afd.getFileDescriptor();
			if (fileDescriptor != null) {
				// The photo is decoded at a reduced sample size with iImageSize as both target
				// width and height, so a square size is requested.
				photoBm = ContactImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, iImageSize, iImageSize);
			}
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		finally {
			// The descriptor is closed on every path. A failure while closing is ignored because
			// the bitmap is already decoded or already null.
			if (afd != null) {
				try {
					afd.close();
				}
				catch (IOException ioEx) {
				}
			}
		}
		return photoBm;
	}

	public static void deleteAllCalls(Context _context) {
		int iRows = _context.getContentResolver().delete(HistoryTable.CONTENT_URI, null, null);
		AppLog.logDebug(5, "HistoryUtils", "rows delete:" + iRows);

	}

	public static void deleteCalls(Context _context, Uri _uri, String _sDate) {

		String sWhere = null;
		String[] selectionArgs = null;

		// add select args if date is available
		if (_sDate != null) {
			sWhere = "call_date" + "=?";
			selectionArgs = new String[] { _sDate };
		}

		int iRows = _context.getContentResolver().delete(_uri, sWhere, selectionArgs);
		AppLog.logDebug(5, "HistoryUtils", "rows delete:" + iRows);
	}

	public static void addCallRecord(Context _context, CallRecord _callRecord) {

		try {
			String sContactNumber = AppUtils.stripPlusAndSpaces(_callRecord.getNumber());
			String sContactName = _callRecord.getName();
			int iCallMode = _callRecord.getCallType();
			int iCallDuration = _callRecord.getDuration();
			String sCallId = _callRecord.getContactId();

			AppLog.logInfo(5, "HistoryUtils", "contactNumber:" + sContactNumber);
			AppLog.logInfo(5, "HistoryUtils", "callMode:" + iCallMode);
			AppLog.logInfo(5, "HistoryUtils", "callDuration:" + iCallDuration);
			AppLog.logInfo(5, "HistoryUtils", "callId:" + sCallId);

			// The row is written only when the stripped number is non-null and the call type is
			// non-zero. The name column is left unset when no name is given.
			if (sContactNumber != null && iCallMode != 0) {
				ContentValues values = new ContentValues();
				values.put("contact_number", sContactNumber);
				if (sContactName != null) {
					values.put("contact_name", sContactName);
				}
				values.put("call_mode", iCallMode);
				values.put("call_time", _callRecord.getLookupKey());
				values.put("call_date", _callRecord.getPhotoUri());
				values.put("call_duration", iCallDuration);
				values.put("call_charge", _callRecord.getCharge());
				values.put("call_type", _callRecord.getCallMode());
				values.put("call_id", _callRecord.getContactId());

				Uri result = _context.getContentResolver().insert(HistoryTable.CONTENT_URI, values);
				AppLog.logDebug(5, "historyUri", result.toString());

				// Trimming uses today's date rather than a date taken from the record, so it only
				// counts rows stored under the current date.
				trimOldestCalls(_context, sContactNumber, AppUtils.currentDate());
			} else {
				AppLog.logInfo(5, "HistoryUtils", "contactNumber or callMode is null");
			}
		} catch (Exception ex) {
			AppLog.logWarning(5, "HistoryUtils", ex);
		}
	}

	public static void trimOldestCalls(Context _context, String _sNumber, String _sDate) {

		// history rows of this number
		Uri callHistoryUri = Uri.parse(HistoryTable.CONTENT_URI + "/" + _sNumber);
		String[] projection = new String[] { "_id" };
		String[] selectionArgs = { _sDate, };
		String selection = "call_date" + "=?";

		// Sorting by descending _id puts the most recently inserted row at position 0.
		String sortOrderId = "_id" + " desc";

		Cursor cursor = _context.getContentResolver().query(callHistoryUri, projection, selection, selectionArgs,
				sortOrderId);

		/*
		 * keep the five newest calls of the date, delete the next one
		 */
		if (cursor != null && cursor.getCount() > 5) {
			cursor.moveToPosition(5);

			int columnIndex = cursor.getColumnIndexOrThrow("_id");

			String callLogId = cursor.getString(columnIndex);
			String sWhere = "_id" + "=?";
			selectionArgs = new String[] { callLogId };

			int iRows = _context.getContentResolver().delete(HistoryTable.CONTENT_URI, sWhere, selectionArgs);
			AppLog.logDebug(5, "HistoryUtils", "rows delete:" + iRows);
		}

		if (cursor != null) {
			cursor.close();
		}

	}

	public static void deleteIncomingCalls(Context _context) {

		// Removes every row whose call_type is "1". deleteOutgoingCalls does the same for "2".
		String[] selectionArgs = { "1" };
		String sWhere = "call_type" + "=?";
		int iRows = _context.getContentResolver().delete(HistoryTable.CONTENT_URI, sWhere, selectionArgs);
		AppLog.logDebug(5, "HistoryUtils", "rows delete:" + iRows);
	}

	public static void updateCallRecord(Context _context, CallRecord _callRecord) {
		try {

			String sCallId = _callRecord.getContactId();
			AppLog.logInfo(5, "HistoryUtils", "callId:" + sCallId);

			ContentValues values = new ContentValues();
			values.put("call_charge", _callRecord.getCharge());
			values.put("call_type", _callRecord.getCallMode());

			String selectionClause = "call_id" + "=?";
			// Every row sharing this call_id gets the new charge and type values. Name, number,
			// date and duration are left unchanged.
			String[] selectionArgs = { "" + sCallId };

			_context.getContentResolver().update(HistoryTable.CONTENT_URI, values, selectionClause, selectionArgs);
		} catch (Exception ex) {
			AppLog.logWarning(5, "HistoryUtils", ex);
		}
	}

	public static void deleteOutgoingCalls(Context _context) {

		String[] selectionArgs = { "2" };
		String sWhere = "call_type" + "=?";
		int iRows = _context.getContentResolver().delete(HistoryTable.CONTENT_URI, sWhere, selectionArgs);
		AppLog.logDebug(5, "HistoryUtils", "rows delete:" + iRows);
	}
}
