package com.syvonix.mop.plugins.maps.googlemap

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.StyleSpan
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.animation.MapApi
import com.syvonix.mop.plugins.maps.animation.MapFragment
import com.syvonix.mop.plugins.maps.animation.normalizeAngle
import com.syvonix.mop.plugins.maps.cluster.manager.Cluster
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.event.MapEvents
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Circle as MapCircle
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker
import com.syvonix.mop.plugins.maps.map.model.Polygon as MapPolygon
import com.syvonix.mop.plugins.maps.map.model.Polyline as MapPolyline
import com.syvonix.mop.plugins.maps.marker.MarkerFactory
import com.syvonix.mop.plugins.maps.sdk.cluster.manager.GoogleClusterManager
import com.syvonix.mop.plugins.maps.util.ColorParser
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.util.ui.dip

/**
 * 谷歌地图实现. The map arrives through getMapAsync; until then isReady() is false.
 */
class GoogleMapFragment : SupportMapFragment(), MapFragment {

    override val params: MapParams by lazy {
        arguments!!.getParcelable<MapParams>("params")!!
    }

    override val finAppHomeActivity: FinAppHomeActivity by lazy {
        activity as FinAppHomeActivity
    }

    override val delegate: MapApi by lazy {
        GoogleMapContext(activity!!, params.mapId, this, "mapContext", null)
    }

