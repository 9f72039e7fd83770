package com.syvonix.mop.plugins.maps.poi

import android.os.Parcel
import android.os.Parcelable

/**
 * A row of the POI chooser. type 0 is "do not show location", 1 the city row, 2 a place (the
 * default, as search results carry), -1 the load-more row.
 */
data class Poi2(
    val name: String? = null,
    val address: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val city: String? = null,
    val type: Int = 2
) : Parcelable {
    var loadFailure: Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(address)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(city)
        dest.writeInt(type)
        dest.writeInt(if (loadFailure) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Poi2> {
            override fun createFromParcel(source: Parcel): Poi2 =
                Poi2(source.readString(), source.readString(), source.readDouble(), source.readDouble(),
                    source.readString(), source.readInt()).apply { loadFailure = source.readInt() == 1 }

            override fun newArray(size: Int): Array<Poi2?> = arrayOfNulls(size)
        }
    }
}
