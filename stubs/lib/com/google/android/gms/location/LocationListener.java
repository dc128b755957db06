// Stand-in for Google Play services' location LocationListener (not usable here): receives the
// updates that FusedLocationProviderApi gets from the platform's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
