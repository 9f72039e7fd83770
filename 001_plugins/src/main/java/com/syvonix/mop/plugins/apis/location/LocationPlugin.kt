/*
 * Serves the applet "getLocation" call, gated on the "scope.userLocation" scope. The four-argument
 * invoke asks AppletScopeManager for that scope, and only when it is granted does requestLocation
 * run. requestLocation reuses one LocationHelper across calls and turns its four LocationCallback
 * outcomes into a success JSON or one of the failure helpers. onDestroy stops that shared helper,
 * and the three-argument invoke does nothing.
 */
package com.syvonix.mop.plugins.apis.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Build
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
import com.syvonix.mop.plugins.location.CoordinateTransformer
import com.syvonix.mop.plugins.location.LocationCallback
import com.syvonix.mop.plugins.location.LocationHelper
import org.json.JSONObject

class LocationPlugin(context: Context) : AppletApi(context) {

    companion object {
        private const val TAG = "LocationPlugin"
    }

    private val coordinateConverter: CoordinateTransformer by lazy { CoordinateTransformer() }

    private var locationClient: LocationHelper? = null

    private fun requestLocation(event: String, param: JSONObject, callback: ICallback) {
        // org.json's optBoolean gives false when the key is absent or not a boolean, so low
        // accuracy is the default.
        val isHighAccuracy = param.optBoolean("isHighAccuracy")

        // The helper is built on the first request and kept, so later calls and onDestroy reach
        // the same instance; the cast throws if the plugin was created with a non-Activity
        // context.
        if (null == locationClient) {
            locationClient = LocationHelper(context as Activity)
        }
        locationClient!!.requestLocation(isHighAccuracy, object : LocationCallback {

            override fun onSuccess(location: Location) {
                // Raw fix coordinates go through the transformer before being reported, and the
                // payload labels them gcj02.
                val coord = coordinateConverter.transform(location.latitude, location.longitude)

                // Fields the fix lacks are still sent, as zero, so a fix without altitude reports
                // 0.0 rather than omitting the key.
                val accuracy = if (location.hasAccuracy()) location.accuracy else 0F
                val altitude = if (location.hasAltitude()) location.altitude else 0.0
                val speed = if (location.hasSpeed()) location.speed else 0F

                var verticalAccuracy = 0.0
                // verticalAccuracyMeters exists only from API 26 (O), so older devices always
                // report 0.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    verticalAccuracy = location.verticalAccuracyMeters.toDouble()
                }

                val result = JSONObject().apply {
                    put("type", "gcj02")
                    put("latitude", coord.latitude)
                    put("longitude", coord.longitude)
                    put("speed", speed)
                    put("accuracy", accuracy)
                    put("altitude", altitude)
                    put("verticalAccuracy", verticalAccuracy)
                }

                FinAppTrace.d(TAG, "getLocation success: $result")

                callback.onSuccess(result)
            }

            override fun onFailure(msg: String?) {
                FinAppTrace.d(TAG, "getLocation failure: $msg")

                // A null or empty message fails without a payload; otherwise the message is
                // wrapped with the event name.
                if (msg.isNullOrEmpty()) {
                    callback.onFail()
                } else {
                    callback.onFail(apiFail(event, msg))
                }
            }

            override fun onCancel() {
                // A cancelled request is answered as disabled authorization, not as a plain
                // failure.
                disableAuthorized(callback, event)
            }

            override fun onPermissionDenied(deniedPermissions: Array<String>) {
                // The denied permission names are passed on so the caller can see which were
                // refused.
                unauthorized(callback, event, deniedPermissions)
            }
        })
    }

    /** api names that it support
     * @return array of api name
     */
    @SuppressLint("CheckResult")
    override fun apis(): Array<String> {
        return arrayOf(
                "getLocation"
        )
    }

    /** act according to api_name which invoked
     * @param event 事件名
     * @param param 参数
     * @param callback 回调
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke(event=$event, params=$param)")

        val manager = AppletScopeManager(context, appId)
        val bean = AppletScopeBean.getBean(context, "scope.userLocation")
        // An unknown scope ends the call with invalidScope before any permission prompt or
        // location request.
        if (bean == null) {
            invalidScope(callback, event)
            return
        }

        manager.requestScope(bean, object : AppletScopeRequestCallback {
            override fun allow(allow: Boolean) {
                if (allow) {
                    // Only "getLocation" is dispatched after the scope is granted.
                    when (event) {
                        "getLocation" -> requestLocation(event, param, callback)
                    }
                } else {
                    authDeny(callback, event)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // locationClient stays null until the first request, so the safe call skips stopping when
        // nothing was requested.
        locationClient?.stopAll()
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }
}
