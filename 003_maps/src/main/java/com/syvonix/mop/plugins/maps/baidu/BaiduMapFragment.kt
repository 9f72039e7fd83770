/*
 * Hosts a Baidu map in a fragment and applies the component's MapParams to it: the camera, gesture
 * and layer switches, overlays, markers and the user's location. The params come from the fragment
 * arguments that newInstance stores. onViewCreated builds a fresh cluster manager, then
 * applyMapSettings pushes the settings and wires map listeners that report taps, POI taps, region
 * changes and location taps through MapEvents. Location fixes flow from a LocationClient into the
 * map's location layer and lastLocation. The client is stopped when the view is destroyed, and the
 * cluster manager is released in onDestroy.
 */
package com.syvonix.mop.plugins.maps.baidu

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.R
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
import com.syvonix.mop.plugins.maps.marker.createMarker
import com.syvonix.mop.plugins.maps.marker.showInfoWindow
import com.syvonix.mop.plugins.maps.sdk.cluster.manager.BaiduClusterManager
import com.syvonix.mop.plugins.maps.util.ColorParser
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.util.ui.dip

/**
 * 百度地图实现. Baidu zoom levels sit one above the component's scale.
 */
class BaiduMapFragment : SupportMapFragment(), MapFragment {

    /**
     * Read once, on first access. Both `!!` throw if the fragment was built without the "params"
     * argument that newInstance puts in the bundle.
     */
    override val params: MapParams by lazy {
        arguments!!.getParcelable<MapParams>("params")!!
    }

    /**
     * The cast is checked only on first access, and it throws if the hosting activity is of
     * another type.
     */
    override val finAppHomeActivity: FinAppHomeActivity by lazy {
        activity as FinAppHomeActivity
    }

    /**
     * Built on first use with `activity!!`, so it must first be touched while the fragment is
     * attached.
     */
    override val delegate: MapApi by lazy {
        BaiduMapApi(activity!!, params.mapId, this, "mapContext", null)
    }

    /**
     * Assigned only in clearOverlays, so any cluster or marker call before onViewCreated throws.
     * releaseResources guards against this with isInitialized.
     */
    override lateinit var clusterManager: BaiduClusterManager
    /**
     * Read by the cluster click listener. Turning it off stops only the camera move, not the click
     * event.
     */
    private var zoomOnClusterClick = true

    /**
     * Holds only the markers that do not join clustering. Clustered items live in the cluster
     * manager's algorithm.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    override val polylines: MutableList<Overlay> by lazy { mutableListOf<Overlay>() }
    override val circles: MutableList<Overlay> by lazy { mutableListOf<Overlay>() }
    override val polygons: MutableList<Overlay> by lazy { mutableListOf<Overlay>() }
    /**
     * Null until the first usable fix arrives, and reset to null when location is turned off.
     */
    private var lastLocation: LatLng? = null
    private var locationClient: LocationClient? = null

