// Stand-in for Google Play services' LocationServices: gives the fused location client, which here
// hands on to the platform's GPS provider.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
