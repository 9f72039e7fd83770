/*
 * Pins down the manager's and delegate's rules and error answers, one SDK per case, under the
 * plain Robolectric runner with a fresh MapHarness for each test. The map helper builds creation
 * JSON from a mapId, an optional SDK name and extra fields appended after the scale, so most tests
 * start from one map at 39.9, 116.4 at scale 16. Errors are checked by the exact errMsg of the
 * single failure.
 */
package com.syvonix.mop.plugins.maps.animation

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The rules and error paths the map component rests on. */
@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    private lateinit var h: MapHarness

    /**
     * With sdk null the map field is left out; extra must start with a comma because it is spliced
     * in after scale.
     */
    private fun map(id: String, sdk: String? = "amap", extra: String = "") =
        """{"mapId":"$id",${sdk?.let { "\"map\":\"$it\"," } ?: ""}"latitude":39.9,"longitude":116.4,"scale":16$extra}"""

    @Before
    fun setUp() {
        h = MapHarness()
    }

    @After
    fun tearDown() {
        h.release()
    }

    @Test
    fun duplicateIdFailsAndAnUnnamedOrUnknownSdkPicksAMapFirst() {
        // With no map field the manager picks the amap fragment, and an unknown name does the
        // same, while baidu gets its own fragment.
        h.create(map("a", null))
        assertTrue(h.fragment is AMapFragment)
        // A second create with an existing mapId returns a null fragment and this message,
        // whatever SDK it names.
        val (fragment, error) = MapFragmentManager.getInstance().createMapFragment(h.activity, h.params(map("a", "baidu")))
        assertNull(fragment)
        assertEquals("map with mapId(a) already existed", error)
        assertTrue(MapFragmentManager.getInstance().createMapFragment(h.activity, h.params(map("b", "tencent"))).first is AMapFragment)
        assertTrue(MapFragmentManager.getInstance().createMapFragment(h.activity, h.params(map("c", "baidu"))).first is BaiduMapFragment)
    }

    @Test
    fun markerAnimationsFailForAnUnknownMarkerOrAShortPath() {
        // a count marker of two clustered ones is on the map too
        h.create(map("a", extra = ""","markers":[{"id":1,"latitude":39.9,"longitude":116.4},""" +
            """{"id":2,"latitude":39.9,"longitude":116.401,"joinCluster":true},{"id":3,"latitude":39.9,"longitude":116.4011,"joinCluster":true}]"""))
        // Both animations give the same message for a missing marker, and a path of one point
        // fails as invalid even for an existing marker.
        val missing = "mapContext:fail marker with markerId(9) dose not exist"
        assertEquals(missing, h.call { api, cb -> api.animateMarkerTo(9, LatLng(39.0, 116.0), false, 0.0, false, 100, cb) }.failures.single()!!.getString("errMsg"))
        assertEquals(missing, h.call { api, cb -> api.animateMarkerAlongPath(9, arrayOf(LatLng(39.0, 116.0), LatLng(39.1, 116.0)), false, 100, cb) }.failures.single()!!.getString("errMsg"))
        assertEquals("mapContext:fail invalid path", h.call { api, cb -> api.animateMarkerAlongPath(1, arrayOf(LatLng(39.0, 116.0)), false, 100, cb) }.failures.single()!!.getString("errMsg"))
    }

    @Test
    fun moveAlongAPathOfOnePlaceAnswersAndStaysThere() {
        h.create(map("a", extra = ""","markers":[{"id":1,"latitude":39.9,"longitude":116.4}]"""))
        // Two identical points make a zero-length path; the move still succeeds and leaves the
        // marker on that point, 0.01° north of where it started.
        val answer = h.call { api, cb -> api.animateMarkerAlongPath(1, arrayOf(LatLng(39.91, 116.4), LatLng(39.91, 116.4)), false, 1000, cb) }
        assertEquals(1, answer.successes.size)
        assertEquals(39.91, h.markerPosition(1).latitude, 1e-6)
    }

    @Test
    fun aTranslateThatReplacesARunningOneAnswersOnceWhenItEnds() {
        h.create(map("a", extra = ""","markers":[{"id":1,"latitude":39.9,"longitude":116.4}]"""))
        val first = MapHarness.Answer()
        val second = MapHarness.Answer()
        // Two moves of marker 1 without idling between them: neither answers before the clock
        // advances. Afterwards only the second answers, once, at its own target.
        h.map.delegate.animateMarkerTo(1, LatLng(39.91, 116.4), false, 0.0, true, 1000, first)
        h.map.delegate.animateMarkerTo(1, LatLng(39.92, 116.4), false, 0.0, true, 1000, second)
        assertEquals(listOf(0, 0), listOf(first, second).map { it.successes.size + it.failures.size })
        h.idle(1500)
        assertEquals(listOf(0, 1), listOf(first, second).map { it.successes.size + it.failures.size })
        assertEquals(1, second.successes.size)
        assertEquals(39.92, h.markerPosition(1).latitude, 1e-6)
    }

    @Test
    fun centerOffsetDrawsTheTargetLowerAndReportsTheRegion() {
        // style fixes the view at 320 by 400. addPolyline(arrayOf(0.5, 0.75)) is the call that
        // sets the centre offset here, and clearMarkers reads the top-left coordinate.
        h.create(map("a", extra = ""","style":{"width":320,"height":400}"""))
        val before = h.call { api, cb -> api.clearMarkers(cb) }.result.getDouble("latitude")
        assertEquals(1, h.call { api, cb -> api.addPolyline(arrayOf(0.5, 0.75), cb) }.successes.size)
        h.idle(1200)
        // Drawing the target three quarters down instead of midway shows more area to the north,
        // so the top-left latitude grows; the move ends with a regionchange end.
        assertTrue(h.call { api, cb -> api.clearMarkers(cb) }.result.getDouble("latitude") > before)
        assertEquals("end", h.pageEvents("regionchange").last().getString("type"))
    }

    @Test
    fun moveToLocationWithoutCoordinatesFollowsTheLocationLayer() {
        h.create(map("a"))
        assertEquals("mapContext:fail not show user location", h.call { api, cb -> api.moveMapTo(null, null, cb) }.failures.single()!!.getString("errMsg"))

        // Granting location permissions and a last known GPS fix at 31.2, 121.5 lets showLocation
        // place the location layer there. moveMapTo(null, null) then centres on it, and a tap on
        // that point sends anchorpointtap.
        shadowOf(h.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5; time = 1 }
        shadowOf(h.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        MapFragmentManager.getInstance().updateMapFragment(h.params("""{"mapId":"a","showLocation":true}"""))
        h.idle()
        assertEquals(1, h.call { api, cb -> api.moveMapTo(null, null, cb) }.successes.size)
        assertEquals(31.2, h.call { api, cb -> api.setMapType(null, cb) }.result.getDouble("latitude"), 1e-6)
        h.tap(31.2, 121.5)
        assertEquals(121.5, h.pageEvents("anchorpointtap").single().getJSONObject("detail").getDouble("longitude"), 1e-6)
    }

    @Test
    fun includePointsPaddingIsTopRightBottomLeft() {
        h.create(map("a"))
        val points = listOf(LatLng(39.9, 116.4), LatLng(39.95, 116.45))
        // Padding is top, right, bottom, left: 200 as the last entry widens the left margin, so
        // the same points need a lower scale. The 116.425 in the check is the midpoint of 116.4
        // and 116.45.
        h.call { api, cb -> api.includePoints(points, arrayOf(0, 0, 0, 0), cb) }
        val tight = h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale")
        h.call { api, cb -> api.includePoints(points, arrayOf(0, 0, 0, 200), cb) }
        assertTrue(h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale") < tight)
        // the left padding shifts the centre west of the points' middle
        assertTrue(h.call { api, cb -> api.setMapType(null, cb) }.result.getDouble("longitude") < 116.425)
    }

    @Test
    fun poiTapSendsPoitap() {
        h.create(map("a"))
        (h.fragment as AMapFragment).map.tapPoi(com.amap.api.maps.model.Poi("Gate", com.amap.api.maps.model.LatLng(39.8, 116.3), "p1"))
        assertEquals("Gate", h.pageEvents("poitap").single().getJSONObject("detail").getString("name"))
    }

    @Test
    fun gridSizeDecidesWhichMarkersJoinOneCluster() {
        // about 600 m apart, both in view at zoom 15: cells of 60 units part them, one of 600 holds both
        h.create("""{"mapId":"a","latitude":39.9,"longitude":116.3935,"scale":15,"markers":[{"id":1,"latitude":39.9,"longitude":116.39,"joinCluster":true},{"id":2,"latitude":39.9,"longitude":116.397,"joinCluster":true}]}""")
        assertEquals(2, h.clusterMarkers().size)
        // The third argument of updateMapSettings is the grid size; at 600 the pair shows as one
        // count marker.
        h.call { api, cb -> api.updateMapSettings(true, true, 600, cb) }
        assertEquals(1, h.clusterMarkers().size)
    }

    @Test
    fun baiduZoomSitsOneAboveTheScale() {
        h.create(map("a", "baidu"))
        // The baidu map's own zoom is one more than the scale the host gave, while getScale still
        // reports the host's 16.
        assertEquals(17f, (h.fragment as BaiduMapFragment).baiduMap.mapStatus.zoom, 0.01f)
        assertEquals(16.0, h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale"), 0.01)
    }

    @Test
    fun aRemoteIconArrivingAfterTheMapIsRemovedIsDropped() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The replaced default handler gathers exceptions from any thread while the late answer is
        // handled; finally restores the original.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // Port 0 picks a free local port for the icon URL. The server accepts only after the
            // map is removed, so the download ends on a detached fragment and must be dropped
            // without an uncaught exception.
            ServerSocket(0).use { server ->
                server.soTimeout = 5000
                h.create(map("g", "google", ""","markers":[{"id":1,"latitude":39.9,"longitude":116.4,"iconPath":"http://127.0.0.1:${server.localPort}/icon.png"}]"""))
                h.activity.supportFragmentManager.beginTransaction().remove(MapFragmentManager.getInstance().removeMapFragment("g")!!).commitNow()
                // the icon's server answers only now: not found
                server.accept().use { s ->
                    val request = s.getInputStream().bufferedReader()
                    // Reads the request headers up to the blank line before answering.
                    while (request.readLine().isNotEmpty()) {}
                    s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".toByteArray())
                }
                // Gives the download thread time to handle the 404 before the original handler
                // returns.
                Thread.sleep(500)
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun googlePolylineIsDottedAndColouredPerSegment() {
        h.create(map("g", "google", ""","polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.91,"longitude":116.4},""" +
            """{"latitude":39.91,"longitude":116.41}],"dottedLine":true,"colorList":["#FF0000","#00FF00"]}]"""))
        // The google polyline's options must start their pattern with a dot and hold one span per
        // segment, coloured in colorList's order.
        val line = (h.map.polylines.single() as com.google.android.gms.maps.model.Polyline).options
        assertTrue(line.pattern!!.first() is com.google.android.gms.maps.model.Dot)
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()), line.spans.map { it.color })
    }

    @Test
    fun callsASdkCannotServeAnswerFail() {
        h.create(map("b", "baidu"))
        assertEquals("mapContext:fail unsupported", h.call { api, cb -> api.addPolyline(arrayOf(0.5, 0.5), cb) }.failures.single()!!.getString("errMsg"))
        // The google case needs a second harness; release first clears the baidu map and drops the
        // subscriber.
        h.release()
        h = MapHarness()
        h.create(map("g", "google"))
        assertEquals("mapContext:fail unsupported", h.call { api, cb -> api.addPolyline(arrayOf(0.5, 0.5), cb) }.failures.single()!!.getString("errMsg"))
        assertEquals("mapContext:fail unsupported", h.call { api, cb -> api.openMapView(h.activity, "", cb) }.failures.single()!!.getString("errMsg"))
    }
}
