package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Map models travel inside Bundles as Parcelables; each one is written whole as a Serializable.
 */
abstract class ParcelableModel : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(this)
    }
}

inline fun <reified T : ParcelableModel> parcelCreator(): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = source.readSerializable() as T

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
