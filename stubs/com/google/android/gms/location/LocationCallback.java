// Stand-in for Google Play services' LocationCallback: told each new position.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
