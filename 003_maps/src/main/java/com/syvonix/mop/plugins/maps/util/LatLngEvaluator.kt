/*
 * Interpolates each coordinate linearly by the animation fraction, so fraction 0.5 from (0, 0) to
 * (10, 20) gives latitude 5 and longitude 10.
 */
package com.syvonix.mop.plugins.maps.util

import android.animation.TypeEvaluator
import com.syvonix.mop.plugins.maps.map.model.LatLng

class LatLngEvaluator : TypeEvaluator<LatLng> {
    override fun evaluate(
        fraction: Float,
        startValue: LatLng,
        endValue: LatLng
    ): LatLng {
        val longitude = startValue.longitude + fraction * (endValue.longitude - startValue.longitude)
        val latitude = startValue.latitude + fraction * (endValue.latitude - startValue.latitude)
        return LatLng(latitude, longitude)
    }
}
