package com.syvonix.mop.plugins.maps.map.model

/** A point on the map, independent of the map SDK. */
data class LatLng(val latitude: Double, val longitude: Double) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<LatLng>()
    }
}
