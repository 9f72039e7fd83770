/*
 * Obtains a location fix and reports it through LocationCallback. startLocating registers
 * locationListener for the network provider and, in high-accuracy mode with GPS listed, also for
 * GPS. It then schedules timeoutRunnable. onLocationChanged either reports the first fix or keeps
 * the best fix in lastLocation until a GPS fix arrives. Whichever comes first, a qualifying fix or
 * the timeout, calls stopUpdates before reporting. Without any live fix, the timeout falls back to
 * cached last-known positions.
 */
package com.syvonix.mop.plugins.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.R

class LocationClient(
    private val context: Context,
    private val highAccuracy: Boolean,
    private val callback: LocationCallback
) {

    /**
     * Resolved on first use. It stays null if the system service is missing or is not a
     * LocationManager, and startLocating checks for that before anything else.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }
    private var lastLocation: Location? = null
    private var gpsLocation: Location? = null
    /**
     * Handler() binds to the Looper of the thread that constructs the client, so the timeout runs
     * on that thread.
     */
    private val handler = Handler()
    /**
     * Fires TIMEOUT ms after startLocating unless stopUpdates removed it first. locationManager is
     * non-null here because startLocating returns early when it is null.
     */
    private val timeoutRunnable = Runnable {
        stopUpdates()
        if (lastLocation != null) {
            FinAppTrace.d(TAG, "定位超时，从网络定位取结果")
            callback.onSuccess(lastLocation!!)
        } else {
            FinAppTrace.d(TAG, "定位超时，从LastKnownLocation取结果")
            callbackLastKnownLocation(locationManager!!)
        }
    }
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            FinAppTrace.d(
                TAG,
                "onLocationChanged provider:${location.provider}, latitude:${location.latitude}, longitude:${location.longitude}, accuracy:${location.accuracy}, altitude:${location.altitude}, speed:${location.speed}${
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ", verticalAccuracyMeters:${location.verticalAccuracyMeters}"
                    } else {
                        ""
                    }
                }"
            )
            if (location != null) {
                // This reduces to highAccuracy && GPS is listed; only then does the listener wait
                // for a GPS fix instead of reporting the first one.
                if (highAccuracy && (!highAccuracy || locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER))) {
                    //高精度模式且设备支持GPS定位，需要等待GPS定位结果
                    if (highAccuracy && isBetterLocation(location, lastLocation)) {
                        //保存从LocationProvider获取的最优定位，如果超时会使用
                        FinAppTrace.d(TAG, "onLocationChanged location is better")
                        lastLocation = location
                    }
                    // Network fixes only update lastLocation. The run ends on the first GPS fix,
                    // even one not judged better.
                    if (location.provider == LocationManager.GPS_PROVIDER) {
                        //GPS定位成功，停止定位，回调并返回定位结果
                        gpsLocation = location
                        FinAppTrace.d(TAG, "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                        stopUpdates()
                        // When the kept fix came from the network, it is reported with the GPS
                        // fix's altitude, speed and (API 26+) vertical accuracy. Each value is
                        // copied only if the GPS fix has it.
                        if (lastLocation!!.provider != LocationManager.GPS_PROVIDER) {
                            //最优定位不是GPS定位结果时，使用GPS定位的高度、速度等数据
                            lastLocation!!.apply {
                                if (gpsLocation!!.hasAltitude()) {
                                    altitude = gpsLocation!!.altitude
                                }
                                if (gpsLocation!!.hasSpeed()) {
                                    speed = gpsLocation!!.speed
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (gpsLocation!!.hasVerticalAccuracy()) {
                                        verticalAccuracyMeters =
                                            gpsLocation!!.verticalAccuracyMeters
                                    }
                                }
                            }
                        }
                        callback.onSuccess(lastLocation!!)
                    }
                } else {
                    if (!highAccuracy) {
                        //非高精度模式定位，定位成功，结束定位
                        FinAppTrace.d(TAG, "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                    } else {
                        //高精度模式定位，没有gps定位设备，网络定位成功，结束定位
                        FinAppTrace.d(
                            TAG,
                            "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位"
                        )
                    }
                    //结束定位前，需要先移除监听器
                    stopUpdates()
                    // Reports the triggering fix directly; lastLocation plays no part in this
                    // branch.
                    callback.onSuccess(location)
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Decides only which failure message callbackLastKnownLocation sends.
     */
    private fun isAnyProviderEnabled(locationManager: LocationManager): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Each getLastKnownLocation call has its own try block, so an exception from one provider
     * leaves only that value null and the other provider is still queried.
     */
    @SuppressLint("MissingPermission")
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        var gpsLocation: Location? = null
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FinAppTrace.d(TAG, "callbackLastKnownLocation networkLocation:${networkLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FinAppTrace.d(TAG, "callbackLastKnownLocation gpsLocation:${gpsLocation}")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With nothing cached, the message asking to open location services is sent only when both
        // providers are disabled; otherwise onFailure gets no message.
        if (networkLocation == null && gpsLocation == null) {
            FinAppTrace.d(TAG, "callbackLastKnownLocation failure!")
            if (!isAnyProviderEnabled(locationManager)) {
                context.getString(R.string.fin_mop_plugins_open_location_service_tip)
                    .let {
                        FinAppTrace.d(TAG, it)
                        callback.onFailure(it)
                    }
            } else {
                callback.onFailure()
            }
            return
        }
        // A single cached fix is used as is. With both present, isBetterLocation(networkLocation,
        // gpsLocation) chooses the network fix when true, else the GPS fix.
        val bastLocation = if (networkLocation == null) {
            gpsLocation ?: throw NullPointerException()
        } else if (isBetterLocation(networkLocation, gpsLocation)) {
            networkLocation
        } else {
            gpsLocation ?: throw NullPointerException()
        }
        FinAppTrace.d(TAG, "callbackLastKnownLocation bastLocation:${bastLocation}")
        callback.onSuccess(bastLocation)
    }

    /**
     * Both steps are needed. Removing the listener stops further fixes after a timeout, and
     * removing the runnable keeps the timeout from reporting after a fix did.
     */
    private fun stopUpdates() {
        // 关闭定位监听
        locationManager?.removeUpdates(locationListener)
        // 移除超时任务
        handler.removeCallbacks(timeoutRunnable)
    }

    @SuppressLint("MissingPermission")
    fun startLocating() {
        if (locationManager == null) {
            FinAppTrace.e(TAG, "location service is null!")
            callback.onFailure("location service is null!")
            return
        }
        // Clears fixes from an earlier run so they are not reported or merged into this one.
        lastLocation = null
        gpsLocation = null
        val locationSupported: Boolean = if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            // Asks for updates at most every 2000 ms with no minimum distance; one listener serves
            // both providers.
            locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0F, locationListener)
            true
        } else {
            false
        }

        val isGpsLocationSupported = if (highAccuracy && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0F, locationListener)
            true
        } else {
            false
        }
        // The timeout is scheduled only if some provider was registered. If none was, failure is
        // reported at once.
        if (locationSupported || isGpsLocationSupported) {
            handler.postDelayed(timeoutRunnable, TIMEOUT.toLong())
        } else {
            callback.onFailure("all location providers not supported!")
        }
    }

    /**
     * Ends a run from outside without calling any callback method, onCancel included.
     */
    fun stopLocating() {
        stopUpdates()
    }

    companion object {
        const val TAG = "LocationClient"
        /**
         * In milliseconds: 25 * 1000 = 25000 ms, i.e. 25 s.
         */
        const val TIMEOUT = 25 * 1000
    }
}
