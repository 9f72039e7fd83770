package com.syvonix.mop.plugins

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {
    private val activity = hostActivity()
    private val plugin = LocationPlugin(activity)
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun grant() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun fix(provider: String, lat: Double, lng: Double) = Location(provider).apply {
        latitude = lat; longitude = lng; accuracy = 30f; time = System.currentTimeMillis()
    }

    private fun getLocation(param: String = "{}") = Answer().also { plugin.invoke("app", "getLocation", JSONObject(param), it) }

    @Test
    fun getLocationAnswersGcj02InsideChina() {
        val answer = getLocation()
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9087, 116.3975))
        ShadowLooper.idleMainLooper()
        assertEquals("ok", answer.status)
        val r = answer.result!!
        assertEquals("gcj02", r.getString("type"))
        val moved = FloatArray(1)
        Location.distanceBetween(39.9087, 116.3975, r.getDouble("latitude"), r.getDouble("longitude"), moved)
        assertTrue("moved ${moved[0]} m", moved[0] in 100f..1000f)
    }

    @Test
    fun highAccuracyTimeoutReportsBestFixOutsideChinaUnchanged() {
        val answer = getLocation("{\"isHighAccuracy\":true}")
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.1))
        ShadowLooper.idleMainLooper()
        assertNull("waits for GPS", answer.status)
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(51.5, answer.result!!.getDouble("latitude"), 0.0)
        assertEquals(-0.1, answer.result!!.getDouble("longitude"), 0.0)
    }

    @Test
    fun gpsFixEndsHighAccuracyWithBestFixAndGpsAltitude() {
        val answer = getLocation("{\"isHighAccuracy\":true}")
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.1))
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.6, -0.2).apply { accuracy = 500f; altitude = 42.0 })
        ShadowLooper.idleMainLooper()
        assertEquals(51.5, answer.result!!.getDouble("latitude"), 0.0)
        assertEquals(42.0, answer.result!!.getDouble("altitude"), 0.0)
    }

    @Test
    fun timeoutWithoutFixFallsBackToLastKnownElseFails() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.1))
        val cached = getLocation()
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals(51.5, cached.result!!.getDouble("latitude"), 0.0)

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val none = getLocation()
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals("fail", none.status)
        assertNull(none.result)
    }

    @Test
    fun providersOffOrMissingFailWithReason() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val off = getLocation()
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertEquals("getLocation:fail " + activity.getString(R.string.fin_mop_plugins_open_location_service_tip), off.errMsg)

        shadowOf(locationManager).removeProvider(LocationManager.NETWORK_PROVIDER)
        assertEquals("getLocation:fail all location providers not supported!", getLocation().errMsg)
    }

    @Test
    fun scopeAndPermissionGates() {
        AppletScopeBean.scopes.remove("scope.userLocation")
        try {
            assertEquals("getLocation:fail invalid scope", getLocation().errMsg)
        } finally {
            AppletScopeBean.scopes.add("scope.userLocation")
        }

        AppletScopeManager(activity, "app").setScopeAllowed("scope.userLocation", false)
        assertEquals("getLocation:fail auth deny", getLocation().errMsg)
        AppletScopeManager(activity, "app").setScopeAllowed("scope.userLocation", true)

        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(getLocation().errMsg!!.startsWith("getLocation:fail unauthorized"))

        activity.mAppConfig.isDisableRequestPermissions = true
        assertEquals("getLocation:fail disable authorized", getLocation().errMsg)
    }
}
