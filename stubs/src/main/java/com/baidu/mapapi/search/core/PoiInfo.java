// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.core.PoiInfo): a place of the POI file.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.poi.PoiStore;

public class PoiInfo {
    public String name, address, province, city, area;
    public LatLng location;

    public PoiInfo(PoiStore.Entry e) {
        name = e.name;
        address = e.address;
        province = e.province;
        city = e.city;
        area = e.district;
        location = new LatLng(e.lat, e.lng);
    }
}