    lateinit var map: GoogleMap
    override lateinit var clusterManager: GoogleClusterManager
    private var zoomOnClusterClick = true

    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    override val polylines: MutableList<Polyline> by lazy { mutableListOf<Polyline>() }
    override val circles: MutableList<Circle> by lazy { mutableListOf<Circle>() }
    override val polygons: MutableList<Polygon> by lazy { mutableListOf<Polygon>() }
    var lastLocation: LatLng? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getMapAsync {
            map = it
            clearOverlays()
            applyMapSettings()
        }
    }

    override fun isReady(): Boolean = this::map.isInitialized

    override fun applyMapSettings() {
        val target = com.google.android.gms.maps.model.LatLng(params.latitude ?: 0.0, params.longitude ?: 0.0)
        map.setMinZoomPreference((params.minScale ?: 3f).coerceIn(3f, 20f))
        map.setMaxZoomPreference((params.maxScale ?: 20f).coerceIn(3f, 20f))
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    target, params.scale ?: 16f, params.setting?.skew ?: params.skew ?: 0f,
                    (params.setting?.rotate ?: params.rotate ?: 0f).normalizeAngle()
                )
            )
        )
        map.uiSettings.isZoomControlsEnabled = false
        setEnableZoom(params.setting?.enableZoom ?: params.enableZoom ?: true)
        setEnableScroll(params.setting?.enableScroll ?: params.enableScroll ?: true)
        setEnableRotate(params.setting?.enableRotate ?: params.enableRotate ?: false)
        setEnableOverlooking(params.setting?.enableOverlooking ?: params.enableOverlooking ?: false)
        setEnableTraffic(params.setting?.enableTraffic ?: params.enableTraffic ?: false)
        setEnableBuilding(params.enableBuilding ?: true)
        setShowCompass(params.setting?.showCompass ?: params.showCompass ?: false)
        setShowLocation(params.setting?.showLocation ?: params.showLocation ?: false)
        params.circles?.let { setCircles(it, true) }
        params.polygons?.let { setPolygons(it, true) }
        params.polyline?.let { setPolylines(it, true) }
        if (params.setting?.enableSatellite ?: params.enableSatellite ?: false) {
            setEnableSatellite(true)
        }
        params.includePoints?.let { delegate.includePoints(it) }

        map.setOnMapLoadedCallback {
            params.markers?.let { setMarkers(it, true) }
            MapEvents.notifyUpdated(params.mapId)
        }
        map.setOnMapClickListener {
            MapEvents.notifyTap(params.mapId, it.longitude, it.latitude)
        }
        map.setOnPoiClickListener {
            MapEvents.notifyPoiTap(params.mapId, it.name, it.latLng.longitude, it.latLng.latitude)
        }
        map.setOnCameraMoveStartedListener {
            MapEvents.notifyRegionChange(params.mapId, true)
        }
        map.setOnCameraIdleListener {
            val position = map.cameraPosition
            val bounds = map.projection.visibleRegion.latLngBounds
            MapEvents.notifyRegionChange(
                params.mapId, false, null, position.bearing.normalizeAngle(), position.tilt, position.zoom,
                position.target.longitude, position.target.latitude,
                bounds.southwest.longitude, bounds.southwest.latitude,
                bounds.northeast.longitude, bounds.northeast.latitude
            )
            clusterManager.onCameraChangeFinish()
        }
        map.setOnMyLocationClickListener {
            MapEvents.notifyAnchorPointTap(params.mapId, it.longitude, it.latitude)
        }
    }

    private fun handleMarkerClick(marker: Marker) {
        val model = MapMarkerUtils.toMapMarker(marker)
        if (marker.isInfoWindowShown && model.callout?.display != "ALWAYS") {
            marker.hideInfoWindow()
        } else if (!marker.isInfoWindowShown && (model.callout != null || model.title != null)) {
            marker.showInfoWindow()
        }
        MapEvents.notifyMarkerTap(params.mapId, model.id)
    }

    private fun initClusterListeners() {
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            override fun onMarkerClick(marker: Marker): Boolean {
                handleMarkerClick(marker)
                return true
            }
        })
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(item: Marker): Boolean {
                handleMarkerClick(item)
                return true
            }
        })
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<MyClusterItem> {
            override fun onClusterClick(cluster: Cluster<MyClusterItem>): Boolean {
                if (zoomOnClusterClick) {
                    val builder = LatLngBounds.Builder()
                    cluster.items.forEach { builder.include(com.google.android.gms.maps.model.LatLng(it.position.latitude, it.position.longitude)) }
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), context!!.dip(20)))
                }
                MapEvents.notifyMarkerClusterClick(params.mapId, cluster.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
        clusterManager.setOnClusterItemInfoWindowClickListener(object : ClusterManager.OnClusterItemInfoWindowClickListener<MyClusterItem> {
            override fun onClusterItemInfoWindowClick(item: MyClusterItem) {
                MapEvents.notifyCalloutTap(params.mapId, item.model.id)
            }
        })
        clusterManager.setOnClusterInfoWindowClickListener(object : ClusterManager.OnClusterInfoWindowClickListener<Marker> {
            override fun onClusterInfoWindowClick(item: Marker) {
                MapEvents.notifyCalloutTap(params.mapId, MapMarkerUtils.getMarkerId(item))
            }
        })
    }

    override fun clearOverlays() {
        clusterManager = GoogleClusterManager(this)
        initClusterListeners()
    }

    override fun setZoomOnClusterClick(enable: Boolean) {
        zoomOnClusterClick = enable
    }

    override val rotation: Float
        get() = if (isReady()) map.cameraPosition.bearing.normalizeAngle() else 0f

    override fun setLogoPosition(logoPosition: Int) {
    }

    override fun applyParams(params: MapParams) {
        MapFragment.MapFragmentDefaults.applyParams(this, params)
    }

    override fun setMinScale(minScale: Float) {
        map.setMinZoomPreference(minScale.coerceIn(3f, 20f))
    }

    override fun setMaxScale(maxScale: Float) {
        map.setMaxZoomPreference(maxScale.coerceIn(3f, 20f))
    }

    override fun setShowLocation(enable: Boolean) {
        MapFragment.MapFragmentDefaults.setLocationEnabled(this, enable)
    }

    override fun setLocationEnabled(enable: Boolean) {
        if (enable) {
            map.setOnMyLocationChangeListener {
                if (it.latitude != 0.0 && it.longitude != 0.0) {
                    lastLocation = LatLng(it.latitude, it.longitude)
                }
            }
        } else {
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
        }
        map.isMyLocationEnabled = enable
    }

    override fun setShowCompass(enable: Boolean) {
        map.uiSettings.isCompassEnabled = enable
    }

    override fun setShowScale(enable: Boolean) {
    }

    override fun setEnableOverlooking(enable: Boolean) {
        map.uiSettings.isTiltGesturesEnabled = enable
    }

    override fun setEnableZoom(enable: Boolean) {
        map.uiSettings.isZoomGesturesEnabled = enable
    }

    override fun setEnableScroll(enable: Boolean) {
        map.uiSettings.isScrollGesturesEnabled = enable
    }

    override fun setEnableRotate(enable: Boolean) {
        map.uiSettings.isRotateGesturesEnabled = enable
    }

    override fun setEnableSatellite(enable: Boolean) {
        map.mapType = if (enable) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
    }

    override fun setEnableTraffic(enable: Boolean) {
        map.isTrafficEnabled = enable
    }

    override fun setEnablePoi(enable: Boolean) {
    }

    override fun setEnableBuilding(enable: Boolean) {
        map.isBuildingsEnabled = enable
    }

    override fun setEnable3D(enable: Boolean) {
        map.isBuildingsEnabled = enable
    }

    override fun moveCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?) {
        if (longitude == null && latitude == null && zoom == null && rotate == null && skew == null) {
            return
        }
        val cp = map.cameraPosition
        val target = com.google.android.gms.maps.model.LatLng(latitude ?: cp.target.latitude, longitude ?: cp.target.longitude)
        map.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(target, zoom?.coerceIn(3f, 20f) ?: cp.zoom, skew ?: cp.tilt, rotate?.normalizeAngle() ?: cp.bearing)
            )
        )
    }

    /** With override, the plain markers and the clustered items go first. */
    override fun setMarkers(markers: List<MapMarker>, override: Boolean) {
        if (override) {
            this.markers.forEach { it.remove() }
            this.markers.clear()
            if (clusterManager.algorithm.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
            }
        }
        val clusterMarkers = markers.filter { it.joinCluster }
        markers.filterNot { it.joinCluster }.forEach {
            removeMarkers(listOf(it))
            this.markers.add(MarkerFactory.createMarker(this, it))
        }
        if (clusterMarkers.isNotEmpty()) {
            MapFragment.MapFragmentDefaults.addClusterMarkers(this, clusterMarkers)
        }
    }

    override fun removeMarkers(markers: List<MapMarker>) {
        MapFragment.MapFragmentDefaults.removeClusterMarkers(this, markers)
    }

    override fun setPolylines(polylines: List<MapPolyline>, override: Boolean) {
        if (override) {
            this.polylines.forEach { it.remove() }
            this.polylines.clear()
        }
        polylines.forEach { line ->
            val points = line.points?.map { com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude) } ?: return@forEach
            val options = PolylineOptions().addAll(points)
                .color(ColorParser.parseColorOrDefault(line.color, "#333333"))
                .width(context!!.dip((line.width ?: 3f).coerceAtLeast(0f)).toFloat())
            if (line.dottedLine) {
                options.pattern(listOf(Dot(), Gap(context!!.dip(4).toFloat())))
            }
            line.colorList?.let { list -> options.addAllSpans(list.map { StyleSpan(ColorParser.parseColorOrDefault(it, "#333333")) }) }
            this.polylines.add(map.addPolyline(options))
        }
    }

    override fun setCircles(circles: List<MapCircle>, override: Boolean) {
        if (override) {
            this.circles.forEach { it.remove() }
            this.circles.clear()
        }
        circles.forEach {
            val options = CircleOptions()
                .center(com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude))
                .radius(it.radius)
                .strokeColor(ColorParser.parseColorOrDefault(it.color, "#333333"))
                .fillColor(ColorParser.parseColorOrDefault(it.fillColor, "#00000000"))
                .strokeWidth((it.strokeWidth ?: 3f).coerceAtLeast(0f))
            this.circles.add(map.addCircle(options))
        }
    }

    override fun setPolygons(polygons: List<MapPolygon>, override: Boolean) {
        if (override) {
            this.polygons.forEach { it.remove() }
            this.polygons.clear()
        }
        polygons.forEach { polygon ->
            val points = polygon.points?.map { com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude) } ?: return@forEach
            val options = PolygonOptions().addAll(points)
                .strokeWidth(context!!.dip((polygon.strokeWidth ?: 3f).coerceAtLeast(0f)).toFloat())
                .strokeColor(ColorParser.parseColorOrDefault(polygon.strokeColor, "#333333"))
                .fillColor(ColorParser.parseColorOrDefault(polygon.fillColor, "#00000000"))
                .zIndex(polygon.zIndex ?: 0f)
            this.polygons.add(map.addPolygon(options))
        }
    }

    override fun setClustering(enable: Boolean, gridSize: Int) {
        MapFragment.MapFragmentDefaults.setClustering(this, enable, gridSize)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (isReady()) {
            setLocationEnabled(false)
        }
    }

    override fun releaseResources() {
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    companion object {
        fun newInstance(params: MapParams): Fragment {
            val fragment = GoogleMapFragment()
            fragment.arguments = Bundle().apply { putParcelable("params", params) }
            return fragment
        }
    }
}
