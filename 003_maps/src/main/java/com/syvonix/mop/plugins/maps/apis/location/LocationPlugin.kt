/*
 * Exposes location services to applets: apis() advertises only the events whose map backends are
 * detected, and invoke() asks for the user-location scope before dispatching any event. A granted
 * request passes through LocationScopeCallback to one of four starters. chooseLocation and
 * choosePoi open activities for a result and keep the caller's callback in a field until
 * onActivityResult builds the JSON reply and clears it. getLocation lazily creates one
 * LocationProvider, reuses it on later calls and destroys it in onDestroy, while
 * GetLocationCallback turns its outcomes into replies. Baidu's SDK is initialized at construction
 * only when some API picked Baidu.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.mop.plugins.maps.core.MapFeatures
import com.syvonix.mop.plugins.maps.poi.LocationInfo
import com.syvonix.mop.plugins.maps.core.provider.LocationCallbackListener
import com.syvonix.mop.plugins.maps.core.provider.LocationProvider
import com.syvonix.mop.plugins.maps.core.provider.bean.LocationData
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import org.json.JSONObject
import java.util.Locale

class LocationPlugin(context: Context) : AppletApi(context) {
    private var locationProvider: LocationProvider? = null

    // Map SDK backing each API, or null when none is available
    private val chooseLocationSdk by lazy {
        // The first matching branch wins, so Amap is preferred whenever both backends qualify;
        // this case needs both the map and the search SDK.
        when {
            MapMarkerUtils.hasAmapSdk() && MapMarkerUtils.hasAmapSearchSdk() -> "amap"
            MapMarkerUtils.hasBaiduMapSdk() && MapMarkerUtils.hasBaiduSearchSdk() && MapFeatures.hasBaiduLocation() -> "baidu"
            else -> null
        }
    }
    private val openLocationSdk by lazy {
        when {
            // Opening a location only displays a map, so Amap needs just its map SDK here, with no
            // search SDK.
            MapMarkerUtils.hasAmapSdk() -> "amap"
            MapMarkerUtils.hasBaiduMapSdk() && MapFeatures.hasBaiduLocation() -> "baidu"
            else -> null
        }
    }
    private val choosePoiSdk by lazy {
        when {
            // POI choice depends on the location features plus search rather than on the map SDK.
            MapFeatures.hasAmapLocation() && MapMarkerUtils.hasAmapSearchSdk() -> "amap"
            MapFeatures.hasBaiduLocation() && MapMarkerUtils.hasBaiduSearchSdk() -> "baidu"
            else -> null
        }
    }

    @SuppressLint("CheckResult")
    override fun apis(): Array<String> {
        val apis = arrayListOf<String>()
        // getLocation is decided apart from the three lazy fields, so it can be offered even when
        // no map UI backend exists.
        if (MapFeatures.hasAmapLocation() || MapFeatures.hasBaiduLocation() || MapFeatures.hasOtherLocation()) {
            apis.add("getLocation")
        }
        if (chooseLocationSdk != null) {
            apis.add("chooseLocation")
        }
        if (openLocationSdk != null) {
            apis.add("openLocation")
        }
        if (choosePoiSdk != null) {
            apis.add("choosePoi")
        }
        return if (apis.isNotEmpty()) {
            apis.toTypedArray()
        } else {
            emptyArray()
        }
    }

    init {
        // Reading the lazies here forces backend detection during construction; Baidu is set up
        // once with the application context and told to use GCJ02 coordinates.
        if (chooseLocationSdk == "baidu" || openLocationSdk == "baidu" || choosePoiSdk == "baidu") {
            SDKInitializer.initialize(context.applicationContext)
            SDKInitializer.setCoordType(CoordType.GCJ02)
        }
    }

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("LocationPlugin", "invoke(event=$event, params=$param)")

        val scopeManager = AppletScopeManager(context, appId)
        val bean = AppletScopeBean.getBean(context, "scope.userLocation")
        // When no scope bean is found, the caller gets invalidScope at once and no permission
        // request is made.
        if (bean == null) {
            invalidScope(callback, event)
            return
        }
        // The reply comes asynchronously through LocationScopeCallback.allow.
        scopeManager.requestScope(bean, LocationScopeCallback(this, event, param, callback))
    }

    class LocationScopeCallback(
        private val plugin: LocationPlugin,
        private val event: String,
        private val json: JSONObject,
        private val callback: ICallback
    ) : AppletScopeRequestCallback {
        override fun allow(granted: Boolean) {
            if (granted) {
                when (event) {
                    "chooseLocation" -> plugin.startChooseLocation(json, callback)
                    "openLocation" -> plugin.startOpenLocation(json, callback)
                    "getLocation" -> plugin.requestLocation(event, json, callback)
                    "choosePoi" -> plugin.startChoosePoi(callback)
                }
            } else {
                // A refused scope ends the call with authDeny and never reaches the map code.
                authDeny(callback, event)
            }
        }
    }

    private fun startChooseLocation(json: JSONObject, callback: ICallback) {
        // This callback is stored so onActivityResult can answer later; a second call before the
        // result arrives replaces it.
        chooseLocationCallback = callback
        var latitude: Double? = null
        var longitude: Double? = null
        // The has() checks keep a missing coordinate null rather than 0.0, so the activity
        // receives no starting point; a present but non-numeric value becomes 0.0.
        if (json.has("latitude")) {
            latitude = json.optDouble("latitude", 0.0)
        }
        if (json.has("longitude")) {
            longitude = json.optDouble("longitude", 0.0)
        }
        val intent = LocationActivity.createSelectIntent(
            context,
            chooseLocationSdk!!,
            latitude,
            longitude
        )
        callback.startActivityForResult(intent, REQ_CHOOSE_LOCATION)
    }

    private fun startOpenLocation(json: JSONObject, callback: ICallback) {
        // Missing values fall back to coordinates 0.0, 0.0 and zoom scale 16.0.
        val latitude = json.optDouble("latitude", 0.0)
        val longitude = json.optDouble("longitude", 0.0)
        val scale = json.optDouble("scale", 16.0)
        val name = json.optString("name")
        val address = json.optString("address")
        val intent = LocationActivity.createViewIntent(
            context,
            openLocationSdk!!,
            latitude,
            longitude,
            scale,
            name,
            address
        )
        // The activity is started without a result, so success is reported right after launch, not
        // when the user leaves the map.
        context.startActivity(intent)
        callback.onSuccess(null)
    }

    private var chooseLocationCallback: ICallback? = null

    private fun startChoosePoi(callback: ICallback) {
        choosePoiCallback = callback
        val intent = ChoosePoiActivity.newIntent(
            context,
            choosePoiSdk!!
        )
        callback.startActivityForResult(intent, REQ_CHOOSE_POI)
    }

    override fun onDestroy() {
        super.onDestroy()
        locationProvider?.destroy()
        locationProvider = null
    }

    private var choosePoiCallback: ICallback? = null

    /**
     * The request code tells which launch returned; the reply goes to the stored callback, not the
     * callback parameter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        when (requestCode) {
            REQ_CHOOSE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val locationInfo = data?.getParcelableExtra<LocationInfo>("location_info")
                    if (locationInfo == null) {
                        chooseLocationCallback?.onFail()
                        return
                    } else {
                        val json = JSONObject()
                            .put("name", locationInfo.name)
                            .put("address", locationInfo.address)
                            .put("latitude", locationInfo.latitude)
                            .put("longitude", locationInfo.longitude)

                        chooseLocationCallback?.onSuccess(json)
                    }
                } else {
                    // Any result other than RESULT_OK, such as the user backing out, is reported
                    // as "cancel".
                    chooseLocationCallback?.onFail(apiFail("chooseLocation", "cancel"))
                }
                chooseLocationCallback = null
            }
            REQ_CHOOSE_POI -> {
                if (resultCode == Activity.RESULT_OK) {
                    val poi = ChoosePoiActivity.getPoi(data)
                    if (poi == null) {
                        choosePoiCallback?.onFail()
                        return
                    } else {
                        val json = JSONObject()
                        json.put("type", poi.type)
                        // The amount of data grows with type: type 1 yields {type, city}, type 2
                        // adds name, address and coordinates, and other types send only type.
                        if (poi.type == 1 || poi.type == 2) {
                            json.put("city", poi.city)
                        }
                        if (poi.type == 2) {
                            json.put("name", poi.name)
                            json.put("address", poi.address)
                            json.put("latitude", poi.latitude)
                            json.put("longitude", poi.longitude)
                        }
                        choosePoiCallback?.onSuccess(json)
                    }
                } else {
                    choosePoiCallback?.onFail(apiFail("choosePoi", "cancel"))
                }
                choosePoiCallback = null
            }
        }
    }

    private fun requestLocation(event: String, json: JSONObject, callback: ICallback) {
        // An absent isHighAccuracy reads as false.
        val isHighAccuracy = json.optBoolean("isHighAccuracy")
        if (locationProvider == null) {
            // This assumes the plugin's context is an Activity; the provider is built once and
            // reused until onDestroy.
            locationProvider = LocationProvider(context as Activity)
        }
        locationProvider!!.requestLocation(
            isHighAccuracy,
            GetLocationCallback(callback, event)
        )
    }

    class GetLocationCallback(
        private val callback: ICallback,
        private val event: String
    ) : LocationCallbackListener {
        override fun onLocationReceived(location: LocationData) {
            val json = JSONObject()
            // For example, "GCJ02" becomes "gcj02"; a null coordType puts null, which leaves the
            // "type" key out of the JSON.
            val type = location.coordType?.lowercase(Locale.getDefault())
            json.put("type", type)
            json.put("latitude", location.latitude)
            json.put("longitude", location.longitude)
            json.put("speed", location.speed)
            json.put("accuracy", location.accuracy)
            json.put("altitude", location.altitude)
            json.put("verticalAccuracy", location.verticalAccuracy)
            FinAppTrace.d("LocationPlugin", "getLocation success: $json")
            callback.onSuccess(json)
        }

        override fun onLocationFailed(message: String?) {
            FinAppTrace.d("LocationPlugin", "getLocation failure: $message")
            // A null or empty message gives a generic failure; otherwise the message is passed on
            // under the event name.
            if (message.isNullOrEmpty()) {
                callback.onFail()
            } else {
                callback.onFail(apiFail(event, message))
            }
        }

        override fun onAuthDisabled() {
            // The listener reports authorization as turned off, and the caller gets
            // disableAuthorized.
            disableAuthorized(callback, event)
        }

        override fun onPermissionDenied(deniedPermissions: Array<String>) {
            // The denied Android permissions are passed on so the caller can see which ones were
            // refused.
            unauthorized(callback, event, deniedPermissions)
        }
    }

    companion object {
        /**
         * These codes let onActivityResult tell which of the two picker launches returned.
         */
        private const val REQ_CHOOSE_LOCATION = 60472
        private const val REQ_CHOOSE_POI = 20310
    }
}
