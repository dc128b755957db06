// Stand-in for Google Play services' SettingsApi (location; not usable here). Asks the platform's
// LocationManager whether location is on and each requested provider exists and is enabled: all of
// them -> SUCCESS; one that exists but is off (or location is off) -> RESOLUTION_REQUIRED, resolved
// on the platform's location settings screen; one the device lacks -> SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                      LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        List<String> providers = manager.getAllProviders();
        boolean unavailable = false;
        boolean off = !manager.isLocationEnabled();
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            String provider = locationRequest.provider();
            if (!providers.contains(provider)) {
                unavailable = true;
            } else if (!manager.isProviderEnabled(provider)) {
                off = true;
            }
        }

        Status status;
        if (unavailable) {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        } else if (off) {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    PendingIntent.getActivity(client.getContext(), 0, settings, PendingIntent.FLAG_IMMUTABLE));
        } else {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        }
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }
}
