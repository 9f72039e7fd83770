/*
 * Adapts the Baidu location SDK to the same one-shot BaseLocationClient contract. The constructor
 * creates the SDK client without a try, so a constructor exception reaches the caller. It sets a
 * single-fix gcj02 request and registers a listener. The listener stops the client first. It then
 * reports success only for three location types and converts speed to m/s so it matches the other
 * clients. Vertical accuracy is always sent as 0.0.
 */
package com.syvonix.mop.plugins.maps.location

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.location.client.BaseLocationClient
import com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener
import com.syvonix.mop.plugins.maps.location.model.Location2

class BaiduLocationClient(context: Context, highAccuracy: Boolean, callback: LocationCallbackListener) :
        BaseLocationClient(callback) {

    private var client: LocationClient? = null

    init {
        client = LocationClient(context.applicationContext)
        val option = LocationClientOption()
        if (highAccuracy) {
            option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        } else {
            option.locationMode = LocationClientOption.LocationMode.Battery_Saving
        }
        // gcj02 coordinates are requested, but the type actually forwarded is whatever
        // location.coorType reports.
        option.setCoorType("gcj02")
        option.SetIgnoreCacheException(true)
        option.setEnableSimulateGps(false)
        option.setIsNeedAltitude(true)
        option.isOnceLocation = true
        option.setIsNeedAddress(false)
        client?.apply {
            locOption = option
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // The qualifier targets the outer client's stop(), halting the SDK before the
                    // result is handled.
                    this@BaiduLocationClient.stop()
                    val locType = location?.locType
                    // Only GPS, offline and network fixes count as success; any other locType,
                    // including null from a null location, goes to onFail with the code in the
                    // message.
                    if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeOffLineLocation || locType == BDLocation.TypeNetWorkLocation) {
                        // location cannot be null here, since a null location makes locType null,
                        // which matches none of the three accepted types.
                        val accuracy = if (location!!.hasRadius()) location.radius else 0.0f
                        val altitude = if (location.hasAltitude()) location.altitude else 0.0
                        // km/h
                        val speed = if (location.hasSpeed()) location.speed else 0.0f
                        // Speed arrives in km/h and is converted to m/s, e.g. 36 km/h → 36 * 1000
                        // / 3600 = 10 m/s.
                        callback.onLocation(
                            Location2(
                                location.coorType,
                                location.latitude,
                                location.longitude,
                                accuracy,
                                altitude,
                                (speed * 1000) / 3600,
                                0.0
                            )
                        )
                    } else {
                        FinAppTrace.d("BaiduLocationClient", "located failure! baidu locType: " + locType)
                        callback.onFail("baidu locType: " + locType)
                    }
                }
            })
        }
    }

    override fun start() {
        client?.start()
    }

    override fun stop() {
        client?.stop()
    }

    /**
     * Only the reference is dropped; later start() and stop() calls then do nothing.
     */
    override fun release() {
        super.release()
        client = null
    }
}
