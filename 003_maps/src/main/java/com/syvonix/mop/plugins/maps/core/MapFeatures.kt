package com.syvonix.mop.plugins.maps.core

/**
 * Which location SDKs are packaged with the host, probed by class name so that no SDK type is
 * touched when it is absent.
 */
object MapFeatures {

    fun hasAmapLocation(): Boolean = hasClass("com.amap.api.location.AMapLocationClient")

    fun hasBaiduLocation(): Boolean = hasClass("com.baidu.location.LocationClient")

    /**
     * Any other provider the location code can use: Google's fused location.
     */
    fun hasOtherLocation(): Boolean = hasClass("com.google.android.gms.location.LocationServices")

    private fun hasClass(name: String): Boolean {
        return try {
            Class.forName(name)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
