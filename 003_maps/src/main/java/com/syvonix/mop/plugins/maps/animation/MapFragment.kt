/*
 * Defines the contract that each map SDK's fragment implements: the map's params, the overlay
 * lists, the map settings, camera moves, overlays and clustering. MapFragmentDefaults holds shared
 * helpers that take the fragment as an argument and work only through the interface. applyParams
 * is the main path: it does nothing until isReady() is true. It then calls the matching setter for
 * each non-null field of the incoming MapParams, adds the overlays and finally moves the camera.
 * The clustering helpers share the fragment's clusterManager and its markers list.
 */
package com.syvonix.mop.plugins.maps.animation

import android.Manifest
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.cluster.manager.ClusterManager
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline

/** 各地图SDK的地图Fragment共同实现的接口 */
interface MapFragment {
    companion object MapFragmentHolder

    /**
     * The fragment's current parameters; applyParams copies a new style into it, and
     * MapFragmentManager matches fragments by its mapId.
     */
    val params: MapParams
    val finAppHomeActivity: FinAppHomeActivity

    /**
     * Used by the helpers below for includePoints and for removing markers by id.
     */
    val delegate: MapApi
    /**
     * Holds markers wrapped as MyClusterItem; addClusterMarkers, removeClusterMarkers and
     * setClustering all work through this instance.
     */
    val clusterManager: ClusterManager<MyClusterItem, *, *>

    fun setZoomOnClusterClick(enable: Boolean)

    /** 覆盖物相关 */
    val markers: MutableList<*>
    /**
     * Like markers, these lists hold overlay objects of an SDK-specific type; clearOverlayLists
     * only empties the lists.
     */
    val polylines: MutableList<*>
    val circles: MutableList<*>
    val polygons: MutableList<*>

    /**
     * When false, applyParams returns at once, so parameters passed before the map is ready are
     * dropped, not queued.
     */
    fun isReady(): Boolean

    fun clearOverlays()

    val rotation: Float

    fun setLogoPosition(logoPosition: Int = 2)

    /** 地图参数 */
    fun applyParams(params: MapParams)

    fun setMinScale(minScale: Float)

    fun setMaxScale(maxScale: Float)

    fun setShowLocation(enable: Boolean)

    fun setLocationEnabled(enable: Boolean)

    fun setShowCompass(enable: Boolean)

    fun setShowScale(enable: Boolean)

    fun setEnableOverlooking(enable: Boolean)

    fun setEnableZoom(enable: Boolean)

    fun setEnableScroll(enable: Boolean)

    fun setEnableRotate(enable: Boolean)

    fun setEnableSatellite(enable: Boolean)

    fun setEnableTraffic(enable: Boolean)

    fun setEnablePoi(enable: Boolean)

    fun setEnableBuilding(enable: Boolean)

    fun setEnable3D(enable: Boolean)

