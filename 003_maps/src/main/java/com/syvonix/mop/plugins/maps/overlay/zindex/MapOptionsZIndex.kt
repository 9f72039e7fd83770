/*
 * Sets the z-index of AMap polyline, polygon and circle options from a layer name, using one
 * identical extension per option type. The layer "abovelabels" gives 1, while "aboveroads" and
 * "abovebuildings" give 0. Any other layer keeps the supplied zIndex, and a null result falls back
 * to 0.
 */
package com.syvonix.mop.plugins.maps.overlay.zindex

import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions

// A known layer name takes precedence over the explicit z-index.
internal fun PolylineOptions.applyLayerZIndex(zIndex: Float?, layer: String?): PolylineOptions {
  var index: Float? = zIndex
  when (layer) {
    "abovelabels" -> {
      index = 1.0F
    }
    "aboveroads" -> {
      index = 0.0F
    }
    "abovebuildings" -> {
      index = 0.0F
    }
  }
  // For example, zIndex 5 with layer "abovelabels" gives 1; zIndex null with layer null gives 0.
  return this.zIndex(index ?: 0.0F)
}

/**
 * Follows the same rules as the polyline version, applied to polygons.
 */
internal fun PolygonOptions.applyLayerZIndex(zIndex: Float?, layer: String?): PolygonOptions {
  var index: Float? = zIndex
  when (layer) {
    "abovelabels" -> {
      index = 1.0F
    }
    "aboveroads" -> {
      index = 0.0F
    }
    "abovebuildings" -> {
      index = 0.0F
    }
  }
  return this.zIndex(index ?: 0.0F)
}

/**
 * Follows the same rules as the polyline version, applied to circles.
 */
internal fun CircleOptions.applyLayerZIndex(zIndex: Float?, layer: String?): CircleOptions {
  var index: Float? = zIndex
  when (layer) {
    "abovelabels" -> {
      index = 1.0F
    }
    "aboveroads" -> {
      index = 0.0F
    }
    "abovebuildings" -> {
      index = 0.0F
    }
  }
  return this.zIndex(index ?: 0.0F)
}
