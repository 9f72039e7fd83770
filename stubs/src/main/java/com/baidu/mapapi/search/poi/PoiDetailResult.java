// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi.PoiDetailResult); never produced here.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult extends com.baidu.mapapi.search.core.SearchResult { }
