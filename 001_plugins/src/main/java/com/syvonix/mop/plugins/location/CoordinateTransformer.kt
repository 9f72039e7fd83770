/*
 * Shifts a latitude/longitude pair by computed offsets and leaves points outside a fixed bounding
 * box unchanged. transform works with offsets from the reference point (35, 105). It gets raw
 * latitude and longitude shifts from transformLatitude and transformLongitude. It then scales
 * those shifts using the companion constants a and ee and the sine and cosine of the latitude, and
 * adds them to the input.
 */
package com.syvonix.mop.plugins.location

class CoordinateTransformer {

    private fun outOfChina(latitude: Double, longitude: Double): Boolean {
        // True outside latitude 0.8293..55.8271 or longitude 72.004..137.8347. For example, (0.0,
        // 0.0) is outside because longitude 0 < 72.004, so transform returns it as is.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271
    }

    fun transform(latitude: Double, longitude: Double): Coordinate {
        if (outOfChina(latitude, longitude)) {
            return Coordinate(latitude, longitude)
        }

        // Both polynomial functions take offsets, not raw degrees; for example, (39.9, 116.4)
        // gives x = 11.4 and y = 4.9.
        val x = longitude - 105
        val y = latitude - 35
        var dLat = transformLatitude(x, y)
        var dLng = transformLongitude(x, y)
        val radLat = latitude / 180.0 * Math.PI
        var magic = Math.sin(radLat)
        magic = 1 - ee * magic * magic
        val sqrtMagic = Math.sqrt(magic)
        // Each raw shift is multiplied by 180 and divided by π times a length built from a, ee and
        // sin(latitude); the longitude shift's length also carries cos(latitude).
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * Math.PI)
        dLng = dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * Math.PI)

        return Coordinate(
            latitude = latitude + dLat, longitude = longitude + dLng
        )
    }

    fun transformLatitude(x: Double, y: Double): Double {
        var lat =
            -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
        lat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)
                ) * 2.0 / 3.0
        lat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)
                ) * 2.0 / 3.0
        lat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(
            y * Math.PI / 30.0
        )
                ) * 2.0 / 3.0
        return lat
    }

    fun transformLongitude(x: Double, y: Double): Double {
        var lng =
            300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
        lng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)
                ) * 2.0 / 3.0
        lng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)
                ) * 2.0 / 3.0
        lng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(
            x / 30.0 * Math.PI
        )
                ) * 2.0 / 3.0
        return lng
    }

    companion object {
        const val a = 6378245.0
        const val ee = 0.00669342162296594323
    }
}
