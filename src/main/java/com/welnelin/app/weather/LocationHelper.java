/*
 * Gets the device location through Google Play services and hands it to a LocationCallback as a
 * "latitude,longitude" string. initialize builds and connects a GoogleApiClient and, when asked,
 * checks location settings. onConnected reports the last known location or unavailability. A
 * settings SUCCESS starts fused location updates, and onLocationChanged reports each new fix.
 * connectClient and disconnectClient act on the client built by initialize and do nothing before
 * it exists.
 */
package com.welnelin.app.weather;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.welnelin.app.Utility.AppLog;

import java.text.DateFormat;
import java.util.Date;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		ResultCallback {
	/**
	 * Used as the client builder's context and to start the settings resolution dialog.
	 */
	private Activity activity;
	private static final String LOG_TAG = "LocationSettings";
	private  LocationCallback callback;
	/**
	 * Static, so it is shared by every instance. While one instance is resolving, initialize on
	 * any other does nothing. It is cleared on connect, connection failure, suspension, a
	 * location update or disconnect.
	 */
	public static boolean resolving = false;

	public interface LocationCallback {
		public void onLocationResolved(String location);

		public void onLocationUnavailable();
	}

	public LocationHelper(Activity activity, LocationCallback locationCallback) {
		this.activity = activity;
		this.callback = locationCallback;
	}

	/**
	 * Joins the coordinates with a comma; for example 51.5 and -0.12 give "51.5,-0.12". A null
	 * location throws inside the try, so the result is null.
	 */
	public static String getCityByLocation(Context context, Location location) {
		AppLog.logDebug(5, LOG_TAG, "getCityByLocation");
		String currentLocation = null;
		try {

			Double latitude = location.getLatitude();
			Double longitude = location.getLongitude();
			currentLocation = latitude + "," + longitude;

		} catch (Exception e) {
			AppLog.logWarning(5, LOG_TAG, e);
		}

		return currentLocation;

	}

	/* Google api Code */
	protected final static int REQUEST_CHECK_SETTINGS = 1;
	protected GoogleApiClient googleApiClient;
	protected LocationRequest locationRequest;
	protected LocationSettingsRequest settingsRequest;
	protected Location currentLocation;
	/**
	 * Null until initialize sets it to false, then changed only by the update status callbacks.
	 */
	protected Boolean locationUpdatesActive;
	protected String lastUpdateTime;

	/**
	 * connect() returns at once, and the outcome arrives later in onConnected or
	 * onConnectionFailed.
	 */
	protected synchronized void buildGoogleApiClient() {
		Log.i(LOG_TAG, "Building GoogleApiClient");
		googleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
				.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
				.addApi(LocationServices.API).build();
		googleApiClient.connect();
	}

	@Override
	public void onResult(Result result) {
		// Only the settings check registers this object as its result callback, so the cast holds.
		handleSettingsResult((LocationSettingsResult) result);
	}

	public void handleSettingsResult(LocationSettingsResult r) {
		Log.i(LOG_TAG, "onResult");
		Status status = r.getStatus();
		switch (status.getStatusCode()) {
		case LocationSettingsStatusCodes.SUCCESS:
			Log.i(LOG_TAG, "All location settings are satisfied.");
			// locationRequest is set here, because this branch is reached only after a settings
			// check that initialize started together with createLocationRequest.
			startLocationUpdates();
			break;
		case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
			Log.i(LOG_TAG,
					"Location settings are not satisfied. Show the user a dialog to"
							+ "upgrade location settings ");
			try {
				// Shows the system dialog, and its outcome is delivered to the activity with
				// request code REQUEST_CHECK_SETTINGS.
				status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
			} catch (IntentSender.SendIntentException e) {
				Log.i(LOG_TAG, "PendingIntent unable to execute request.");
			}
			break;
		// No updates are started and the callback is not called in this case.
		case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
			Log.i(LOG_TAG,
					"Location settings are inadequate, and cannot be "
							+ "fixed here. Dialog not created.");
			break;
		}
	}

	public void initialize(boolean needLocationSettingsRequest ) {
		AppLog.logDebug(5, LOG_TAG, "on create");

        if(!resolving) {
			// Set defaults.
			resolving = true;
			locationUpdatesActive = false;
			lastUpdateTime = "";
			buildGoogleApiClient();
			if(needLocationSettingsRequest) {
				createLocationRequest();
				buildLocationSettingsRequest();
				checkLocationSettings();

			}
		}
	}

	protected void createLocationRequest() {
		Log.i(LOG_TAG, "createLocationRequest");
		locationRequest = new LocationRequest();
		// Intervals are in milliseconds: about one fix per second is wanted, and none faster than
		// every 500 ms.
		locationRequest.setInterval(1000L);
		locationRequest.setFastestInterval(500L);
		locationRequest.setPriority(104);
	}

	protected void buildLocationSettingsRequest() {
		Log.i(LOG_TAG, "buildLocationSettingsRequest");
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.setAlwaysShow(true);
		builder.addLocationRequest(locationRequest);
		settingsRequest = builder.build();
	}

	protected void checkLocationSettings() {
		Log.i(LOG_TAG, "checkLocationSettings");
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
				.checkLocationSettings(googleApiClient, settingsRequest);
		result.setResultCallback(this);
	}

	public void startLocationUpdates() {

		AppLog.logDebug(5, LOG_TAG, "startLocationUpdates");
		try {
			PendingResult<Status> statusResult = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
					locationRequest, this);
			// locationUpdatesActive becomes true once the request's status arrives, whatever that
			// status is.
			statusResult.setResultCallback(new ResultCallback() {

				private void handleStatus(Status status) {
					locationUpdatesActive = true;
				}

				@Override
				public void onResult(Result arg0) {

					handleStatus((Status) arg0);
				}
			});

		} catch (Exception e) {
			AppLog.logWarning(5, LOG_TAG, e);
		}

	}

	/**
	 * Unregisters this listener, and locationUpdatesActive becomes false when the status arrives.
	 */
	public void stopLocationUpdates() {
		AppLog.logDebug(5, LOG_TAG, "stop location updates");
		PendingResult<Status> statusResult = LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
				this);
		statusResult.setResultCallback(new ResultCallback() {

			private void handleStatus(Status status) {
				locationUpdatesActive = false;
			}

			@Override
			public void onResult(Result arg0) {

				handleStatus((Status) arg0);
			}
		});
	}

	public void connectClient() {

		AppLog.logInfo(5, LOG_TAG, "onStart");

		if (googleApiClient != null) {
            googleApiClient.connect();
		}
	}

	public void disconnectClient() {

		AppLog.logInfo(5, LOG_TAG, "onStop");

		if (googleApiClient != null) {
            googleApiClient.disconnect();
            // resolving is reset only when a client existed, so a call before initialize leaves it
            // unchanged.
            resolving = false;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		AppLog.logDebug(5, LOG_TAG, "Connected to GoogleApiClient");
		// The last known location is fetched only if no fix is held yet, so a reconnect after
		// onLocationChanged reports the newer fix.
		if (currentLocation == null) {
			currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
		}

		if (currentLocation != null) {
			String city = getCityByLocation(activity, currentLocation);

			callback.onLocationResolved(city);

		} else {

			AppLog.logDebug(5, LOG_TAG, "current location null");
			callback.onLocationUnavailable();
		}
		// resolving is cleared after the callback runs, so a callback that calls initialize again
		// on any instance does nothing.
		resolving = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		AppLog.logDebug(5, LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
		callback.onLocationUnavailable();
		resolving = false;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		AppLog.logDebug(5, LOG_TAG, "onConnectionSuspended");
		callback.onLocationUnavailable();
		resolving = false;

	}

	@Override
	public void onLocationChanged(Location location) {

		AppLog.logDebug(5, LOG_TAG, "onLocationChanged");
		// Each update overwrites the stored fix and reports it; a null location is stored but not
		// reported.
		currentLocation = location;
		lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
		if (currentLocation != null) {
			String city = getCityByLocation(activity, currentLocation);

			callback.onLocationResolved(city);
		}
		resolving = false;
	}

}
