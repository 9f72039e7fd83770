// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation): a device fix on GCJ-02
// (shifted inside China, as AMap's is) plus the SDK's error code and coordinate type.
package com.amap.api.location;

import android.location.Location;
import com.syvonix.stubs.location.DeviceLocation;

public class AMapLocation extends Location {
    public static final String COORD_TYPE_GCJ02 = "GCJ02";
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode;
    private String errorInfo = "success";
    private String coordType = COORD_TYPE_GCJ02;

    public AMapLocation(Location fix) {
        super(fix);
        double[] p = DeviceLocation.gcj02(fix.getLatitude(), fix.getLongitude());
        setLatitude(p[0]);
        setLongitude(p[1]);
    }

    public AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getCoordType() { return coordType; }
    public void setCoordType(String coordType) { this.coordType = coordType; }
}
