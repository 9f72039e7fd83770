/*
 * Hosts a Baidu map inside the location-choosing screen and implements ChooseOpenView on top of
 * it: it shows the user's position, drops markers, reports taps and fetches keyword suggestions.
 * The fragment should be built through Factory.create so its map options are set before the map
 * exists. Enabling location starts a LocationClient whose fixes flow into lastLocation, the map's
 * location dot and the listener set through setOnCameraChangeListener. Location client, last fix,
 * marker list and suggestion search are fragment state, and onDestroyView releases them.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.baidumap

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.SupportMapFragment
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.ChooseOpenView
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng

class LocationBaiduMapFragment : SupportMapFragment(), ChooseOpenView<Marker> {

    private var locationClient: LocationClient? = null
    /**
     * Set by setOnCameraChangeListener but fired only from location fixes in startLocating, not
     * from camera movement.
     */
    private var locationListener: ((Double, Double) -> Unit)? = null
    /**
     * Last accepted fix; null until the first valid fix arrives and reset to null when location is
     * disabled, which is what getCurrentLatLng returns.
     */
    private var lastLocation: LatLng? = null

    override val markers: MutableList<Marker> by lazy { ArrayList<Marker>() }
    var suggestionSearch: SuggestionSearch? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap()
    }

    override val locationActivity: LocationActivity
        get() = super.getActivity() as LocationActivity

    override fun setZoomEnabled(enabled: Boolean) {
        baiduMap.uiSettings.isZoomGesturesEnabled = enabled
    }

    override fun refresh() {
        // Remembers whether the location layer was off so the configuration can be applied with it
        // on and the original state restored afterwards.
        var enabled = baiduMap.isMyLocationEnabled
        if (!enabled) {
            baiduMap.isMyLocationEnabled = true
        }

        // always use default location config
        val config = MyLocationConfiguration(null, true, null)
        baiduMap.myLocationConfiguration = config

        if (!enabled) {
            baiduMap.isMyLocationEnabled = false
        }
    }

    override fun setLocationEnabled(enabled: Boolean) {
        if (enabled) {
            baiduMap.isMyLocationEnabled = true
            startLocating()
        } else {
            // Stopping and dropping the client ends the two-second updates; a later enable builds
            // a new client.
            locationClient?.stop()
            locationClient = null
            lastLocation = null

            // clear location circle
            baiduMap.setMyLocationData(MyLocationData.Builder().build())

            baiduMap.isMyLocationEnabled = false
        }
    }

    /**
     * Null latitude, longitude or scale each fall back to the current map status, so callers can
     * change only some of them.
     */
    override fun animateCamera(
        latitude: Double?,
        longitude: Double?,
        scale: Float?
    ) {
        val mapStatus = baiduMap.mapStatus
        val target = mapStatus.target
        // The requested scale is shifted up by one level, so a scale of 15 animates to zoom 16.
        val zoom = scale?.plus(1)
        val builder = MapStatus.Builder()
            .target(com.baidu.mapapi.model.LatLng(latitude ?: target.latitude, longitude ?: target.longitude))
            .zoom(zoom ?: mapStatus.zoom)
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
    }

    /**
     * Only adds a marker with the plugin's pin image at the point and records it in markers so
     * clearMarkers can remove it; the camera position is left unchanged.
     */
    override fun moveCamera(latitude: Double, longitude: Double) {
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        val markerOptions = MarkerOptions()
                .position(com.baidu.mapapi.model.LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        val marker = baiduMap.addOverlay(markerOptions) as Marker
        markers.add(marker)
    }

    override fun clearMarkers() {
        // Each overlay is removed from the map before the list is emptied, otherwise the pins
        // would stay visible with no reference left to remove them.
        markers.forEach { it.remove() }
        markers.clear()
    }

    override fun setOnCameraChangeListener(listener: (Double, Double) -> Unit) {
        locationListener = listener
    }

    override fun setOnMapClickListener(listener: (Double, Double) -> Unit) {
        // A new listener wrapper replaces any earlier one on the map.
        baiduMap.setOnMapClickListener(MapClickListener(listener))
    }

    override fun getCurrentLatLng(): LatLng? = lastLocation

    override fun searchPlaces(
        keyword: String,
        city: String?,
        lng: LatLng?,
        listener: (List<String>) -> Unit
    ) {
        // One search instance is created on first use, and each call binds its own listener to it.
        var search = suggestionSearch
        if (search == null) {
            search = SuggestionSearch.newInstance()
            suggestionSearch = search
        }
        search.setOnGetSuggestionResultListener(SuggestionListener(listener))
        search.requestSuggestion(
            SuggestionSearchOption().apply {
                keyword(keyword)
                // A null city becomes an empty string, and citylimit(false) lets results come from
                // outside that city.
                city(city ?: "")
                citylimit(false)
                // When a position is given it is passed to the search as the location option.
                lng?.let {
                    location(com.baidu.mapapi.model.LatLng(it.latitude, it.longitude))
                }
            }
        )
    }


    private fun startLocating() {
        locationClient = LocationClient(context).apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // Only GPS, network and offline fix types are used; any other type, or a null
                    // location, is ignored and lastLocation keeps its previous value.
                    when (location?.locType) {
                        BDLocation.TypeGpsLocation,
                        BDLocation.TypeNetWorkLocation,
                        BDLocation.TypeOffLineLocation -> {
                            lastLocation = LatLng(location.latitude, location.longitude)
                            val locationData = MyLocationData.Builder()
                                .accuracy(location.radius)
                                .direction(location.direction)
                                .latitude(location.latitude)
                                .longitude(location.longitude)
                                .build()
                            baiduMap.setMyLocationData(locationData)
                            locationListener?.invoke(location.latitude, location.longitude)
                        }
                    }
                }
            })
            val option = LocationClientOption()
            option.setOpenGps(true)
            // Coordinates are requested in gcj02, and the scan span of 2000 ms asks for a fix
            // roughly every two seconds until stop is called.
            option.setCoorType("gcj02")
            option.setScanSpan(2000)
            option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            option.setNeedDeviceDirect(true)
            locOption = option
            start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Reuses the disable path so the location client is stopped and the location dot and last
        // fix are cleared when the view goes away.
        setLocationEnabled(false)
        // Destroying and nulling the search makes the next searchPlaces call create a fresh
        // instance.
        suggestionSearch?.destroy()
        suggestionSearch = null
    }

    private class SuggestionListener(private val listener: (List<String>) -> Unit) : OnGetSuggestionResultListener {
        override fun onGetSuggestionResult(result: SuggestionResult?) {
            // RESULT_NOT_FOUND is treated like success, so the caller receives the suggestion
            // keys, or nothing if allSuggestions is null; any other error is only logged and the
            // listener is never called.
            when (result?.error) {
                SearchResult.ERRORNO.NO_ERROR,
                SearchResult.ERRORNO.RESULT_NOT_FOUND -> {
                    var list = result.allSuggestions?.map { it.key }
                    if (list != null) {
                        listener.invoke(list)
                    }
                }
                else -> {
                    FinAppTrace.d("LocationBaiduMapFragment", "requestInputTips failed:${result?.error}")
                }
            }
        }
    }

    class MapClickListener(private val listener: (Double, Double) -> Unit) : BaiduMap.OnMapClickListener {
        /**
         * Taps on points of interest are deliberately ignored; only plain map taps reach the
         * listener.
         */
        override fun onMapPoiClick(mapPoi: MapPoi) {
        }

        override fun onMapClick(point: com.baidu.mapapi.model.LatLng) {
            listener(point.latitude, point.longitude)
        }
    }

    companion object Factory {
        fun create(): LocationBaiduMapFragment {
            val fragment = LocationBaiduMapFragment()

            val baiduMapOptions = BaiduMapOptions()
            baiduMapOptions.zoomControlsEnabled(false)
            // Zoom buttons are hidden and rotation is disabled before the options are attached to
            // the fragment.
            baiduMapOptions.rotateGesturesEnabled(false) //地图禁止旋转

            // inject the options into the private field of SupportMapFragment
            val clz = LocationBaiduMapFragment::class.java
            val nextClz = clz.superclass!!
            // getDeclaredField looks only at fields declared on the direct superclass, so this
            // relies on LocationBaiduMapFragment extending SupportMapFragment directly and throws
            // NoSuchFieldException if no field by that name exists.
            val field = nextClz.getDeclaredField("b")
            field.isAccessible = true
            field[fragment] = baiduMapOptions
            // Accessibility is switched back off once the value has been written.
            field.isAccessible = false

            return fragment
        }
    }
}
