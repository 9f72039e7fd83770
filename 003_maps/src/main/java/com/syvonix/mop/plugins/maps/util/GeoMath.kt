/*
 * Computes the great-circle distance in metres between two coordinates on a spherical Earth.
 */
package com.syvonix.mop.plugins.maps.util

import com.syvonix.mop.plugins.maps.map.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val EARTH_RADIUS_METERS = 6371008.8

    /** Great-circle distance in metres (haversine). */
    fun distance(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        // h is the haversine of the central angle; two points 0.01° of latitude apart on one
        // meridian give h ≈ 7.6e-9 and a distance of about 1112 m.
        val h = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
    }
}
