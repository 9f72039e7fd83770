// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.sug.SuggestionSearch): up to 10
// POI-file names matching the typed text, the given city first, nearest first.
package com.baidu.mapapi.search.sug;

import com.syvonix.stubs.poi.BaiduSearch;
import com.syvonix.stubs.poi.PoiStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Suggests names from the local PoiStore file, at most ten per call, instead of asking the online
 * service as the SDK does.
 */
public class SuggestionSearch extends BaiduSearch {
    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() { }

    public static SuggestionSearch newInstance() { return new SuggestionSearch(); }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) { this.listener = listener; }

    public boolean requestSuggestion(final SuggestionSearchOption o) {
        if (o.keyword == null || o.keyword.isEmpty() || o.city == null) return false;
        return answer(() -> {
            List<SuggestionResult.SuggestionInfo> found = new ArrayList<>();
            for (PoiStore.Entry e : PoiStore.page(PoiStore.search(o.keyword, null, o.city, o.cityLimit,
                    o.location == null ? null : o.location.latitude, o.location == null ? null : o.location.longitude, 0), 0, 10)) {
                found.add(new SuggestionResult.SuggestionInfo(e.name));
            }
            if (listener != null) listener.onGetSuggestionResult(new SuggestionResult(found));
        });
    }
}
