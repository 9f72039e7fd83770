/*
 * Shows an AMap map for picking a location and implements ChooseOpenView on top of it.
 * Factory.create builds the fragment with the zoom buttons and rotate gestures off, and
 * onViewCreated sets up the map and the marker click handler. The host then drives the fragment
 * through calls that move the camera, add or clear pin markers, switch the my-location layer and
 * register click or location callbacks. Pin markers are kept in markers so clearMarkers can take
 * them off the map. Place suggestions go through one Inputtips instance, built on first use, whose
 * listener is bound again for each search and detached in onDestroyView.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.baidumap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.SupportMapFragment
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.ChooseOpenView
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.map.model.LatLng as MopLatLng

class LocationAMapFragment : SupportMapFragment(), ChooseOpenView<Marker> {
    /**
     * Holds every marker that moveCamera adds; within this class, only clearMarkers removes them.
     */
    override val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    /**
     * Stays null until the first searchPlaces call and is kept after that, which is why
     * onDestroyView reaches it with a null-checked call.
     */
    var inputtips: Inputtips? = null

    /**
     * The cast is unchecked, so it throws ClassCastException if the host activity is not a
     * LocationActivity.
     */
    override val locationActivity: LocationActivity
        get() = activity as LocationActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap()
        // 标记点击事件已消费，不做其他处理
        map.setOnMarkerClickListener(MarkerClickListener)
    }

    override fun refresh() {
        // Replaces the my-location style with a custom icon, the rotate-without-centring type,
        // updates every 2000 ms and an accuracy circle with no border.
        map.setMyLocationStyle(
            MyLocationStyle().apply {
                // 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
                interval(2000)
                // 设置定位的图标。
                myLocationIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(
                            resources,
                            R.drawable.fin_mop_plugins_map_location_marker
                        )
                    )
                )
                // 设置定位蓝点的Style
                myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
                // 设置定位点、范围圆的边框样式固定宽度，单位为像素
                strokeWidth(0f)
                // 设置定位点、范围圆的边框样式固定颜色
                strokeColor(Color.TRANSPARENT)
                // 设置定位范围圆的填充颜色
                radiusFillColor(ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill))
            }
        )
    }

    override fun setLocationEnabled(enabled: Boolean) {
        map.isMyLocationEnabled = enabled
    }

    override fun setZoomEnabled(enabled: Boolean) {
        map.uiSettings.isZoomGesturesEnabled = enabled
    }

    /**
     * Each null argument keeps the current camera value, and tilt and bearing are always kept. For
     * example, lat 30.0 with lng and zoom null animates to latitude 30.0 at the current longitude
     * and zoom.
     */
    override fun animateCamera(lat: Double?, lng: Double?, zoom: Float?) {
        map.run {
            val position = cameraPosition
            animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        LatLng(lat ?: position.target.latitude, lng ?: position.target.longitude),
                        zoom ?: position.zoom,
                        position.tilt,
                        position.bearing
                    )
                )
            )
        }
    }

    /**
     * Leaves the camera where it is and adds a pin marker at the given point, recording it in
     * markers so clearMarkers can remove it later.
     */
    override fun moveCamera(latitude: Double, longitude: Double) {
        val centerBitmap: Bitmap =
            BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        val markerOptions = MarkerOptions()
            .position(LatLng(latitude, longitude))
            .icon(BitmapDescriptorFactory.fromBitmap(centerBitmap))
        map.addMarker(markerOptions).apply {
            markers.add(this)
        }
    }

    override fun clearMarkers() {
        // Each marker is removed from the map before the list is emptied, because clearing the
        // list first would leave them drawn with no reference to them.
        markers.forEach { marker -> marker.remove() }
        markers.clear()
    }

    override fun setOnCameraChangeListener(listener: (lat: Double, lng: Double) -> Unit) {
        // Registers a my-location change listener, so the callback receives the coordinates of
        // each my-location update.
        map.setOnMyLocationChangeListener(MyLocationChangeListener(listener))
    }

    override fun setOnMapClickListener(listener: (lat: Double, lng: Double) -> Unit) {
        map.setOnMapClickListener(MapClickListener(listener))
    }

    override fun getCurrentLatLng(): MopLatLng? {
        // Returns null whenever map.myLocation is null.
        map.myLocation?.run {
            return MopLatLng(latitude, longitude)
        }
        return null
    }

    override fun searchPlaces(
        keyword: String,
        city: String?,
        center: MopLatLng?,
        listener: (List<String>) -> Unit
    ) {
        // The Inputtips instance is built once and reused, and each call binds its own listener,
        // so the results of this search reach this call's listener.
        if (inputtips == null) {
            inputtips = Inputtips(locationActivity, null)
        }
        inputtips!!.setInputtipsListener(InputtipsCallback(listener))
        InputtipsQuery(keyword, city).apply {
            // 限制是否在当前城市内搜索。
            this.cityLimit = false
            if (null != center) {
                // 设置Suggestion的当前位置，便于算法优化中心位置与城市位置，提高搜索效果。
                this.location = LatLonPoint(center.latitude, center.longitude)
            }
            inputtips!!.query = this
        }
        // 请求异步提示。完成后回调
        inputtips!!.requestInputtipsAsyn()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turns off the my-location layer and detaches the listener that searchPlaces bound.
        setLocationEnabled(false)
        inputtips?.setInputtipsListener(null)
    }

    /**
     * One stateless object, shared by every fragment instance.
     */
    private object MarkerClickListener : AMap.OnMarkerClickListener {
        override fun onMarkerClick(marker: Marker): Boolean {
            return true
        }
    }

    private class MapClickListener(private val listener: (lat: Double, lng: Double) -> Unit) :
        AMap.OnMapClickListener {
        override fun onMapClick(latLng: LatLng) {
            listener(latLng.latitude, latLng.longitude)
        }
    }

    private class MyLocationChangeListener(private val listener: (lat: Double, lng: Double) -> Unit) :
        AMap.OnMyLocationChangeListener {
        override fun onMyLocationChange(location: Location) {
            listener(location.latitude, location.longitude)
        }
    }

    private class InputtipsCallback(private val listener: (List<String>) -> Unit) :
        Inputtips.InputtipsListener {
        override fun onGetInputtips(tips: List<Tip>?, rCode: Int) {
            // 1000 表示请求成功
            if (rCode == 1000) {
                // Passes on only the tip names, in the order the service returned them. On any
                // other code the listener is never called, so the caller gets no result for that
                // search.
                listener(tips!!.map { it.name })
            } else {
                FinAppTrace.d("LocationAMapFragment", "requestInputTips failed:$rCode")
            }
        }
    }

    companion object Factory {
        fun create(): LocationAMapFragment {
            val fragment = LocationAMapFragment()
            val options = AMapOptions().apply {
                // 设置不显示默认缩放按钮
                zoomControlsEnabled(false)
                rotateGesturesEnabled(false)
            }
            // The options travel in the arguments Bundle built by newInstance, so this subclass
            // can be created with its own constructor and still receive them.
            fragment.arguments = SupportMapFragment.newInstance(options).arguments
            return fragment
        }
    }
}
