/*
 * Lets plugin code work with one marker model across the Amap, Google and Baidu map SDKs. Type
 * checks are wrapped so that an SDK missing at runtime gives false instead of crashing. The marker
 * helpers test for Amap first, then Google, and treat anything else as a Baidu marker, so callers
 * must pass only those three marker types. Rotation is stored reversed for Amap and Baidu and as
 * is for Google, and the getters undo the reversal. Separate helpers report whether each map app
 * is installed and whether each SDK class can be loaded.
 */
package com.syvonix.mop.plugins.maps.util

import android.content.pm.PackageManager
import android.os.Parcelable
import com.syvonix.mop.plugins.maps.animation.MapFragment
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import kotlin.math.atan2

object MapMarkerUtils {

    /**
     * Each installed check passes the map app's package name to isAppEnabled.
     */
    fun isAmapInstalled(packageManager: PackageManager) =
        isAppEnabled("com.autonavi.minimap", packageManager)

    fun isBaiduMapInstalled(packageManager: PackageManager) =
        isAppEnabled("com.baidu.BaiduMap", packageManager)

    fun isTencentMapInstalled(packageManager: PackageManager) =
        isAppEnabled("com.tencent.map", packageManager)

    fun isGoogleMapInstalled(packageManager: PackageManager) =
        isAppEnabled("com.google.android.apps.maps", packageManager)

    /**
     * Uses atan2(dLon, dLat) on raw degree differences and converts to degrees, giving a value in
     * -180..180 measured from north toward east. A point due east (dLat 0, dLon 1) gives 90, due
     * south gives 180, and due west gives -90.
     */
    fun calculateBearing(point1: LatLng, point2: LatLng): Double {
        return atan2(
            point2.longitude - point1.longitude,
            point2.latitude - point1.latitude
        ) / Math.PI * 180
    }

    /**
     * 将角度转换为反向角度（360 - rotation），0 保持不变
     */
    fun reverseRotation(rotation: Float): Float {
        // Applying this twice returns the input (90 → 270 → 90), so setMarkerRotation and
        // getMarkerRotation both use it for the same SDKs and round-trip.
        return if (rotation != 0f) 360f - rotation else rotation
    }

    /**
     * If the SDK's classes are absent, the `is` check throws NoClassDefFoundError, which is turned
     * into false here and in the other type checks below.
     */
    fun isGoogleMapFragment(mapFragment: MapFragment): Boolean {
        return try {
            mapFragment is GoogleMapFragment
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    fun isBaiduMapFragment(mapFragment: MapFragment): Boolean {
        return try {
            mapFragment is BaiduMapFragment
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    fun isAmapMarker(marker: Any): Boolean {
        return try {
            marker is com.amap.api.maps.model.Marker
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    fun isGoogleMarker(marker: Any): Boolean {
        return try {
            marker is com.google.android.gms.maps.model.Marker
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    /**
     * Amap markers keep the model in `object`, Google markers in `tag`, and Baidu markers in
     * extraInfo under "marker". Any other type fails the Baidu cast, and a missing extra fails the
     * `!!`.
     */
    fun toMapMarker(marker: Any): Marker {
        return if (isAmapMarker(marker)) {
            (marker as com.amap.api.maps.model.Marker).`object` as Marker
        } else if (isGoogleMarker(marker)) {
            (marker as com.google.android.gms.maps.model.Marker).tag as Marker
        } else {
            (marker as com.baidu.mapapi.map.Marker).extraInfo.getParcelable<Parcelable>("marker")!! as Marker
        }
    }

    /**
     * A null marker gives null; otherwise this goes through the same casts as toMapMarker, which
     * can throw.
     */
    fun getMarkerId(marker: Any?): Long? {
        return marker?.let { toMapMarker(it).id }
    }

    /**
     * Builds the SDK's own LatLng from the model's latitude and longitude, using the same
     * three-way dispatch as toMapMarker.
     */
    fun setMarkerPosition(marker: Any, position: LatLng) {
        if (isAmapMarker(marker)) {
            (marker as com.amap.api.maps.model.Marker).position =
                com.amap.api.maps.model.LatLng(position.latitude, position.longitude)
        } else if (isGoogleMarker(marker)) {
            (marker as com.google.android.gms.maps.model.Marker).position =
                com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
        } else {
            (marker as com.baidu.mapapi.map.Marker).position =
                com.baidu.mapapi.model.LatLng(position.latitude, position.longitude)
        }
    }

    fun getMarkerPosition(marker: Any): LatLng {
        if (isAmapMarker(marker)) {
            val latLng = (marker as com.amap.api.maps.model.Marker).position
            return LatLng(latLng.latitude, latLng.longitude)
        } else if (isGoogleMarker(marker)) {
            val latLng = (marker as com.google.android.gms.maps.model.Marker).position
            return LatLng(latLng.latitude, latLng.longitude)
        } else {
            val latLng = (marker as com.baidu.mapapi.map.Marker).position
            return LatLng(latLng.latitude, latLng.longitude)
        }
    }

    /**
     * Google receives the rotation unchanged; Amap and Baidu receive it reversed, so 30 is stored
     * as 330.
     */
    fun setMarkerRotation(marker: Any, rotation: Float) {
        if (isAmapMarker(marker)) {
            (marker as com.amap.api.maps.model.Marker).rotateAngle = reverseRotation(rotation)
        } else if (isGoogleMarker(marker)) {
            (marker as com.google.android.gms.maps.model.Marker).rotation = rotation
        } else {
            (marker as com.baidu.mapapi.map.Marker).rotate = reverseRotation(rotation)
        }
    }

    /**
     * Reverses the stored Amap or Baidu angle again, so this returns the value given to
     * setMarkerRotation.
     */
    fun getMarkerRotation(marker: Any): Float {
        return if (isAmapMarker(marker)) {
            reverseRotation((marker as com.amap.api.maps.model.Marker).rotateAngle)
        } else if (isGoogleMarker(marker)) {
            (marker as com.google.android.gms.maps.model.Marker).rotation
        } else {
            reverseRotation((marker as com.baidu.mapapi.map.Marker).rotate)
        }
    }

    /**
     * Loading a class by name detects the SDK at runtime without linking to it. Only
     * ClassNotFoundException is caught here and in the other SDK checks.
     */
    fun hasAmapSdk(): Boolean {
        return try {
            Class.forName("com.amap.api.maps.AMap")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun hasAmapSearchSdk(): Boolean {
        return try {
            Class.forName("com.amap.api.services.poisearch.PoiSearch")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun hasGoogleMapsSdk(): Boolean {
        return try {
            Class.forName("com.google.android.gms.maps.GoogleMap")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun hasBaiduMapSdk(): Boolean {
        return try {
            Class.forName("com.baidu.mapapi.map.BaiduMap")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun hasBaiduSearchSdk(): Boolean {
        return try {
            Class.forName("com.baidu.mapapi.search.poi.PoiSearch")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

}
