// Stand-in for AMap's search SDK (com.amap.api.services.help.Inputtips): up to 10 POI-file places
// matching the typed text, nearest first; the answer comes on the main thread with code 1000.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.syvonix.stubs.poi.PoiStore;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InputtipsQuery query;
    private InputtipsListener listener;

    /**
     * The context is ignored here, while AMap's Inputtips uses it for its online lookup.
     */
    public Inputtips(Context context, InputtipsQuery query) { this.query = query; }

    public void setInputtipsListener(InputtipsListener listener) { this.listener = listener; }
    public InputtipsQuery getQuery() { return query; }
    public void setQuery(InputtipsQuery query) { this.query = query; }

    public void requestInputtipsAsyn() {
        final InputtipsQuery q = query;
        handler.post(() -> {
            if (listener == null) return;
            if (q == null || q.keyword == null || q.keyword.isEmpty()) {
                listener.onGetInputtips(null, 1901);
                return;
            }
            LatLonPoint at = q.getLocation();
            List<Tip> tips = new ArrayList<>();
            for (PoiStore.Entry e : PoiStore.page(PoiStore.search(q.keyword, null, q.city, q.getCityLimit(),
                    at == null ? null : at.getLatitude(), at == null ? null : at.getLongitude(), 0), 0, 10)) {
                tips.add(new Tip(e));
            }
            listener.onGetInputtips(tips, 1000);
        });
    }
}
