/*
 * Checks the location plug-in's getLocation, chooseLocation, choosePoi and openLocation calls, the
 * two location clients, and the navigation-app chooser, all under Robolectric. Each test gets a
 * fresh host activity and plug-in. Only tests that need them call grant and fix for permissions
 * and a simulated GPS fix, so the remaining tests reach the refusal and timeout paths. Answers
 * arrive through Answer, which also records the activities started for a result. Those activities
 * are opened with Robolectric, settled and clicked, and their results are passed back to
 * onActivityResult as the host would. The navigation tests install packages in the shadow package
 * manager and read the route intents that the chooser starts.
 */
package com.syvonix.mop.plugins.maps.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.apis.location.LocationPlugin
import com.syvonix.mop.plugins.maps.location.chooseopen.ChooseOpenView
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationAdapter
import com.syvonix.mop.plugins.maps.location.client.LocationCallbackListener
import com.syvonix.mop.plugins.maps.location.model.Location2
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.mop.plugins.maps.util.NavigationLauncher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {

    /** The host's answer channel: records answers and the activities the plug-in starts. */
    class Answer : ICallback {
        /**
         * The last success result; it stays null when onSuccess is called with null, which is why
         * succeeded is kept separately.
         */
        var ok: JSONObject? = null
        var succeeded = false
        var failed: JSONObject? = null
        /**
         * Set only by the no-argument onFail, which carries no errMsg.
         */
        var failedPlain = false
        /**
         * Each startActivityForResult call in order, as intent and request code; tests open these
         * intents themselves.
         */
        val started = mutableListOf<Pair<Intent, Int>>()
        override fun onSuccess(result: JSONObject?) { succeeded = true; ok = result }
        override fun onFail() { failedPlain = true }
        override fun onFail(result: JSONObject?) { failed = result }
        override fun onCancel() {}
        /**
         * Plain starts are dropped here, so a test that needs such an intent reads it from the
         * host activity's shadow instead.
         */
        override fun startActivity(intent: Intent) {}
        override fun startActivityForResult(intent: Intent, requestCode: Int) { started += intent to requestCode }
        /**
         * Null when no failure with a result has arrived; getString throws if the failure JSON has
         * no errMsg.
         */
        val errMsg get() = failed?.getString("errMsg")
    }

    private lateinit var host: FinAppHomeActivity
    private lateinit var plugin: LocationPlugin
    private val cb = Answer()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
        plugin = LocationPlugin(host)
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * The default point is the one the chooseLocation tests expect nearby places around; accuracy
     * 12 is what getLocation's answer is checked against.
     */
    private fun fix(lat: Double = 39.9087, lng: Double = 116.3975) {
        val lm = host.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 12f; time = System.currentTimeMillis()
        })
    }

    /**
     * Runs everything already posted to the main looper, without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs posted work, then lays the screen out so lists bind their rows. */
    private fun settle(a: Activity) {
        // Two rounds of idle and layout, then a last idle for work that the final layout posted.
        repeat(2) {
            idle()
            a.window.decorView.run {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
        }
        idle()
    }

    /**
     * An enabled package entry is enough for the chooser to see that map app as installed.
     */
    private fun installApp(pkg: String) = shadowOf(host.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
    })

    /**
     * Depth-first search for a TextView whose whole text equals the given string; it returns null
     * when there is none.
     */
    private fun findText(v: View, text: String): TextView? = when (v) {
        is TextView -> v.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    private fun tapSheet(title: String) {
        // The latest dialog is the chooser sheet; !! fails the test when no entry has that label.
        findText(ShadowDialog.getLatestDialog().window!!.decorView, title)!!.performClick()
        idle()
    }

    private fun rowText(rv: RecyclerView, position: Int, id: Int) =
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)!!.text.toString()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle(it) }

    @Test
    fun getLocationAnswersTheFixOnGcj02() {
        // Permissions and a WGS-84 fix at 31.2304,121.4737 are in place before the call, so the
        // plug-in can answer without waiting.
        grant(); fix(31.2304, 121.4737)
        plugin.invoke("app1", "getLocation", JSONObject().put("isHighAccuracy", true), cb)
        idle()
        val r = cb.ok!!
        assertEquals("gcj02", r.getString("type"))
        // The answer is expected to be shifted from the WGS-84 fix 31.2304,121.4737 to about
        // 31.22846,121.47822, checked to within 1e-5.
        assertEquals(31.22846, r.getDouble("latitude"), 1e-5)
        assertEquals(121.47822, r.getDouble("longitude"), 1e-5)
        // Accuracy is expected unchanged from the simulated fix's 12 metres.
        assertEquals(12.0, r.getDouble("accuracy"), 1e-6)
    }

    @Test
    fun baiduClientAnswersGcj02AndGoogleClientTheDeviceFix() {
        grant(); fix(31.2304, 121.4737)
        val got = mutableListOf<Location2>()
        val listener = object : LocationCallbackListener {
            override fun onLocation(location: Location2) { got += location }
            override fun onFail(message: String?) { throw AssertionError(message) }
        }
        // Both clients share one listener, which appends each location, so the asserts expect the
        // Baidu client's answer first and the Google client's second.
        BaiduLocationClient(host, false, listener).start()
        GoogleLocationClient(host, true, listener).start()
        idle()
        assertEquals(listOf("gcj02", "wgs84"), got.map { it.coordType })
        // Rounds to five decimals so whole lists compare exactly: for example, 31.228461 becomes
        // 31.22846.
        assertEquals(listOf(31.22846, 31.2304), got.map { Math.round(it.latitude * 1e5) / 1e5 })
        assertEquals(listOf(121.47822, 121.4737), got.map { Math.round(it.longitude * 1e5) / 1e5 })
    }

    @Test
    fun googleClientFailsWhenItsLastLocationLookupFails() {
        // no permission: the fused client's last-location task fails
        var failed = false
        GoogleLocationClient(host, false, object : LocationCallbackListener {
            override fun onLocation(location: Location2) { throw AssertionError(location) }
            override fun onFail(message: String?) { failed = true }
        }).start()
        idle()
        // The listener must get onFail and no location.
        assertTrue(failed)
    }

    @Test
    fun getLocationRefusalsAndTimeoutAnswerAsTheHostSays() {
        // The scope is refused only for the app id "refusing"; the later calls use app1, which
        // this refusal does not touch.
        AppletScopeManager(host, "refusing").setScopeAllowed("scope.userLocation", false)
        plugin.invoke("refusing", "getLocation", JSONObject(), cb)
        assertEquals("getLocation:fail auth deny", cb.errMsg)

        val denied = Answer()
        plugin.invoke("app1", "getLocation", JSONObject(), denied)
        // No permissions are granted yet, so app1 is refused; only the message prefix is checked.
        assertTrue(denied.errMsg!!.startsWith("getLocation:fail unauthorized"))

        // With permission requests disabled, the plug-in must answer a different error instead of
        // asking.
        host.mAppConfig.isDisableRequestPermissions = true
        val disallowed = Answer()
        plugin.invoke("app1", "getLocation", JSONObject(), disallowed)
        assertEquals("getLocation:fail disable authorized", disallowed.errMsg)

        grant()
        val noFix = Answer()
        plugin.invoke("app1", "getLocation", JSONObject(), noFix)
        // Permission is granted but no fix is simulated; 26 seconds of looper time must pass the
        // plug-in's wait for the timeout answer to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals("getLocation:fail location timeout", noFix.errMsg)
    }

    @Test
    fun chooseLocationListsNearbyPlacesAKeywordNarrowsThemAndCompleteAnswersThePick() {
        grant(); fix()
        plugin.invoke("app1", "chooseLocation", JSONObject(), cb)
        val (intent, code) = cb.started.single()
        val screen = open(LocationActivity::class.java, intent)
        val rv = screen.findViewById<RecyclerView>(R.id.searchRv)!!
        val adapter = rv.adapter as LocationAdapter
        // The screen opens with 20 nearby places, the first of which is the service centre.
        assertEquals(20, adapter.itemCount)
        assertEquals("天安门广场服务中心", adapter.getLocation(0).name)

        val edit = screen.findViewById<EditText>(R.id.searchEdt)!!
        edit.setText("故宫")
        // The editor action submits the keyword; settle then lets the results replace the nearby
        // list in the same adapter.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle(screen)
        assertEquals(listOf("故宫博物院"), (0 until adapter.itemCount).map { adapter.getLocation(it).name })

        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row tap only selects; the complete menu item then finishes the screen with the
        // selected place.
        shadowOf(screen).clickMenuItem(R.id.complete)
        plugin.onActivityResult(code, shadowOf(screen).resultCode, shadowOf(screen).resultIntent, null)
        val r = cb.ok!!
        assertEquals("故宫博物院", r.getString("name"))
        // Only the ending is checked, because the answered address may carry more text before the
        // street.
        assertTrue(r.getString("address").endsWith("景山前街4号"))
        assertEquals(39.9163, r.getDouble("latitude"), 1e-9)
        assertEquals(116.3972, r.getDouble("longitude"), 1e-9)
    }

    @Test
    fun chooseLocationSuggestionsReachTheListenerOfEachSearch() {
        grant(); fix()
        plugin.invoke("app1", "chooseLocation", JSONObject(), cb)
        val screen = open(LocationActivity::class.java, cb.started.single().first)
        screen.findViewById<EditText>(R.id.searchEdt)!!.setText("故宫")
        settle(screen)
        // The fragment under mapLayout is the screen's ChooseOpenView; calling its searchPlaces
        // directly checks that the callback passed to this call, not an earlier one, receives the
        // names.
        val map = screen.supportFragmentManager.findFragmentById(R.id.mapLayout) as ChooseOpenView<*>
        var got: List<String>? = null
        map.searchPlaces("故宫", null, null) { got = it }
        idle()
        assertEquals(listOf("故宫博物院"), got)
    }

    @Test
    fun chooseLocationAndChoosePoiAnswerCancelOnBack() {
        grant(); fix()
        plugin.invoke("app1", "chooseLocation", JSONObject(), cb)
        plugin.invoke("app1", "choosePoi", JSONObject(), cb)
        val answers = cb.started.map { (intent, code) ->
            val cls = if (code == cb.started[0].second) LocationActivity::class.java else ChoosePoiActivity::class.java
            val screen = open(cls, intent)
            screen.onBackPressed()
            plugin.onActivityResult(code, shadowOf(screen).resultCode, shadowOf(screen).resultIntent, null)
            // errMsg is read right after each result, before the next one overwrites failed.
            cb.errMsg
        }
        assertEquals(listOf("chooseLocation:fail cancel", "choosePoi:fail cancel"), answers)
    }

    @Test
    fun openLocationShowsThePlaceAndNavigationStartsTheChosenAppsRoute() {
        val saved = Locale.getDefault()
        // The German locale writes decimals with commas; the route must still use points, and
        // finally restores the old default so other tests keep it.
        Locale.setDefault(Locale.GERMANY)
        try {
            installApp("com.autonavi.minimap")
            plugin.invoke("app1", "openLocation", JSONObject().put("latitude", 39.9163).put("longitude", 116.3972)
                .put("name", "故宫博物院").put("address", "景山前街4号"), cb)
            // openLocation answers success at once, and its screen is started through the host
            // activity rather than through cb.
            assertTrue(cb.succeeded)
            val screen = open(LocationActivity::class.java, shadowOf(host).nextStartedActivity)
            assertEquals("故宫博物院", screen.findViewById<TextView>(R.id.nameTv)!!.text.toString())
            assertEquals("景山前街4号", screen.findViewById<TextView>(R.id.addressTv)!!.text.toString())

            screen.findViewById<View>(R.id.navigationIv)!!.performClick()
            idle()
            tapSheet("AMap")
            val route = shadowOf(screen).nextStartedActivity
            assertEquals("com.autonavi.minimap", route.`package`)
            // Coordinates are written with six decimals: 39.9163 becomes 39.916300.
            assertTrue(route.dataString, route.dataString!!.contains("&dlat=39.916300&dlon=116.397200&dname="))
            assertEquals("故宫博物院", route.data!!.getQueryParameter("dname"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun navigationChooserOffersInstalledAppsAndAnswersTheChoice() {
        installApp("com.baidu.BaiduMap")
        NavigationLauncher.showMapChooser(host, 116.3975, 39.9087, "天安门", cb)
        idle()
        // With only the Baidu package installed, the sheet offers no AMap entry.
        assertNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "AMap"))
        tapSheet("Baidu Map")
        assertTrue(cb.succeeded)
        // showMapChooser takes longitude before latitude, while the route puts latitude first:
        // 39.908700,116.397500.
        assertEquals("name:天安门|latlng:39.908700,116.397500", shadowOf(host).nextStartedActivity.data!!.getQueryParameter("destination"))

        val cancelled = Answer()
        NavigationLauncher.showMapChooser(host, 116.3975, 39.9087, "天安门", cancelled)
        idle()
        tapSheet("Cancel")
        // Choosing Cancel answers a failure whose errMsg is just "cancel".
        assertEquals("cancel", cancelled.errMsg)
    }

    @Test
    fun navigationRoutesKeepDecimalPointsInACommaLocale() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            listOf("com.baidu.BaiduMap", "com.tencent.map", "com.google.android.apps.maps").forEach { installApp(it) }
            val routes = listOf("Baidu Map", "Tencent Map", "Google Maps").map {
                // Each round shows a fresh chooser, taps one app, and keeps the data string of the
                // route intent that app's choice starts.
                NavigationLauncher.showMapChooser(host, 116.3975, 39.9087, "天安门", cb)
                idle()
                tapSheet(it)
                shadowOf(host).nextStartedActivity.dataString!!
            }
            assertTrue(routes[0], routes[0].contains("|latlng:39.908700,116.397500&"))
            assertTrue(routes[1], routes[1].contains("&tocoord=39.908700,116.397500&"))
            assertTrue(routes[2], routes[2].contains("&destination=39.908700,116.397500&"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun navigationWithNoMapAppInstalledFails() {
        NavigationLauncher.showMapChooser(host, 116.3975, 39.9087, "天安门", cb)
        idle()
        // No package is installed, yet the sheet offers a Google Maps entry; tapping it must
        // answer a failure and start nothing.
        tapSheet("Google Maps")
        assertEquals("map app may not be installed", cb.errMsg)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