    fun getLastLocation(): LatLng? = lastLocation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: the map-loaded callback and the status-change listener set up by
        // applyMapSettings both use clusterManager.
        clearOverlays()
        applyMapSettings()
    }

    override fun isReady(): Boolean = baiduMap != null

    override fun applyMapSettings() {
        // A null scale becomes 16, is clamped to 3..20, then shifted to zoom 17, and a scale of 25
        // gives 21. Rotate and skew prefer the `setting` value, then the top-level one, then 0.
        // Skew is negated into overlook, so a skew of 30 gives -30.
        val status = MapStatus.Builder()
            .zoom((params.scale ?: 16f).coerceIn(3f, 20f) + 1)
            .rotate((params.setting?.rotate ?: params.rotate ?: 0f).normalizeAngle())
            .overlook(-(params.setting?.skew ?: params.skew ?: 0f))
        // The target is set only when both coordinates are given. Otherwise the map keeps its own
        // centre.
        if (params.latitude != null && params.longitude != null) {
            status.target(com.baidu.mapapi.model.LatLng(params.latitude!!, params.longitude!!))
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status.build()))
        // With neither bound given, max becomes 21 and min becomes 4. Both are clamped before the
        // shift, so the zoom range always stays within 4..21.
        baiduMap.setMaxAndMinZoomLevel((params.maxScale ?: 20f).coerceIn(3f, 20f) + 1, (params.minScale ?: 3f).coerceIn(3f, 20f) + 1)
        // Each switch follows the same precedence: the `setting` value, then the top-level field,
        // then the default. enableBuilding has no `setting` variant.
        setEnableZoom(params.setting?.enableZoom ?: params.enableZoom ?: true)
        setEnableScroll(params.setting?.enableScroll ?: params.enableScroll ?: true)
        setEnableRotate(params.setting?.enableRotate ?: params.enableRotate ?: false)
        setEnableOverlooking(params.setting?.enableOverlooking ?: params.enableOverlooking ?: false)
        setEnableTraffic(params.setting?.enableTraffic ?: params.enableTraffic ?: false)
        setEnableBuilding(params.enableBuilding ?: true)
        setShowCompass(params.setting?.showCompass ?: params.showCompass ?: false)
        setShowScale(params.setting?.showScale ?: params.showScale ?: false)
        setShowLocation(params.setting?.showLocation ?: params.showLocation ?: false)
        // Passing override = true means these lists replace any overlays already drawn.
        params.circles?.let { setCircles(it, true) }
        params.polygons?.let { setPolygons(it, true) }
        params.polyline?.let { setPolylines(it, true) }
        // Satellite and POI are touched only when they differ from the map's defaults, so absent
        // values leave the map as it is.
        if (params.setting?.enableSatellite ?: params.enableSatellite ?: false) {
            setEnableSatellite(true)
        }
        if (params.enablePoi == false) {
            setEnablePoi(false)
        }
        params.includePoints?.let { delegate.includePoints(it) }

        // Markers from params are added only once the map has loaded, and the update event is sent
        // after them.
        baiduMap.setOnMapLoadedCallback {
            params.markers?.let { setMarkers(it, true) }
            MapEvents.notifyUpdated(params.mapId)
        }
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(latLng: com.baidu.mapapi.model.LatLng) {
                MapEvents.notifyTap(params.mapId, latLng.longitude, latLng.latitude)
            }

            override fun onMapPoiClick(poi: MapPoi) {
                MapEvents.notifyPoiTap(params.mapId, poi.name, poi.position.longitude, poi.position.latitude)
            }
        })
        baiduMap.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus) {
                MapEvents.notifyRegionChange(params.mapId, true)
            }

            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
            }

            override fun onMapStatusChange(status: MapStatus) {
            }

            override fun onMapStatusChangeFinish(status: MapStatus) {
                // Converts back to the component's terms. Rotation is normalised, overlook is
                // negated back to skew, and zoom drops by one, so Baidu zoom 17 is reported as
                // scale 16. Event coordinates go longitude first.
                val bounds = status.bound
                MapEvents.notifyRegionChange(
                    params.mapId, false, null, status.rotate.normalizeAngle(), -status.overlook, status.zoom - 1,
                    status.target.longitude, status.target.latitude,
                    bounds.southwest.longitude, bounds.southwest.latitude,
                    bounds.northeast.longitude, bounds.northeast.latitude
                )
                // Reclusters, because the grid cell size depends on the zoom that has just
                // changed.
                clusterManager.onCameraChangeFinish()
            }
        })
        baiduMap.setOnMyLocationClickListener {
            // Sends no event while no fix has arrived yet.
            lastLocation?.let { MapEvents.notifyAnchorPointTap(params.mapId, it.longitude, it.latitude) }
            true
        }
    }

    private fun handleMarkerClick(marker: Marker) {
        val model = MapMarkerUtils.toMapMarker(marker)
        // Uses isInfoWindowEnabled as the "currently shown" state. Shown with a callout display
        // other than ALWAYS means hide, shown with ALWAYS means keep, and not shown means show.
        // The tap event is sent in all three cases.
        val shown = marker.isInfoWindowEnabled
        if (shown && model.callout?.display != "ALWAYS") {
            marker.hideInfoWindow()
        } else if (!shown) {
            showInfoWindow(context!!, params.mapId, model, marker)
        }
        MapEvents.notifyMarkerTap(params.mapId, model.id)
    }

    private fun initClusterListeners() {
        // Plain markers and cluster items shown on their own get the same toggle-and-notify
        // handling. Returning true marks the click as handled.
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
                    // Fits the camera to the bounds of every item in the cluster, with 20 dp of
                    // padding on each side.
                    val builder = LatLngBounds.Builder()
                    cluster.items.forEach { builder.include(com.baidu.mapapi.model.LatLng(it.position.latitude, it.position.longitude)) }
                    val padding = context!!.dip(20)
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(), padding, padding, padding, padding))
                }
                // Cluster defines no hashCode of its own, so the id comes from the object's
                // identity. Every call to getClusters builds new Cluster objects.
                MapEvents.notifyMarkerClusterClick(params.mapId, cluster.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
    }

    override fun clearOverlays() {
        // Listeners are stored on the manager instance, so each new manager must have them
        // registered again.
        clusterManager = BaiduClusterManager(this)
        initClusterListeners()
    }

    override fun setZoomOnClusterClick(enable: Boolean) {
        zoomOnClusterClick = enable
    }

    override val rotation: Float
        get() = if (isReady()) baiduMap.mapStatus.rotate.normalizeAngle() else 0f

    override fun setLogoPosition(logoPosition: Int) {
    }

    override fun applyParams(params: MapParams) {
        MapFragment.MapFragmentDefaults.applyParams(this, params)
    }

    override fun setMinScale(minScale: Float) {
        // Keeps the current max, which is already in Baidu units and so is not shifted again. For
        // example, a minScale of 5 sets min zoom 6.
        baiduMap.setMaxAndMinZoomLevel(baiduMap.maxZoomLevel, minScale.coerceIn(3f, 20f) + 1)
    }

    override fun setMaxScale(maxScale: Float) {
        baiduMap.setMaxAndMinZoomLevel(maxScale.coerceIn(3f, 20f) + 1, baiduMap.minZoomLevel)
    }

    override fun setShowLocation(enable: Boolean) {
        MapFragment.MapFragmentDefaults.setLocationEnabled(this, enable)
    }

    /** The location layer is fed from the Baidu location client while it is on. */
    override fun setLocationEnabled(enable: Boolean) {
        // Any running client is stopped first, so repeated calls never leave two clients polling.
        locationClient?.stop()
        locationClient = null
        baiduMap.isMyLocationEnabled = enable
        if (!enable) {
            lastLocation = null
            return
        }
        val icon = BitmapDescriptorFactory.fromBitmap(
            BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_location_marker)
        )
        // Normal mode with direction shown, using the plugin's own location icon.
        baiduMap.setMyLocationConfiguration(MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, icon))
        locationClient = LocationClient(context).apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // A fix with an exact zero latitude or longitude is treated as no fix and
                    // dropped.
                    if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
                        return
                    }
                    lastLocation = LatLng(location.latitude, location.longitude)
                    // Feeds the accuracy radius and heading along with the position into the
                    // location layer.
                    baiduMap.setMyLocationData(
                        MyLocationData.Builder().accuracy(location.radius).direction(location.direction)
                            .latitude(location.latitude).longitude(location.longitude).build()
                    )
                }
            })
            // Asks for GPS, GCJ-02 coordinates and a fix every 2000 ms.
            locOption = LocationClientOption().apply {
                setOpenGps(true)
                setCoorType("gcj02")
                setScanSpan(2000)
            }
            start()
        }
    }

    override fun setShowCompass(enable: Boolean) {
        baiduMap.uiSettings.isCompassEnabled = enable
    }

    override fun setShowScale(enable: Boolean) {
        mapView.showScaleControl(enable)
    }

    override fun setEnableOverlooking(enable: Boolean) {
        baiduMap.uiSettings.isOverlookingGesturesEnabled = enable
    }

    override fun setEnableZoom(enable: Boolean) {
        baiduMap.uiSettings.isZoomGesturesEnabled = enable
    }

    override fun setEnableScroll(enable: Boolean) {
        baiduMap.uiSettings.isScrollGesturesEnabled = enable
    }

    override fun setEnableRotate(enable: Boolean) {
        baiduMap.uiSettings.isRotateGesturesEnabled = enable
    }

    override fun setEnableSatellite(enable: Boolean) {
        baiduMap.mapType = if (enable) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL
    }

    override fun setEnableTraffic(enable: Boolean) {
        baiduMap.isTrafficEnabled = enable
    }

    override fun setEnablePoi(enable: Boolean) {
        baiduMap.showMapPoi(enable)
    }

    override fun setEnableBuilding(enable: Boolean) {
        baiduMap.isBuildingsEnabled = enable
    }

    override fun setEnable3D(enable: Boolean) {
        baiduMap.isBuildingsEnabled = enable
    }

    override fun moveCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?) {
        // When every argument is null, nothing is animated.
        if (longitude == null && latitude == null && zoom == null && rotate == null && skew == null) {
            return
        }
        val status = baiduMap.mapStatus
        // Starting from the current status keeps every unspecified field. A missing latitude or
        // longitude keeps the current one, so a longitude of 120 alone moves to (current latitude,
        // 120).
        val builder = MapStatus.Builder(status)
            .target(com.baidu.mapapi.model.LatLng(latitude ?: status.target.latitude, longitude ?: status.target.longitude))
        // Clamped like applyMapSettings, so a zoom of 25 becomes Baidu zoom 21.
        zoom?.let { builder.zoom(it.coerceIn(3f, 20f) + 1) }
        rotate?.let { builder.rotate(it.normalizeAngle()) }
        skew?.let { builder.overlook(-it) }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    /** With override, the plain markers and the clustered items go first. */
    override fun setMarkers(markers: List<MapMarker>, override: Boolean) {
        // Override removes the plain markers, and it clears and reclusters only when clustered
        // items exist, so the renderer also drops their markers.
        if (override) {
            this.markers.forEach { it.remove() }
            this.markers.clear()
            if (clusterManager.algorithm.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
            }
        }
        // Markers with joinCluster set go to clustering, and the rest are drawn directly.
        val clusterMarkers = markers.filter { it.joinCluster }
        markers.filterNot { it.joinCluster }.forEach {
            // Each plain marker is first passed to removeMarkers with its own model, then created
            // and tracked in `markers`.
            removeMarkers(listOf(it))
            this.markers.add(createMarker(this, it))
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
            val points = line.points?.map { com.baidu.mapapi.model.LatLng(it.latitude, it.longitude) } ?: return@forEach
            val options = PolylineOptions().points(points)
                .color(ColorParser.parseColorOrDefault(line.color, "#333333"))
                .width(context!!.dip((line.width ?: 3f).coerceAtLeast(0f)))
                .dottedLine(line.dottedLine)
            // colorList adds per-segment colours, each parsed with the same fallback.
            line.colorList?.let { list -> options.colorsValues(list.map { ColorParser.parseColorOrDefault(it, "#333333") }) }
            if (line.arrowLine) {
                // Arrow lines are drawn with the footprint texture.
                options.customTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
            }
            this.polylines.add(baiduMap.addOverlay(options))
        }
    }

    override fun setCircles(circles: List<MapCircle>, override: Boolean) {
        if (override) {
            this.circles.forEach { it.remove() }
            this.circles.clear()
        }
        circles.forEach {
            // The radius is truncated by toInt, so 10.9 becomes 10. Unlike polygons, the stroke
            // width is passed without dp conversion. The fill defaults to fully transparent.
            val options = CircleOptions()
                .center(com.baidu.mapapi.model.LatLng(it.latitude, it.longitude))
                .radius(it.radius.toInt())
                .fillColor(ColorParser.parseColorOrDefault(it.fillColor, "#00000000"))
                .stroke(Stroke((it.strokeWidth ?: 3f).coerceAtLeast(0f).toInt(), ColorParser.parseColorOrDefault(it.color, "#333333")))
            this.circles.add(baiduMap.addOverlay(options))
        }
    }

    override fun setPolygons(polygons: List<MapPolygon>, override: Boolean) {
        if (override) {
            this.polygons.forEach { it.remove() }
            this.polygons.clear()
        }
        polygons.forEach { polygon ->
            val points = polygon.points?.map { com.baidu.mapapi.model.LatLng(it.latitude, it.longitude) } ?: return@forEach
            // The stroke width is converted to dp, a null width gives 3 dp, and the fill defaults
            // to transparent.
            val options = PolygonOptions().points(points)
                .fillColor(ColorParser.parseColorOrDefault(polygon.fillColor, "#00000000"))
                .stroke(Stroke(context!!.dip((polygon.strokeWidth ?: 3f).coerceAtLeast(0f)), ColorParser.parseColorOrDefault(polygon.strokeColor, "#333333")))
            this.polygons.add(baiduMap.addOverlay(options))
        }
    }

    override fun setClustering(enable: Boolean, gridSize: Int) {
        MapFragment.MapFragmentDefaults.setClustering(this, enable, gridSize)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the location client with the view, so no fixes are written into a destroyed map.
        setLocationEnabled(false)
    }

    override fun releaseResources() {
        // The guard is needed because onDestroy can run when onViewCreated never did.
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    companion object {
        fun newInstance(context: Context, params: MapParams): Fragment {
            val fragment = BaiduMapFragment()
            // Stored under "params", the key the lazy `params` property reads back.
            fragment.arguments = Bundle().apply { putParcelable("params", params) }
            return fragment
        }
    }
}
