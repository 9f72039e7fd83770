// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi.PoiDetailSearchResult); never produced here.
package com.baidu.mapapi.search.poi;

public class PoiDetailSearchResult extends com.baidu.mapapi.search.core.SearchResult { }
