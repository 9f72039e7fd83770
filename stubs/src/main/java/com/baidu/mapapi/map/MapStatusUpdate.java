// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map.MapStatusUpdate).
package com.baidu.mapapi.map;

import com.syvonix.stubs.map.MapCore;

public class MapStatusUpdate {
    interface Op { void apply(MapCore core); }

    final Op op;

    MapStatusUpdate(Op op) { this.op = op; }
}
