package com.syvonix.mop.plugins.maps.map.model

/** A line through the points; width in dp, colorList colours the segments. */
data class Polyline(
    val points: List<LatLng>? = null,
    val color: String? = null,
    val colorList: List<String?>? = null,
    val width: Float? = null,
    val dottedLine: Boolean = false,
    val arrowLine: Boolean = false,
    val arrowIconPath: String? = null,
    val level: String? = null
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Polyline>()
    }
}

/** A circle of radius metres around its centre. */
data class Circle(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Double = 0.0,
    val color: String? = null,
    val fillColor: String? = null,
    val strokeWidth: Float? = null,
    val level: String? = null
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Circle>()
    }
}

/** A closed area through the points. */
data class Polygon(
    val points: List<LatLng>? = null,
    val strokeWidth: Float? = null,
    val strokeColor: String? = null,
    val fillColor: String? = null,
    val zIndex: Float? = null,
    val level: String? = null
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<Polygon>()
    }
}
