/*
 * Hosts an AMap map inside a support fragment and turns MapParams into camera, gesture, overlay
 * and location settings. newInstance packs the params and AMap options into the arguments bundle,
 * and the lazy params property reads them back. On view creation the cluster manager is built
 * first, and then applyMapSettings draws circles, polygons and polylines at once. Markers wait
 * until the map reports it has loaded. Map, camera and cluster callbacks are forwarded to
 * MapEvents under the map id. The markers, polylines, circles and polygons lists hold the SDK
 * overlays this fragment added, so an override call can remove them before drawing new ones.
 */
package com.syvonix.mop.plugins.maps.amap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.webkit.URLUtil
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.SupportMapFragment
import com.amap.api.maps.model.AMapPara
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.animation.MapFragment
import com.syvonix.mop.plugins.maps.animation.MapApi
import com.syvonix.mop.plugins.maps.animation.normalizeAngle
import com.syvonix.mop.plugins.maps.overlay.zindex.applyLayerZIndex
import com.syvonix.mop.plugins.maps.sdk.cluster.manager.AMapClusterManager
import com.syvonix.mop.plugins.maps.cluster.manager.Cluster
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.event.MapEvents
import com.syvonix.mop.plugins.maps.marker.createMarker
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.model.Circle as MapCircle
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker
import com.syvonix.mop.plugins.maps.map.model.Polygon as MapPolygon
import com.syvonix.mop.plugins.maps.util.ColorParser
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.util.ui.dip

/**
 * 高德地图实现
 */
class AMapFragment : SupportMapFragment(), MapFragment {

    /**
     * Read on first access from the "params" entry that createArguments stores. A fragment made
     * without newInstance has no such entry, and the non-null assertions then throw.
     */
    override val params: MapParams by lazy {
        arguments!!.getParcelable<MapParams>("params")!!
    }
    /**
     * Plain alias for params, used throughout the fragment.
     */
    private val mapParams get() = params

    /**
     * The cast throws if the fragment is attached to any other activity type.
     */
    override val finAppHomeActivity: FinAppHomeActivity by lazy {
        activity as FinAppHomeActivity
    }

    /**
     * Built lazily on first use and bound to the current activity. It needs the fragment to be
     * attached by then.
     */
    override val delegate: MapApi by lazy {
        AMapOperator(activity!!, mapParams.mapId, this, "mapContext", null)
    }

    /**
     * Assigned by clearOverlays. Marker, camera and click paths use it directly and would throw if
     * it were still unassigned, so it must be set before applyMapSettings runs.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
    /**
     * When true, tapping a cluster animates the camera to fit the cluster's items.
     */
    private var zoomOnClusterClick = true

    override val markers: MutableList<Marker> by lazy {
        mutableListOf<Marker>()
    }

    override val polylines: MutableList<com.amap.api.maps.model.Polyline> by lazy {
        mutableListOf<com.amap.api.maps.model.Polyline>()
    }
    override val circles: MutableList<Circle> by lazy {
        mutableListOf<Circle>()
    }
    override val polygons: MutableList<Polygon> by lazy {
        mutableListOf<Polygon>()
    }
    /**
     * Last location fix reported while location display is enabled. It stays null after location
     * is disabled.
     */
    private var myLocation: LatLng? = null
    /**
     * Icon given to the location style. The marker click listener compares against it to recognise
     * taps on the user's own position.
     */
    private var myLocationIcon: BitmapDescriptor? = null

    /**
     * Toggles the info window, then always reports the tap. A shown window is hidden unless the
     * callout display is "ALWAYS". A hidden window opens only when the marker has a callout or a
     * title. For example, a shown window with display "ALWAYS" stays open, and the tap is still
     * reported.
     */
    private fun handleMarkerClick(marker: Marker) {
        val infoWindowShown = marker.isInfoWindowShown
        val model = MapMarkerUtils.toMapMarker(marker)
        if (infoWindowShown && model.callout?.display != "ALWAYS") {
            marker.hideInfoWindow()
        } else if (!infoWindowShown && (model.callout != null || model.title != null)) { //有标题或callout才显示info window
            marker.showInfoWindow()
        }
        MapEvents.notifyMarkerTap(mapParams.mapId, MapMarkerUtils.getMarkerId(marker))
    }

