// Stand-in for the Baidu map SDK's Stroke (com.baidu.mapapi.map.Stroke): outline width and colour.
package com.baidu.mapapi.map;

public class Stroke {
    public final int strokeWidth, color;

    public Stroke(int width, int color) { this.strokeWidth = width; this.color = color; }
}