    /** 相机移动 */
    fun moveCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?)

    /** 覆盖物 */
    fun setMarkers(markers: List<Marker>, usePathMoveAnimation: Boolean)

    /**
     * addClusterMarkers calls this before handing the same markers to the cluster manager.
     */
    fun removeMarkers(markers: List<Marker>)

    fun setPolylines(polylines: List<Polyline>, usePathMoveAnimation: Boolean)

    fun setCircles(circles: List<Circle>, usePathMoveAnimation: Boolean)

    fun setPolygons(polygons: List<Polygon>, usePathMoveAnimation: Boolean)

    /** 点聚合 */
    fun setClustering(enable: Boolean, gridSize: Int)

    /** 应用初始设置、释放资源：各SDK的Fragment按需覆盖 */
    fun applyMapSettings() {}

    fun releaseResources() {}

    object MapFragmentDefaults {

        fun clearOverlays(mapFragment: MapFragment) {
            mapFragment.clearOverlays()
        }

        /**
         * Each setting is applied only when a value resolves to non-null, so omitted fields leave
         * the current map state unchanged.
         */
        fun applyParams(mapFragment: MapFragment, params: MapParams) {
            if (!mapFragment.isReady()) {
                return
            }
            // Only style is stored into the fragment's own params; the other fields are pushed
            // straight to setters.
            params.style?.let {
                mapFragment.params.style = it
            }
            params.minScale?.let { mapFragment.setMinScale(it.toFloat()) }
            params.maxScale?.let { mapFragment.setMaxScale(it.toFloat()) }

            // setting中的配置优先于外层同名配置
            (params.setting?.showLocation ?: params.showLocation)?.let { mapFragment.setShowLocation(it) }
            (params.setting?.showCompass ?: params.showCompass)?.let { mapFragment.setShowCompass(it) }
            (params.setting?.showScale ?: params.showScale)?.let { mapFragment.setShowScale(it) }
            (params.setting?.enableOverlooking
                ?: params.enableOverlooking)?.let { mapFragment.setEnableOverlooking(it) }
            (params.setting?.enableZoom ?: params.enableZoom)?.let { mapFragment.setEnableZoom(it) }
            (params.setting?.enableScroll ?: params.enableScroll)?.let { mapFragment.setEnableScroll(it) }
            (params.setting?.enableRotate ?: params.enableRotate)?.let { mapFragment.setEnableRotate(it) }
            (params.setting?.enableSatellite ?: params.enableSatellite)?.let { mapFragment.setEnableSatellite(it) }
            (params.setting?.enableTraffic
                ?: params.enableTraffic)?.let { mapFragment.setEnableTraffic(it) }
            // These three are read only from the top level; setting is not consulted for them.
            params.enablePoi?.let { mapFragment.setEnablePoi(it) }
            params.enableBuilding?.let { mapFragment.setEnableBuilding(it) }
            params.enable3D?.let { mapFragment.setEnable3D(it) }
            // Overlays are applied with path-move animation on, in the order circles, polygons,
            // polylines, markers, before the camera moves.
            params.circles?.let { mapFragment.setCircles(it, true) }
            params.polygons?.let { mapFragment.setPolygons(it, true) }
            params.polyline?.let { mapFragment.setPolylines(it, true) }
            params.markers?.let { mapFragment.setMarkers(it, true) }
            params.includePoints?.let { mapFragment.delegate.includePoints(it) }

            val latitude = params.latitude
            val longitude = params.longitude
            val scale = params.scale
            val rotate = params.setting?.rotate ?: params.rotate
            val skew = params.setting?.skew ?: params.skew
            // Runs on every applyParams call even when all five values are null. Note that
            // longitude comes first in the argument list. Only rotate and skew honour setting.
            mapFragment.moveCamera(longitude, latitude, scale, rotate, skew)
        }

        /** 开启定位前先申请定位权限 */
        fun setLocationEnabled(mapFragment: MapFragment, enable: Boolean) {
            // The permission result arrives through callbacks after go() starts the request. Being
            // denied, or being disallowed by the applet, both switch location off.
            if (enable) {
                askForPermissions(
                    mapFragment.finAppHomeActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                ).onGranted {
                    mapFragment.setLocationEnabled(true)
                }.onDenied {
                    mapFragment.setLocationEnabled(false)
                }.onDisallowByApplet {
                    mapFragment.setLocationEnabled(false)
                }.go()
            } else {
                // Turning location off needs no permission request.
                mapFragment.setLocationEnabled(false)
            }
        }

        fun setEnableRotateDefault(
            mapFragment: MapFragment,
            enable: Boolean
        ) {

        }

        fun setEnableTrafficDefault(
            mapFragment: MapFragment,
            enable: Boolean
        ) {

        }

        /** 将标记点交给点聚合管理 */
        fun addClusterMarkers(mapFragment: MapFragment, markers: List<Marker>) {
            // Markers are first removed through removeMarkers, then each is wrapped with a LatLng
            // built from its own latitude and longitude.
            mapFragment.removeMarkers(markers)

            mapFragment.clusterManager.addItems(markers.map {
                MyClusterItem(
                    LatLng(it.latitude, it.longitude),
                    it
                )
            })
            // Regrouping runs only after all items are added, so the cluster display reflects the
            // whole batch.
            mapFragment.clusterManager.cluster()
        }

        /** 移除普通标记点及点聚合中的标记点 */
        fun removeClusterMarkers(mapFragment: MapFragment, markers: List<Marker>) {
            // For each requested marker, its id is added once per match among the plain markers
            // (compared by MapMarkerUtils.getMarkerId) and once per match among the cluster items;
            // ids that match neither are skipped.
            val list = ArrayList<Long>()
            markers.forEach { marker ->
                // 普通标记点
                (mapFragment.markers
                    .filter { marker.id == MapMarkerUtils.getMarkerId(it) })
                    .forEach { list.add(marker.id) }
                // 点聚合中的标记点
                mapFragment.clusterManager.algorithm.items.filter { it.model.id == marker.id }
                    .forEach { list.add(marker.id) }
            }
            // The delegate is called only when at least one requested marker was found.
            if (list.isNotEmpty()) {
                mapFragment.delegate.removeMarkers(list.toTypedArray(), null)
            }
        }

        fun setClustering(mapFragment: MapFragment, enable: Boolean, gridSize: Int) {
            // The new grid size only takes effect once cluster() regroups the items.
            mapFragment.clusterManager.algorithm.setGridSize(gridSize)
            mapFragment.clusterManager.cluster()
        }

        fun clearOverlayLists(mapFragment: MapFragment) {
            with(mapFragment) {
                markers.clear()
                polylines.clear()
                circles.clear()
                polygons.clear()
            }
        }
    }
}