    /**
     * 画线
     * @param polyline 线段参数
     */
    private fun drawPolyline(polyline: Polyline) {
        // A polyline without points is skipped, and nothing is added to the polylines list.
        val points = polyline.points ?: return
        // Declared before the options so the async icon callbacks below can reach the overlay once
        // it has been added.
        var polylineOverlay: com.amap.api.maps.model.Polyline? = null

        val options = PolylineOptions()
        val linePoints = points.map {
            com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
        }
        options.setPoints(
            linePoints
        )
        // 设置连接类型
        options.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
        // 设置线头
        options.lineCapType(PolylineOptions.LineCapType.LineCapRound)
        // Falls back to the default grey when the colour is missing or cannot be parsed.
        options.color(ColorParser.parseColorOrDefault(polyline.color, "#333333"))
        // Width defaults to 3 and negative values become 0. The result is then converted with dip,
        // unlike circle strokes, which are used as given.
        val strokeWidth: Float = (polyline.width ?: 3f).coerceAtLeast(0f)
        options.width(context!!.dip(strokeWidth).toFloat())
        // 是否虚线
        options.setDottedLine(polyline.dottedLine)

        // Layer ordering comes only from level here. No explicit zIndex is passed.
        val zIndexOptions = options.applyLayerZIndex(null, polyline.level)

        // Each colour in colorList is parsed separately, and each unparsable entry falls back to
        // the default grey.
        polyline.colorList?.let {
            options.colorValues(it.map { ColorParser.parseColorOrDefault(it, "#333333") })
        }

        // With exactly one colour in the list, that colour also becomes the line's plain colour.
        if (options.colorValues?.size == 1) {
            options.color(options.colorValues.first())
        }

        // footPrintGap 箭头线的间隔大小
        zIndexOptions.setFootPrintGap(context!!.dip(90))

        // 是否展示箭头
        if (polyline.arrowLine) {
            // Network URLs load asynchronously. Any other non-empty value is resolved as a local
            // file through the app config.
            val arrowIconPath = polyline.arrowIconPath
            if(URLUtil.isNetworkUrl(arrowIconPath)) {
                ImageLoader.get(context!!).load(arrowIconPath, object : BitmapCallback{

                    // Runs after the image arrives and pushes the updated options onto the overlay
                    // if it has been added by then.
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        options.setFootPrintTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
                        polylineOverlay?.setOptions(options)
                    }

                    // A failed download still gives the arrows a texture, the bundled footprint
                    // drawable.
                    override fun onLoadFailure() {
                        options.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                        polylineOverlay?.setOptions(options)
                    }
                })
            }else {
                // An empty path, or one the app config cannot resolve, ends in the bundled
                // drawable below.
                val path = if (arrowIconPath.isNullOrEmpty()) {
                    null
                } else {
                    (activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(
                        context,
                        arrowIconPath
                    )
                }
                if (path.isNullOrEmpty()) {
                    options.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                } else {
                    options.setFootPrintTexture(BitmapDescriptorFactory.fromPath(path))
                }
            }
        }

        // The overlay is added with the options as they stand now. A later network image reaches
        // it only through setOptions in the callbacks.
        polylineOverlay = map!!.addPolyline(options)

        polylines.add(polylineOverlay!!)
    }


    companion object {

        /**
         * The only shown way to build this fragment with the arguments that params and the AMap
         * options require.
         */
        fun newInstance(params: MapParams): AMapFragment {
            val fragment = AMapFragment()
            fragment.arguments = fragment.createArguments(params)
            return fragment
        }
    }

    /**
     * Read-only view of the cluster-click zoom flag.
     */
    fun getZoomOnClusterClick(): Boolean {
        return zoomOnClusterClick
    }

    override fun setZoomOnClusterClick(enabled: Boolean) {
        this.zoomOnClusterClick = enabled
    }

    /**
     * Returns the cached fix, or null before the first fix or after location is disabled.
     */
    fun getMyLocation(): LatLng? {
        return myLocation
    }

    fun setMyLocation(myLocation: LatLng?) {
        this.myLocation = myLocation
    }

