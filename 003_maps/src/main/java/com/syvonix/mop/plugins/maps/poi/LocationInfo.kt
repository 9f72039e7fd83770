/*
 * Carries a place between screens as a Parcelable, written field by field in a fixed order that
 * the CREATOR reads back in that same order.
 */
package com.syvonix.mop.plugins.maps.poi

import android.os.Parcel
import android.os.Parcelable

/**
 * A place shown or chosen on the location screen; scale is the map zoom, null for the default.
 */
data class LocationInfo(
    val latitude: Double,
    val longitude: Double,
    val scale: Float?,
    val name: String?,
    val address: String?
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        // writeValue, unlike writeFloat, can record a null scale, so "use the default zoom"
        // survives the round trip.
        dest.writeValue(scale)
        dest.writeString(name)
        dest.writeString(address)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationInfo> {
            // Reads latitude, longitude, scale, name, address in the order they were written; a
            // change on one side must be matched on the other.
            override fun createFromParcel(source: Parcel): LocationInfo =
                LocationInfo(source.readDouble(), source.readDouble(),
                    source.readValue(Float::class.java.classLoader) as Float?, source.readString(), source.readString())

            override fun newArray(size: Int): Array<LocationInfo?> = arrayOfNulls(size)
        }
    }
}
