/*
 * One location fix as handed to onLocation; only coordType may be null.
 */
package com.syvonix.mop.plugins.maps.location.model

data class Location2(
    val coordType: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracy: Double
)