    /**
     * Builds the initial camera and gesture options. It creates a throwaway SupportMapFragment
     * only to get the arguments bundle holding those options, then adds the params to that same
     * bundle.
     */
    fun createArguments(params: MapParams): Bundle {
        val aMapOptions = AMapOptions()

        // 兼容新版的map
        val rotate = (params.setting?.rotate ?: params.rotate ?: 0f).normalizeAngle()
        // Values under setting win over the legacy top-level fields, with 0 as the last fallback.
        val skew = (params.setting?.skew ?: params.skew ?: 0f)

        // latitude and longitude must be non-null or the assertions throw. Zoom defaults to 16.
        aMapOptions
                .camera(
                        CameraPosition.Builder()
                                .target(com.amap.api.maps.model.LatLng(params.latitude!!, params.longitude!!))
                                .zoom(params.scale ?: 16f)
                                .bearing(rotate)
                                .tilt(skew)
                                .build()
                )

        // Defaults: overlooking and rotation off, zoom and scroll on. Each value is taken from
        // setting first, then from the legacy field.
        val enable3D = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false

        aMapOptions.tiltGesturesEnabled(enable3D)
                .zoomGesturesEnabled(enableZoom)
                .zoomControlsEnabled(false) //隐藏zoom button
                .scrollGesturesEnabled(enableScroll)
                .rotateGesturesEnabled(enableRotate)

        // newInstance is used only to get a bundle filled with aMapOptions. The returned fragment
        // itself is discarded.
        val fragment = SupportMapFragment.newInstance(aMapOptions)
        val bundle = fragment.arguments!!

        bundle.putParcelable("params", params)
        return bundle
    }

    /**
     * Order matters: initMapParams prepares the cluster manager, which applyMapSettings and its
     * listeners use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initMapParams()
        applyMapSettings()
    }

    override fun isReady(): Boolean {
        // The fragment counts as ready once the SDK has created the map object.
        return map != null
    }

    /**
     * 应用新地图设置到旧地图上
     */
    override fun applyMapSettings() {
        // Min and max zoom are each clamped to 3..20 on their own. For example, a minScale of 1
        // becomes 3, and a maxScale of 25 becomes 20.
        super.applyMapSettings()
        var minScale = mapParams.minScale ?: 3f
        minScale = minScale.coerceAtLeast(3f)
        minScale = minScale.coerceAtMost(20f)
        // 设置最小缩放级别
        map.setMinZoomLevel(minScale)

        var maxScale = mapParams.maxScale ?: 20f
        maxScale = maxScale.coerceAtLeast(3f)
        maxScale = maxScale.coerceAtMost(20f)
        // 设置最大缩放级别
        map.setMaxZoomLevel(maxScale)

        val enableTraffic = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.isTrafficEnabled = enableTraffic // 交通信息图层
        val enableBuildings = mapParams.enableBuilding ?: true
        map.showBuildings(enableBuildings)
        //指南针
        val showCompass = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isCompassEnabled = showCompass
        //比例尺
        val showScale = mapParams.setting?.showScale ?: mapParams.showScale ?: false
        map.uiSettings.isScaleControlsEnabled = showScale
        //是否显示我的位置
        val showLocation = mapParams.setting?.showLocation ?: mapParams.showLocation ?: false
        // Goes through setShowLocation, which hands off to MapFragmentDefaults.
        setShowLocation(showLocation)


        // Circles, polygons and polylines replace any existing overlays of their kind at once.
        // Markers wait for the load callback below.
        mapParams.circles?.let {
            setCircles(it, true)
        }

        mapParams.polygons?.let {
            setPolygons(it, true)
        }

        mapParams.polyline?.let {
            setPolylines(it, true)
        }
        val enableSatellite = mapParams.setting?.enableSatellite ?: mapParams.enableSatellite ?: false

        val enablePoi = mapParams.enablePoi ?: true

        // Satellite view and hidden map text are applied only when they differ from the defaults.
        // This method never switches them back.
        if (enableSatellite) {
            map.mapType = AMap.MAP_TYPE_SATELLITE
        }

        if (!enablePoi) {
            map.showMapText(false)
        }

        mapParams.includePoints?.let {
            delegate.includePoints(it)
        }

        // Markers are added only after the map has loaded. The updated event fires after them.
        map.setOnMapLoadedListener {
            mapParams.markers?.let {
                setMarkers(it, true)
            }
            MapEvents.notifyUpdated(mapParams.mapId)
        }

        map.setOnMapClickListener {
            MapEvents.notifyTap(mapParams.mapId, it.longitude, it.latitude)
        }

        // The flag makes the gesture-start region event fire once per camera movement and not on
        // every intermediate change.
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            private var first = true;
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                // 标记移动搜索的gesture改变
                if (first) {
                    first = false
                    MapEvents.notifyRegionChange(mapParams.mapId, true)
                }
            }

