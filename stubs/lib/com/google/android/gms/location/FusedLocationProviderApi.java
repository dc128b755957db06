// Stand-in for Google Play services' FusedLocationProviderApi (location; not usable here). Hands on
// to the platform's android.location.LocationManager: the last location is the newest one the
// enabled providers know, and updates come from the provider that the request's priority picks,
// on the main thread, for as long as the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves locations from the platform LocationManager rather than Play services' fused provider:
 * the last location is the newest fix of any enabled provider, and updates come from one
 * priority-chosen provider, or the passive one if the device lacks it.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);

        String provider = request.provider();
        if (!manager.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // After disconnect, the platform keeps delivering until this next fix unregisters
                // the listener.
                if (!client.isConnected()) {
                    removeLocationUpdates(client, listener);
                    return;
                }
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener,
                Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(listener, platformListener);
        }
        return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (listeners) {
            platformListener = listeners.remove(listener);
        }
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
