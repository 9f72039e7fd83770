// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode.ReverseGeoCodeOption).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;
    int radius = 1000, pageNum, pageSize = 10;

    public ReverseGeoCodeOption location(LatLng location) { this.location = location; return this; }
    public ReverseGeoCodeOption radius(int radius) { this.radius = radius; return this; }
    public ReverseGeoCodeOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
    public ReverseGeoCodeOption pageSize(int pageSize) { this.pageSize = pageSize; return this; }
    /**
     * Both this and newVersion ignore their argument here, unlike Baidu's SDK, which stores it in
     * the request.
     */
    public ReverseGeoCodeOption extensionsRoad(boolean road) { return this; }
    public ReverseGeoCodeOption newVersion(int version) { return this; }
}
