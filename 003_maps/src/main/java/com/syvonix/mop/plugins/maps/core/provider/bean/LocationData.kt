package com.syvonix.mop.plugins.maps.core.provider.bean

data class LocationData(
    val coordType: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracy: Double
)
