// Stand-in for AMap's search SDK (com.amap.api.services.help.Tip): a suggestion from the POI file.
package com.amap.api.services.help;

import com.syvonix.stubs.poi.PoiStore;

public class Tip {
    private final PoiStore.Entry entry;

    Tip(PoiStore.Entry entry) { this.entry = entry; }

    public String getName() { return entry.name; }
    public String getAddress() { return entry.address; }
}
