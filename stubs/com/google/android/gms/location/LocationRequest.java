// Stand-in for Google Play services' LocationRequest. The stand-in client hands on every fix of
// the platform's GPS provider as it comes, so the intervals and the priority change nothing.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }
}
