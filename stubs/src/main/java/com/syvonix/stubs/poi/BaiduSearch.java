// Stand-in support for the Baidu search SDK stand-ins (PoiSearch, GeoCoder, SuggestionSearch):
// answers on the main thread; a destroyed search object takes no more requests, as Baidu's.
package com.syvonix.stubs.poi;

import android.os.Handler;
import android.os.Looper;

public class BaiduSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    /** Posts the answer; false when this object was destroyed. */
    protected boolean answer(Runnable r) {
        if (destroyed) return false;
        handler.post(() -> { if (!destroyed) r.run(); });
        return true;
    }

    public void destroy() { destroyed = true; }
}
