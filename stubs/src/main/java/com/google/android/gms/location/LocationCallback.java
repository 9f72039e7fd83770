// Stand-in for Google Play services location (com.google.android.gms.location.LocationCallback).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) { }
}