            // Resetting the flag arms the start event for the next movement. The final camera
            // state is reported before the clusters are recomputed.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                first = true
                cameraPosition.syncCameraState()
                clusterManager.onCameraChangeFinish()
            }
        })
        // 点击poi点
        map.setOnPOIClickListener {
            MapEvents.notifyPoiTap(mapParams.mapId, it.name, it.coordinate.longitude, it.coordinate.latitude)
        }
    }

    /**
     * Reports the settled camera: normalised bearing, tilt, zoom, the centre, and the south-west
     * and north-east corners of the visible region. Each point is given longitude first.
     */
    fun CameraPosition.syncCameraState() {
        // 规范化旋转角度
        val normalizeBearing = this.bearing.normalizeAngle()

        val center = target

        val projection = map.projection
        val bounds = projection.visibleRegion.latLngBounds

        MapEvents.notifyRegionChange(
                mapParams.mapId,
                false, null, normalizeBearing, tilt, zoom, center.longitude, center.latitude,
                bounds.southwest.longitude, bounds.southwest.latitude,
                bounds.northeast.longitude, bounds.northeast.latitude
        )
    }

    /**
     * Registers every click handler on the current cluster manager. A replacement manager needs
     * them registered again.
     */
    private fun initClusterListeners() {
        // 清空overlay时初始化marker点击监听
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnMarkerClickListener<Marker> {
            // Every branch returns true, so the tap is consumed here.
            override fun onMarkerClick(marker: Marker): Boolean {
                // 点击的是我的位置图标,则触发自定义点击
                if (myLocationIcon != null && marker.icons.firstOrNull() == myLocationIcon) {
                    marker.options.position.let {
                        MapEvents.notifyAnchorPointTap(mapParams.mapId, it.longitude, it.latitude)
                        FinAppTrace.d("AMapFragment", "点击我的位置marker")
                    }
                    return true
                }
                FinAppTrace.d("AMapFragment", "点击不参与聚合的marker")
                handleMarkerClick(marker)
                return true
            }

        })
        // 点击参与聚合的marker
        clusterManager.setOnClusterItemClickListener(object :
                ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(item: Marker): Boolean {
                FinAppTrace.d("AMapFragment", "点击参与聚合的单个marker")
                handleMarkerClick(item)
                return true
            }
        })

        // 点击参与聚合的族marker
        clusterManager.setOnClusterClickListener(object :
                ClusterManager.OnClusterClickListener<MyClusterItem> {
            // Zooms only when zoomOnClusterClick is set. The click event is sent either way.
            override fun onClusterClick(cluster: Cluster<MyClusterItem>): Boolean {
                FinAppTrace.d("AMapFragment", "点击聚合族marker")
                if (zoomOnClusterClick) {
                    FinAppTrace.d("AMapFragment", "聚合族marker散开")
                    // The bounds cover every item in the cluster, and the camera fits them with 20
                    // dp of padding.
                    val builder = LatLngBounds.Builder()
                    val itemList = cluster.items.map {
                        com.amap.api.maps.model.LatLng(it.position.latitude, it.position.longitude)
                    }
                    for (pos in itemList) {
                        builder.include(pos)
                    }
                    val latLngBounds = builder.build()
                    map.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(latLngBounds, context!!.dip(20))
                    )
                }

                // Collects the model id of every item in the cluster for the event.
                val markerids = cluster.items.map {
                    it.model.id
                }

                // The cluster is identified by its hashCode and not by any stable id.
                MapEvents.notifyMarkerClusterClick(
                        mapParams.mapId,
                        cluster.hashCode().toLong(),
                        cluster.position,
                        markerids
                )
                return true
            }
        })

        // 单个聚合的infoWindow点击
        clusterManager.setOnClusterItemInfoWindowClickListener(object :
                ClusterManager.OnClusterItemInfoWindowClickListener<MyClusterItem> {
            override fun onClusterItemInfoWindowClick(item: MyClusterItem) {
                FinAppTrace.d("AMapFragment", "点击参与聚合的单个marker Info window")
                MapEvents.notifyCalloutTap(mapParams.mapId, item.model.id)
            }
        })
        // 未聚合的marker的infoWindow点击
        clusterManager.setOnClusterInfoWindowClickListener(object :
                ClusterManager.OnClusterInfoWindowClickListener<Marker> {
            override fun onClusterInfoWindowClick(item: Marker) {
                FinAppTrace.d("AMapFragment", "点击不参与聚合的marker Info window")
                MapEvents.notifyCalloutTap(mapParams.mapId, MapMarkerUtils.getMarkerId(item))
            }
        })
    }

    /**
     * Replaces the cluster manager with a fresh one and reattaches the listeners, which were
     * registered on the old instance.
     */
    override fun clearOverlays() {
        clusterManager = AMapClusterManager(this)
        initClusterListeners()
    }

    /**
     * Returns 0 before the map exists. Otherwise it returns the current bearing, normalised.
     */
    override val rotation: Float get() {
        if (!isReady()) {
            return 0F
        }
        return map.cameraPosition.bearing.normalizeAngle()
    }

    /**
     * Only types 0, 1 and 2 are applied. Any other value leaves the logo where it is.
     */
    override fun setLogoPosition(type: Int) {
        // 设置高德 logo 的位置
        when (type) {
            0 -> map.uiSettings.logoPosition = 0
            1 -> map.uiSettings.logoPosition = 1
            2 -> map.uiSettings.logoPosition = 2
        }
    }

    /**
     * Uses the same 3..20 clamp as applyMapSettings and writes only when the level changes.
     */
    override fun setMinScale(minScale: Float) {
        var minScale2 = minScale
        minScale2 = minScale2.coerceAtLeast(3f)
        minScale2 = minScale2.coerceAtMost(20f)
        if (map.minZoomLevel != minScale2) {
            map.minZoomLevel = minScale2
        }
    }

    /**
     * Same clamp as setMinScale, applied to the maximum.
     */
    override fun setMaxScale(maxScale: Float) {
        var maxScale2 = maxScale
        maxScale2 = maxScale2.coerceAtLeast(3f)
        maxScale2 = maxScale2.coerceAtMost(20f)
        if (map.maxZoomLevel != maxScale2) {
            map.maxZoomLevel = maxScale2
        }
    }

    /**
     * Enabling installs a 2-second location style and caches fixes. Disabling drops the cached fix
     * and icon.
     */
    override fun setLocationEnabled(enable: Boolean) {
        if (enable) {
            map.setOnMyLocationChangeListener {
                // A fix with latitude or longitude exactly 0.0 is ignored, so myLocation keeps its
                // previous value.
                if (it.latitude != 0.0 && it.longitude != 0.0) {
                    myLocation = LatLng(it.latitude, it.longitude)
                }
            }

            // 检查将要覆盖的定位配置
            val styleConfig = map.myLocationStyle?.myLocationIcon

            val locationStyle = MyLocationStyle()
            locationStyle.interval(2000)
            locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
            locationStyle.strokeWidth(0f)
            locationStyle.strokeColor(Color.TRANSPARENT)
            // 设置定位蓝点精度圆圈的填充颜色的方法。
            locationStyle.radiusFillColor(
                    ContextCompat.getColor(
                    context!!,
                            R.color.fin_mop_plugins_color_location_radius_fill
                    )
            )

            if (styleConfig != null) {
                myLocationIcon = styleConfig
            } else {
                myLocationIcon = BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(
                                activity!!.resources,
                                R.drawable.fin_mop_plugins_map_location_marker
                        )
                )
            }

            locationStyle.myLocationIcon(myLocationIcon)
            map.setMyLocationStyle(locationStyle)
            map.isMyLocationEnabled = true
        } else {
            // 清空缓存点位置
            myLocation = null
            myLocationIcon = null
            // The style is read before location is turned off and applied again afterwards.
            val originStyle = map.myLocationStyle
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
            map.setMyLocationStyle(originStyle)
        }
    }

    /**
     * The setters below write to the SDK only when the requested value differs from the current
     * one.
     */
    override fun setShowCompass(show: Boolean) {
        if (map.uiSettings.isCompassEnabled != show) {
            map.uiSettings.isCompassEnabled = show
        }
    }

    override fun setShowScale(show: Boolean) {
        if (map.uiSettings.isScaleControlsEnabled != show) {
            map.uiSettings.isScaleControlsEnabled = show
        }
    }

    override fun setEnableOverlooking(enable: Boolean) {
        if (map.uiSettings.isTiltGesturesEnabled != enable) {
            map.uiSettings.isTiltGesturesEnabled = enable
        }
    }

    override fun setEnableZoom(enable: Boolean) {
        if (map.uiSettings.isZoomGesturesEnabled != enable) {
            map.uiSettings.isZoomGesturesEnabled = enable
        }
    }

    override fun setEnableScroll(enable: Boolean) {
        if (map.uiSettings.isScrollGesturesEnabled != enable) {
            map.uiSettings.isScrollGesturesEnabled = enable
        }
    }

    override fun setEnableRotate(enable: Boolean) {
        if (map.uiSettings.isRotateGesturesEnabled != enable) {
            map.uiSettings.isRotateGesturesEnabled = enable
        }
    }

    override fun setEnableSatellite(enable: Boolean) {
        val mapType = if (enable) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
        if (map.mapType != mapType) {
            map.mapType = mapType
        }
    }

    override fun setEnableTraffic(enable: Boolean) {
        if (map.isTrafficEnabled != enable) {
            map.isTrafficEnabled = enable
        }
    }

    /**
     * Written on every call, with no comparison against the current state.
     */
    override fun setEnablePoi(enable: Boolean) {
        map.showMapText(enable)
    }

    /**
     * Same call as setEnable3D.
     */
    override fun setEnableBuilding(enable: Boolean) {
        map.showBuildings(enable)
    }

    override fun moveCamera(
            longitude: Double?,
            latitude: Double?,
            scale: Float?,
            rotate: Float?,
            skew: Float?
    ) {
        var longitude = longitude
        var latitude = latitude
        var scale = scale
        var rotate = rotate;
        var skew = skew;
        // Rotation is normalised before the comparison, so an angle equal to the current bearing
        // once normalised causes no move.
        if (rotate != null) {
            rotate = rotate.normalizeAngle()
        }

        // Every argument that is null or already equals the current camera is dropped. The camera
        // animates only if something is left, and missing parts come from the current position.
        val cp = map.cameraPosition
        if (latitude != null && cp.target.latitude == latitude) {
            latitude = null
        }
        if (longitude != null && cp.target.longitude == longitude) {
            longitude = null
        }
        // Scale is clamped before the comparison. For example, a scale of 25 becomes 20, and if
        // the zoom is already 20 it is dropped.
        if (scale != null) {
            scale = scale.coerceAtLeast(3f)
            scale = scale.coerceAtMost(20f)
            if (cp.zoom == scale) {
                scale = null
            }
        }
        if (rotate != null && cp.bearing == rotate) {
            rotate = null
        }
        if (skew != null && cp.tilt == skew) {
            skew = null
        }
        if (latitude != null || longitude != null || scale != null || rotate != null || skew != null) {
            val originCameraCenter = cp.target
            val latitude2 = latitude ?: originCameraCenter.latitude
            val longitude2 = longitude ?: originCameraCenter.longitude

            val latLng = com.amap.api.maps.model.LatLng(latitude2, longitude2)
            val zoom = scale ?: cp.zoom
            val tilt = skew ?: cp.tilt
            val bearing = rotate ?: cp.bearing
            val newCp = CameraPosition(latLng, zoom, tilt, bearing)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(newCp))
        }
    }

    /**
     * With override, all non-cluster markers are removed. Cluster items are cleared and
     * re-clustered only if there are any.
     */
    override fun setMarkers(markers: List<MapMarker>, override: Boolean) {
        if (override) {
            this.markers.forEach {
                it.remove()
            }
            this.markers.clear()
            val clusterBuckets = clusterManager.algorithm
            val clusterItemList = clusterBuckets.items
            if (clusterItemList.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.cluster()
            }
        }
        // An empty list only clears, when override is set.
        if (markers.isEmpty()) {
            return
        }
        // The list is split by joinCluster. Markers that do not join go straight onto the map, and
        // the rest go to the cluster manager.
        val clusterMarkers = markers.filter { it.joinCluster }
        val noClusterMarkerLits = markers.toMutableList()
        noClusterMarkerLits.removeAll(clusterMarkers)
        // 不参与聚合
        noClusterMarkerLits.forEach {
            addMarker(it)
        }
        //参与聚合
        if (clusterMarkers.isNotEmpty()) {
            addClusterMarkers(clusterMarkers)
        }
    }

    /**
     * Calls removeMarkers for the same model before creating the marker, so adding one again does
     * not stack a duplicate.
     */
    fun addMarker(markerOptions: MapMarker): Marker {
        removeMarkers(listOf(markerOptions))
        val marker = createMarker(this, markerOptions)
        markers.add(marker)
        return marker
    }

    /**
     * With override, every polyline drawn before is removed first. Otherwise the new lines are
     * added to the existing ones.
     */
    override fun setPolylines(polylines: List<Polyline>, override: Boolean) {
        if (override) {
            this.polylines.forEach {
                it.remove()
            }
            this.polylines.clear()
        }
        polylines.forEach {
            drawPolyline(it)
        }
    }

    /**
     * Stroke width defaults to 3 with negatives raised to 0. The fill is fully transparent when
     * missing or unparsable.
     */
    override fun setCircles(circles: List<MapCircle>, override: Boolean) {
        if (override) {
            this.circles.forEach {
                it.remove()
            }
            this.circles.clear()
        }
        circles.forEach {
            // 单位为像素
            val strokeWidth: Float = (it.strokeWidth ?: 3f).coerceAtLeast(0f)
            val circleOptions = CircleOptions()
                    .center(com.amap.api.maps.model.LatLng(it.latitude, it.longitude))
                    .strokeColor(ColorParser.parseColorOrDefault(it.color, "#333333"))
                    .fillColor(ColorParser.parseColorOrDefault(it.fillColor, "#00000000"))
                    .radius(it.radius)
                    .strokeWidth(strokeWidth)
            // Layer ordering comes only from level. No explicit zIndex is passed.
            val options = circleOptions.applyLayerZIndex(null, it.level)
            this.circles.add(map.addCircle(options))
        }
    }

    /**
     * Polygons without points are skipped. Stroke width is converted with dip, like polylines.
     */
    override fun setPolygons(polygons: List<MapPolygon>, override: Boolean) {
        if (override) {
            this.polygons.forEach {
                it.remove()
            }
            this.polygons.clear()
        }
        polygons.forEach {
            it.points?.let { points ->
                val strokeWidth: Float = (it.strokeWidth ?: 3f).coerceAtLeast(0f)
                val pol = PolygonOptions()
                        .addAll(
                                points.map {
                                    com.amap.api.maps.model.LatLng(it.latitude, it.longitude)
                                }
                        )
                        // 设置连接类型
                        .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                        .strokeWidth(context!!.dip(strokeWidth).toFloat())
                        .strokeColor(ColorParser.parseColorOrDefault(it.strokeColor, "#333333"))
                        .fillColor(ColorParser.parseColorOrDefault(it.fillColor, "#00000000"))
                // Unlike circles and polylines, polygons pass their own zIndex along with level.
                val options = pol.applyLayerZIndex(it.zIndex, it.level)

                this.polygons.add(map.addPolygon(options))
            }

        }
    }

    /** Builds the cluster manager, with its listeners, before anything is drawn. */
    private fun initMapParams() {
        MapFragment.MapFragmentDefaults.clearOverlays(this)
    }

    /**
     * Delegates to MapFragmentDefaults.
     */
    override fun applyParams(params: MapParams) {
        MapFragment.MapFragmentDefaults.applyParams(this, params)
    }

    override fun setShowLocation(enable: Boolean) {
        MapFragment.MapFragmentDefaults.setLocationEnabled(this, enable)
    }

    /**
     * Maps 3D onto building display, the same as setEnableBuilding.
     */
    override fun setEnable3D(enable: Boolean) {
        map.showBuildings(enable)
    }

    private fun addClusterMarkers(markers: List<MapMarker>) {
        MapFragment.MapFragmentDefaults.addClusterMarkers(this, markers)
    }

    /**
     * Removal goes through MapFragmentDefaults.removeClusterMarkers.
     */
    override fun removeMarkers(markers: List<MapMarker>) {
        MapFragment.MapFragmentDefaults.removeClusterMarkers(this, markers)
    }

    /**
     * Delegates to MapFragmentDefaults with the grid size unchanged.
     */
    override fun setClustering(enable: Boolean, gridSize: Int) {
        MapFragment.MapFragmentDefaults.setClustering(this, enable, gridSize)
    }

    /**
     * Location display is switched off whenever the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setLocationEnabled(false)
    }

    /**
     * The initialization check covers a fragment destroyed before clearOverlays ever ran.
     */
    override fun releaseResources() {
        if (this::clusterManager.isInitialized) {
            clusterManager.release()
        }
        super.releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }
}
