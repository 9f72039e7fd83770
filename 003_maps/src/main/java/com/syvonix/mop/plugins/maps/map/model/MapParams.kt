/*
 * These data classes describe one map component so the description can travel in a Bundle.
 * MapParams holds MapStyle, MapSetting and the marker and overlay lists, and all of them extend
 * ParcelableModel. Writing a MapParams to a Parcel therefore runs Java serialization over the
 * whole object, and the models nested in it are written with it rather than one by one. style is
 * the only var and can be swapped on an existing instance. Every other field is fixed at
 * construction, so use copy() to change one.
 */
package com.syvonix.mop.plugins.maps.map.model

/**
 * The map component's attributes: centre, scale, view settings and overlays. A field left null
 * keeps the map's current value on update.
 */
data class MapParams(
    val mapId: String = "",
    val map: String? = null,
    var style: MapStyle? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val scale: Float? = null,
    val minScale: Float? = null,
    val maxScale: Float? = null,
    val rotate: Float? = null,
    val skew: Float? = null,
    val setting: MapSetting? = null,
    val showLocation: Boolean? = null,
    val showCompass: Boolean? = null,
    val showScale: Boolean? = null,
    val enableOverlooking: Boolean? = null,
    val enableZoom: Boolean? = null,
    val enableScroll: Boolean? = null,
    val enableRotate: Boolean? = null,
    val enableSatellite: Boolean? = null,
    val enableTraffic: Boolean? = null,
    val enablePoi: Boolean? = null,
    val enableBuilding: Boolean? = null,
    val enable3D: Boolean? = null,
    val markers: List<Marker>? = null,
    val polyline: List<Polyline>? = null,
    val circles: List<Circle>? = null,
    val polygons: List<Polygon>? = null,
    val includePoints: List<LatLng>? = null
) : ParcelableModel() {
    companion object {
        @JvmField
        val CREATOR = parcelCreator<MapParams>()
    }
}

/** The component's size in dp. */
data class MapStyle(val width: Float? = null, val height: Float? = null) : ParcelableModel() {
    /**
     * The round trip keeps nulls: MapStyle(width = 300f) reads back as width 300f and height null,
     * because the object is serialized whole and not field by field.
     */
    companion object {
        @JvmField
        val CREATOR = parcelCreator<MapStyle>()
    }
}

/** The "setting" object; its values win over the top-level ones of the same name. */
data class MapSetting(
    val showLocation: Boolean? = null,
    val showCompass: Boolean? = null,
    val showScale: Boolean? = null,
    val enableOverlooking: Boolean? = null,
    val enableZoom: Boolean? = null,
    val enableScroll: Boolean? = null,
    val enableRotate: Boolean? = null,
    val enableSatellite: Boolean? = null,
    val enableTraffic: Boolean? = null,
    val rotate: Float? = null,
    val skew: Float? = null
) : ParcelableModel() {
    /**
     * A MapSetting nested in MapParams goes out inside the serialized MapParams. This creator is
     * used only when a MapSetting is parcelled on its own.
     */
    companion object {
        @JvmField
        val CREATOR = parcelCreator<MapSetting>()
    }
}
