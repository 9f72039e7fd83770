// Stand-in for AMap's search SDK (com.amap.api.services.core.PoiItem): one place of the POI file.
package com.amap.api.services.core;

import com.syvonix.stubs.poi.PoiStore;

public class PoiItem {
    private final PoiStore.Entry entry;

    /**
     * AMap's PoiItem is built from id, point, title and snippet; this one wraps a file entry.
     */
    public PoiItem(PoiStore.Entry entry) { this.entry = entry; }

    public String getTitle() { return entry.name; }
    public String getSnippet() { return entry.address; }
    public String getProvinceName() { return entry.province; }
    public String getCityName() { return entry.city; }
    public String getAdName() { return entry.district; }
    public LatLonPoint getLatLonPoint() { return new LatLonPoint(entry.lat, entry.lng); }
}
