// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.sug.SuggestionSearchOption).
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

public class SuggestionSearchOption {
    String keyword, city;
    boolean cityLimit;
    LatLng location;

    public SuggestionSearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public SuggestionSearchOption city(String city) { this.city = city; return this; }
    public SuggestionSearchOption citylimit(boolean limit) { this.cityLimit = limit; return this; }
    public SuggestionSearchOption location(LatLng location) { this.location = location; return this; }
}
