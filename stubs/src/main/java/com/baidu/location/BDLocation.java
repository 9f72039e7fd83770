// Stand-in for Baidu's location SDK (com.baidu.location.BDLocation): a device fix with Baidu's
// result code (locType), radius and speed in km/h, shifted to GCJ-02 when that type is asked.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;
import com.syvonix.stubs.location.DeviceLocation;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private int locType;
    private double latitude, longitude, altitude;
    private float radius, speed, direction;
    private boolean hasRadius, hasAltitude, hasSpeed;
    private String coorType;

    /**
     * Latitude and longitude stay 0.0, whereas Baidu's SDK gives 4.9E-324 for both on a failed
     * fix.
     */
    public BDLocation(int locType) { this.locType = locType; }

    public BDLocation(Location fix, String coorType, boolean needAltitude) {
        locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        // Any other type, including bd09ll, keeps the raw fix, whereas Baidu's SDK returns BD-09
        // coordinates for bd09ll.
        double[] p = "gcj02".equals(coorType) ? DeviceLocation.gcj02(fix.getLatitude(), fix.getLongitude())
                : new double[]{fix.getLatitude(), fix.getLongitude()};
        latitude = p[0];
        longitude = p[1];
        hasRadius = fix.hasAccuracy();
        radius = fix.getAccuracy();
        hasAltitude = needAltitude && fix.hasAltitude();
        altitude = hasAltitude ? fix.getAltitude() : 0;
        hasSpeed = fix.hasSpeed();
        speed = fix.getSpeed() * 3.6f;
        direction = fix.hasBearing() ? fix.getBearing() : -1;
        this.coorType = coorType;
    }

    public int getLocType() { return locType; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean hasRadius() { return hasRadius; }
    public float getRadius() { return radius; }
    public boolean hasAltitude() { return hasAltitude; }
    public double getAltitude() { return altitude; }
    public boolean hasSpeed() { return hasSpeed; }
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public String getCoorType() { return coorType; }
}
