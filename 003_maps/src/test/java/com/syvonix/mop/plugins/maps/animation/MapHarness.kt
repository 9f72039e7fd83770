/*
 * Plays the host for map tests under Robolectric. It builds an applet activity, creates a map
 * fragment through MapFragmentManager and attaches it, records every event published through
 * ExtFinEventHelper, and collects MapApi answers. Posted work runs only when idle advances the
 * main looper, so create and call both end by idling. The manager's registry is cleared at
 * creation and at release, so each test must call release to keep maps and the subscriber from
 * leaking into the next one.
 */
package com.syvonix.mop.plugins.maps.animation

import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import com.google.gson.Gson
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Does the host's part for map tests: an applet activity, the map fragment, events and answers. */
class MapHarness {
    val activity: FinAppHomeActivity = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
    val events = mutableListOf<Pair<String, JSONObject>>()
    /**
     * Stores each published event name with its params parsed as JSON; null params would throw
     * here.
     */
    private val subscriber = ExtFinEventHelper.Subscriber { _, event, params, _ ->
        events.add(event to JSONObject(params!!))
        null
    }
    lateinit var fragment: Fragment

    init {
        // Clears maps left by an earlier run before subscribing, so a reused mapId cannot make
        // create fail.
        MapFragmentManager.getInstance().clearMapFragments()
        ExtFinEventHelper.subscribers.add(subscriber)
    }

    fun release() {
        ExtFinEventHelper.subscribers.remove(subscriber)
        MapFragmentManager.getInstance().clearMapFragments()
    }

    fun params(json: String): MapParams = Gson().fromJson(json, MapParams::class.java)

    /** Creates the map as the host does and shows it in the activity. */
    fun create(json: String): Fragment {
        val (created, error) = MapFragmentManager.getInstance().createMapFragment(activity, params(json))
        // A creation error, such as a duplicate mapId, fails the test with the manager's own
        // message.
        check(error == null) { error!! }
        fragment = created!!
        // commitNow attaches the fragment synchronously; the idle after it lets the map's posted
        // setup and its updated event run.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return fragment
    }

    val map: MapFragment get() = fragment as MapFragment

    fun idle(ms: Long = 300) {
        // Advances the main looper's clock by ms and runs whatever falls due: 300 ms by default,
        // longer for animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs one MapApi call through the fragment's delegate and gives its answers. */
    fun call(block: (MapApi, ICallback) -> Unit): Answer {
        // Answer keeps every callback, so a test can tell a call that answers twice, or never,
        // from one that answers once.
        val answer = Answer()
        block(map.delegate, answer)
        idle()
        return answer
    }

    /**
     * All page events share one event name and are told apart by their eventName field.
     */
    fun pageEvents(name: String) = events.filter { it.first == "custom_event_onMapTask" && it.second.getString("eventName") == name }.map { it.second }

    fun serviceEvents(name: String) = events.filter { it.first == name }.map { it.second }

    /** A finger tap on the map at a point, on whichever SDK shows it. */
    fun tap(latitude: Double, longitude: Double) = when (val f = fragment) {
        is AMapFragment -> f.map.tap(com.amap.api.maps.model.LatLng(latitude, longitude))
        is BaiduMapFragment -> f.baiduMap.tap(com.baidu.mapapi.model.LatLng(latitude, longitude))
        else -> (f as GoogleMapFragment).map.tap(com.google.android.gms.maps.model.LatLng(latitude, longitude))
    }

    fun markerIds() = map.markers.map { MapMarkerUtils.getMarkerId(it) }

    fun markerPosition(id: Long) = MapMarkerUtils.getMarkerPosition(map.markers.first { MapMarkerUtils.getMarkerId(it) == id }!!)

    /** The markers that clustering shows: a count marker per group, a marker per lone item. */
    fun clusterMarkers() = map.clusterManager.run { markerCollection.markers + clusterMarkerCollection.markers }

    class Answer : ICallback {
        val successes = mutableListOf<JSONObject?>()
        val failures = mutableListOf<JSONObject?>()

        /**
         * Throws unless exactly one success arrived and it is non-null.
         */
        val result: JSONObject get() = successes.single()!!

        override fun onSuccess(result: JSONObject?) {
            successes.add(result)
        }

        /**
         * Failures without a payload are kept as null so they still count.
         */
        override fun onFail() {
            failures.add(null)
        }

        override fun onFail(result: JSONObject?) {
            failures.add(result)
        }

        override fun onCancel() {
            failures.add(null)
        }

        override fun startActivity(intent: Intent?) {}

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {}
    }
}
