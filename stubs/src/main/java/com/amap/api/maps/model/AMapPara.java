// Stand-in for AMap's AMapPara (com.amap.api.maps.model.AMapPara): line join types.
package com.amap.api.maps.model;

public class AMapPara {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }
}
