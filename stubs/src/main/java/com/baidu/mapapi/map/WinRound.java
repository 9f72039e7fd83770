// Stand-in for the Baidu map SDK's WinRound (com.baidu.mapapi.map.WinRound): the map's screen rect.
package com.baidu.mapapi.map;

public class WinRound {
    public int left, top, right, bottom;
}
