/*
 * Gets a single position from the fused location provider and reports it as a Location2 labelled
 * "wgs84". With low accuracy, start() first tries the cached last location and requests live
 * updates only if none exists. With high accuracy, it requests updates directly. Either live
 * request arms a 25-second timeout that stops updates and falls back to the last location. The
 * first update also calls stop(), which removes both the update callback and the pending timeout.
 * This means whichever comes first ends the attempt, and handleLocation builds the result for
 * every success path.
 */
package com.syvonix.mop.plugins.maps.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.mop.plugins.maps.location.client.BaseLocationClient
import com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener
import com.syvonix.mop.plugins.maps.location.model.Location2
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class GoogleLocationClient(context: Context, private val highAccuracy: Boolean, private val callback: LocationCallbackListener) :
        BaseLocationClient(callback) {

    private var fusedClient: FusedLocationProviderClient? = null

    private var locationRequest: LocationRequest? = null

    private var locationCallback: LocationCallback? = null

    /**
     * A Handler() without arguments binds to the calling thread's Looper, so the client must be
     * constructed on a thread that has one.
     */
    private val handler = Handler()

    /**
     * Timeout path: stop updates, then fall back to the cached location, which reports onFail if
     * that is also empty.
     */
    private val timeoutRunnable = Runnable {
        stop()
        fetchLastLocation()
    }

    init {
        fusedClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        locationRequest = LocationRequest.create()
        locationRequest?.apply {
            // Only the first delivery is used, because onLocationResult calls stop() immediately.
            interval = 2000L
            fastestInterval = 1000L
            priority = if (highAccuracy) {
                LocationRequest.PRIORITY_HIGH_ACCURACY
            } else {
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }
        }
        locationCallback = object : LocationCallback() {
            // Any result ends the attempt; a null result falls back to the cached last location.
            override fun onLocationResult(locationResult: LocationResult?) {
                stop()
                if (locationResult != null) {
                    handleLocation(locationResult.lastLocation)
                } else {
                    fetchLastLocation()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        // A null cached location and a failed task both end in onFail with no message.
        fusedClient?.lastLocation?.addOnSuccessListener {
            if (it != null) {
                handleLocation(it)
            } else {
                FinAppTrace.d("GoogleLocationClient", "located failure! ")
                callback.onFail()
            }
        }?.addOnFailureListener {
            FinAppTrace.d("GoogleLocationClient", "located failure! ")
            callback.onFail()
        }
    }

    /**
     * Missing fields become zero, and vertical accuracy is read only on API 26 and above.
     */
    private fun handleLocation(location: Location) {
        val accuracy = if (location.hasAccuracy()) location.accuracy else 0.0f
        val altitude = if (location.hasAltitude()) location.altitude else 0.0
        // m/s
        val speed = if (location.hasSpeed()) location.speed else 0.0f
        var verticalAccuracy = 0.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (location.hasVerticalAccuracy()) {
                verticalAccuracy = location.verticalAccuracyMeters.toDouble()
            }
        }
        // The coordinate type is fixed because platform Location coordinates are WGS84.
        callback.onLocation(
            Location2(
                "wgs84",
                location.latitude,
                location.longitude,
                accuracy,
                altitude,
                speed,
                verticalAccuracy
            )
        )
    }

    @SuppressLint("MissingPermission")
    override fun start() {
        // Low-accuracy path: a cached fix is returned at once without arming the timeout.
        if (!highAccuracy) {
            fusedClient?.lastLocation?.addOnSuccessListener {
                if (it != null) {
                    handleLocation(it)
                } else {
                    fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    // The timeout is armed only when live updates were actually requested.
                    handler.postDelayed(timeoutRunnable, 25000)
                }
            }?.addOnFailureListener {
                FinAppTrace.d("GoogleLocationClient", "located failure! ")
                callback.onFail()
            }
        } else {
            fusedClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            handler.postDelayed(timeoutRunnable, 25000)
        }
    }

    /**
     * Removing the timeout here keeps a late timeout from triggering a second report after a
     * result has been delivered.
     */
    override fun stop() {
        fusedClient?.removeLocationUpdates(locationCallback)
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Only the fused client reference is dropped; the handler and callback objects stay with this
     * instance.
     */
    override fun release() {
        super.release()
        fusedClient = null
    }
}
