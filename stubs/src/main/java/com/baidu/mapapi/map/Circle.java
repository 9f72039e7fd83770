// Stand-in for the Baidu map SDK's Circle (com.baidu.mapapi.map.Circle).
package com.baidu.mapapi.map;

public class Circle extends Overlay {
    private final CircleOptions options;

    Circle(CircleOptions options) { this.options = options; }

    public CircleOptions getOptions() { return options; }
}
