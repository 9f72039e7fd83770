// Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationClientOption).
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    /**
     * The stub client reads only onceLocation, interval and httpTimeOut; mode, address, mock,
     * cache and sensor settings are stored but change nothing, unlike the SDK.
     */
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean mockEnable = true;
    private boolean needAddress = true;
    private boolean locationCacheEnable = true;
    private boolean sensorEnable;
    private long httpTimeOut = 30000;
    private long interval = 2000;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public void setLocationMode(AMapLocationMode mode) { locationMode = mode; }
    public boolean isOnceLocation() { return onceLocation; }
    public void setOnceLocation(boolean once) { onceLocation = once; }
    public boolean isMockEnable() { return mockEnable; }
    public void setMockEnable(boolean enable) { mockEnable = enable; }
    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean need) { needAddress = need; }
    public boolean isLocationCacheEnable() { return locationCacheEnable; }
    public void setLocationCacheEnable(boolean enable) { locationCacheEnable = enable; }
    public boolean isSensorEnable() { return sensorEnable; }
    public void setSensorEnable(boolean enable) { sensorEnable = enable; }
    public long getHttpTimeOut() { return httpTimeOut; }
    public void setHttpTimeOut(long timeOut) { httpTimeOut = timeOut; }
    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }
}
