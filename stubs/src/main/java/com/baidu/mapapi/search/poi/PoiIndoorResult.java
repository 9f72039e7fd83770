// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi.PoiIndoorResult); never produced here.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult extends com.baidu.mapapi.search.core.SearchResult { }
