/*
 * Wraps the AMap location SDK as a one-shot locator behind BaseLocationClient, turning a fix into
 * a Location2 for the callback listener. The constructor builds the SDK client, configures a
 * single-fix request and registers a listener. start() starts the request. The listener calls
 * stop() as soon as any result arrives, then reports exactly one onLocation or onFail for that
 * result. release() destroys the SDK client and clears the reference, so later start() and stop()
 * calls do nothing.
 */
package com.syvonix.mop.plugins.maps.location

import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.location.client.BaseLocationClient
import com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener
import com.syvonix.mop.plugins.maps.location.model.Location2

class AmapLocationClient(context: Context, highAccuracy: Boolean, callback: LocationCallbackListener) :
        BaseLocationClient(callback) {

    private var client: AMapLocationClient? = null

    init {
        // If the SDK constructor throws, client stays null; the error is logged, shown as a toast
        // and passed to onFail, and every later call becomes a no-op through the safe calls.
        try {
            client = AMapLocationClient(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("AMapLocClient", "高德定位SDK：\n" + e.message)
            Toast.makeText(context, "高德定位SDK：\n" + e.message, Toast.LENGTH_LONG).show()
            callback.onFail(e.message)
        }
        // Configuration runs only when construction succeeded.
        client?.apply {
            val option = AMapLocationClientOption()
            if (highAccuracy) {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            } else {
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            }
            // A single fix per start(), matching the stop() call at the top of the listener.
            option.isOnceLocation = true
            option.isMockEnable = false
            option.isNeedAddress = false
            option.isLocationCacheEnable = true
            option.isSensorEnable = true
            // The 25000 value lines up with the 25-second timeout GoogleLocationClient posts.
            option.httpTimeOut = 25000
            setLocationOption(option)
            setLocationListener { location ->
                stop()
                // A null location or any non-success errorCode goes to onFail with errorInfo,
                // which is null when location is null.
                if (location != null && location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    // Fields the fix lacks are reported as zero, so consumers cannot tell a real 0
                    // from a missing value.
                    val accuracy = if (location.hasAccuracy()) location.accuracy else 0.0f
                    val altitude = if (location.hasAltitude()) location.altitude else 0.0
                    val speed = if (location.hasSpeed()) location.speed else 0.0f
                    var verticalAccuracy = 0.0
                    // verticalAccuracyMeters exists only from API 26, so older devices always
                    // report 0.0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (location.hasVerticalAccuracy()) {
                            verticalAccuracy = location.verticalAccuracyMeters.toDouble()
                        }
                    }
                    // The SDK's own coordType is forwarded, unlike the Google client, which fixes
                    // it to "wgs84".
                    callback.onLocation(
                        Location2(
                            location.coordType,
                            location.latitude,
                            location.longitude,
                            accuracy,
                            altitude,
                            speed,
                            verticalAccuracy
                        )
                    )
                } else {
                    FinAppTrace.d("AMapLocClient", "located failure! " + location?.errorInfo)
                    callback.onFail(location?.errorInfo)
                }
            }
        }
    }

    override fun start() {
        client?.startLocation()
    }

    override fun stop() {
        client?.stopLocation()
    }

    /**
     * The base release runs before the SDK client is destroyed and the reference dropped.
     */
    override fun release() {
        super.release()
        client?.onDestroy()
        client = null
    }
}
