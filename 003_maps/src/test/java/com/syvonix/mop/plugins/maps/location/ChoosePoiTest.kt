/*
 * Drives the location plug-in's choosePoi call and the place-picker screen it starts under
 * Robolectric, checking which rows the screen lists and which place it answers. Before each test,
 * setUp prepares a host activity, a plug-in over it, location permissions and one simulated device
 * fix. Each test then opens the picker and calls settle so the RecyclerViews bind their rows, and
 * reads row names or item counts. Results go back by hand: the screen's result code and intent are
 * passed to the plug-in's onActivityResult, and the answer lands in the shared Answer callback.
 */
package com.syvonix.mop.plugins.maps.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.apis.location.LocationPlugin
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChoosePoiTest {
    private lateinit var host: FinAppHomeActivity
    private lateinit var plugin: LocationPlugin
    /**
     * The shared recorder from LocationPluginTest: the intent choosePoi starts, its request code,
     * and the final answer all land here.
     */
    private val cb = LocationPluginTest.Answer()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
        plugin = LocationPlugin(host)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // the device's WGS-84 fix at 天安门, 39.9087,116.3975 on GCJ-02
        shadowOf(host.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9073; longitude = 116.3913; time = System.currentTimeMillis()
        })
    }

    private fun settle(a: ChoosePoiActivity) {
        // Repeats idle-then-layout three times, so work posted during one round's binding or
        // layout is run and its rows laid out in a later round.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            a.window.decorView.run {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
        }
    }

    private fun open(intent: android.content.Intent) =
        Robolectric.buildActivity(ChoosePoiActivity::class.java, intent).setup().get().also { settle(it) }

    /**
     * The !! calls throw when the position has no bound view holder, so callers must settle first
     * and ask only for rows that are on screen.
     */
    private fun name(rv: RecyclerView, position: Int) =
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.nameTv)!!.text.toString()

    private fun scrollToEnd(a: ChoosePoiActivity, rv: RecyclerView) {
        // Bringing the last adapter position, the load-more row, on screen is what the tests rely
        // on to get the next page appended.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        settle(a)
    }

    private fun search(a: ChoosePoiActivity, keyword: String) {
        // Only the text is set, with no editor action, so these tests expect typing alone to start
        // a search.
        a.findViewById<EditText>(R.id.searchEdt)!!.setText(keyword)
        settle(a)
    }

    @Test
    fun choosePoiShowsNoLocationAndCityRowsFirstAndAnswersThePickedPlace() {
        plugin.invoke("app1", "choosePoi", JSONObject(), cb)
        // single() fails the test unless exactly one activity was started; its request code later
        // routes the screen's result back to the plug-in.
        val (intent, code) = cb.started.single()
        val screen = open(intent)
        val rv = screen.findViewById<RecyclerView>(R.id.locationRv)!!
        assertEquals("Do not show location", name(rv, 0))
        assertEquals("北京市", name(rv, 1))
        assertEquals("天安门广场服务中心", name(rv, 2))

        // Row 2 is the first place after the two header rows; the tap is expected to finish the
        // screen with that place as its result.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        plugin.onActivityResult(code, shadowOf(screen).resultCode, shadowOf(screen).resultIntent, null)
        val r = cb.ok!!
        assertEquals(2, r.getInt("type"))
        assertEquals("北京市", r.getString("city"))
        assertEquals("天安门广场服务中心", r.getString("name"))
        assertEquals("北京市北京市东城区天安门广场", r.getString("address"))
        assertEquals(39.905, r.getDouble("latitude"), 1e-9)
        assertEquals(116.3975, r.getDouble("longitude"), 1e-9)
    }

    @Test
    fun nearbyAndKeywordListsLoadMorePagesAndAnEmptySearchShowsNothing() {
        val screen = open(ChoosePoiActivity.newIntent(host, "amap"))
        val rv = screen.findViewById<RecyclerView>(R.id.locationRv)!!
        // 30 nearby homes and services: the two header rows, page 1 and a load-more row
        assertEquals(23, rv.adapter!!.itemCount)
        scrollToEnd(screen, rv)
        // After the second page all 30 places show and the load-more row is gone: 2 header rows +
        // 30 places = 32.
        assertEquals(32, rv.adapter!!.itemCount)

        shadowOf(screen).clickMenuItem(R.id.search)
        val results = screen.findViewById<RecyclerView>(R.id.searchRv)!!
        search(screen, "商务住宅")
        // The keyword list has no header rows; after scrolling to its end the count rises from 21
        // to 26 as the next page is appended.
        assertEquals(21, results.adapter!!.itemCount)
        scrollToEnd(screen, results)
        assertEquals(26, results.adapter!!.itemCount)

        search(screen, "没有这个地方")
        // A keyword with no matches leaves the result list with no rows at all, not even a
        // load-more row.
        assertEquals(0, results.adapter!!.itemCount)
    }

    @Test
    fun baiduScreenSearchesAgainAfterANewKeyword() {
        val screen = open(ChoosePoiActivity.newIntent(host, "baidu"))
        val rv = screen.findViewById<RecyclerView>(R.id.locationRv)!!
        assertEquals("Do not show location", name(rv, 0))
        assertEquals("天安门", name(rv, 2))

        shadowOf(screen).clickMenuItem(R.id.search)
        val results = screen.findViewById<RecyclerView>(R.id.searchRv)!!
        search(screen, "天安门")
        // The second keyword must replace the first search's five rows rather than add to them,
        // leaving a single row.
        assertEquals(5, results.adapter!!.itemCount)
        search(screen, "故宫")
        assertEquals("故宫博物院", name(results, 0))
        assertEquals(1, results.adapter!!.itemCount)
    }
}
