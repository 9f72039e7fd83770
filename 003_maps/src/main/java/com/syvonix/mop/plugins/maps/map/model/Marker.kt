package com.syvonix.mop.plugins.maps.map.model

/** A marker of the map component; rotate is in degrees, width and height in dp. */
data class Marker(
    val id: Long = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val title: String? = null,
    val iconPath: String? = null,
    val rotate: Float = 0f,
    val alpha: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val zIndex: Float? = null,
    val anchor: Anchor? = null,
    val callout: Callout? = null,
    val joinCluster: Boolean = false
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Marker>()
    }
}

/** Where the icon sits on the marker's point, as fractions of its width and height. */
data class Anchor(val x: Float = 0.5f, val y: Float = 1f) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Anchor>()
    }
}

/** The bubble above a marker; display "ALWAYS" keeps it shown. Sizes are in dp. */
data class Callout(
    val content: String? = null,
    val color: String? = null,
    val fontSize: Int? = null,
    val borderRadius: Int = 0,
    val borderWidth: Int = 0,
    val borderColor: String? = null,
    val bgColor: String? = null,
    val padding: Int? = null,
    val display: String? = null,
    val textAlign: String? = null,
    val anchorX: Int = 0,
    val anchorY: Int = 0
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Callout>()
    }
}
