// Stand-in for AMap's search SDK (com.amap.api.services.poisearch.PoiSearch): searches the POI
// file (PoiStore) by keyword, category, city and bound, 1-based pages; the answer comes on the
// main thread with code 1000.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.syvonix.stubs.poi.PoiStore;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query, category, city;
        private int pageSize = 20, pageNum = 1;
        private boolean cityLimit;
        private LatLonPoint location;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.category = ctgr;
            this.city = city;
        }

        public int getPageSize() { return pageSize; }
        public void setPageSize(int size) { pageSize = size; }
        public int getPageNum() { return pageNum; }
        public void setPageNum(int num) { pageNum = num; }
        public boolean getCityLimit() { return cityLimit; }
        public void setCityLimit(boolean limit) { cityLimit = limit; }
        public LatLonPoint getLocation() { return location; }
        public void setLocation(LatLonPoint location) { this.location = location; }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * The context is ignored here, while AMap's PoiSearch uses it for its online search.
     */
    public PoiSearch(Context context, Query query) { this.query = query; }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) { this.listener = listener; }
    public void setQuery(Query query) { this.query = query; }
    public void setBound(SearchBound bound) { this.bound = bound; }

    public void searchPOIAsyn() {
        final Query q = query;
        final SearchBound b = bound;
        handler.post(() -> {
            if (listener == null) return;
            if (q == null) {
                listener.onPoiSearched(null, 1901);
                return;
            }
            LatLonPoint center = b != null ? b.center : q.location;
            List<PoiStore.Entry> found = PoiStore.search(q.query, q.category, q.city, q.cityLimit,
                    center == null ? null : center.getLatitude(), center == null ? null : center.getLongitude(),
                    b != null ? b.radius : 0);
            ArrayList<PoiItem> items = new ArrayList<>();
            for (PoiStore.Entry e : PoiStore.page(found, q.pageNum - 1, q.pageSize)) items.add(new PoiItem(e));
            listener.onPoiSearched(new PoiResult(items), 1000);
        });
    }
}
