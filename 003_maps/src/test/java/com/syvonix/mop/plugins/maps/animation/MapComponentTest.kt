/*
 * Runs the same scenarios on each map SDK the plugin supports: a parameterized Robolectric runner
 * builds the class once per name returned by sdks. Each test gets a fresh MapHarness and creates
 * the map from JSON the way the host does. It then drives MapApi calls, taps and parameter
 * updates, and checks overlays, answers and page or service events. The assertions fix several
 * contracts: markers keep their order, a scale change sends regionchange begin then end, and the
 * google fragment answers some calls without a success.
 */
package com.syvonix.mop.plugins.maps.animation

import android.graphics.BitmapFactory
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File

/** The map component on each map SDK, started as the host starts it. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class MapComponentTest(private val sdk: String) {
    private lateinit var h: MapHarness

    /**
     * Three markers around the centre, one titled and one with an always-shown callout, plus one
     * polyline, circle and polygon. Markers 2 and 3 lie about 0.0012° north-east and south-west of
     * marker 1.
     */
    private val scenario = """{"mapId":"m1","map":"$sdk","latitude":39.9,"longitude":116.4,"scale":16,
        "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"title":"A"},
          {"id":2,"latitude":39.9012,"longitude":116.4012,"callout":{"content":"hello","display":"ALWAYS"}},
          {"id":3,"latitude":39.8988,"longitude":116.3988}],
        "polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.91,"longitude":116.41}],"color":"#FF0000","width":4}],
        "circles":[{"latitude":39.9,"longitude":116.4,"radius":100,"fillColor":"#220000FF"}],
        "polygons":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.91,"longitude":116.4},{"latitude":39.91,"longitude":116.41}]}]}"""

    @Before
    fun setUp() {
        h = MapHarness()
    }

    @After
    fun tearDown() {
        h.release()
    }

    @Test
    fun createShowsOverlaysAndSendsUpdated() {
        h.create(scenario)
        // Markers come back in the JSON's order, and creation sends exactly one updated event
        // carrying the mapId.
        assertEquals(listOf(1L, 2L, 3L), h.markerIds())
        assertEquals(1, h.map.polylines.size)
        assertEquals(1, h.map.circles.size)
        assertEquals(1, h.map.polygons.size)
        assertEquals("m1", h.pageEvents("updated").single().getString("mapId"))
    }

    @Test
    fun updateAppliesParamsAndRemoveUnregisters() {
        h.create(scenario)
        val manager = MapFragmentManager.getInstance()
        h.events.clear()
        // The update moves the scale from 16 to 12 and replaces the whole marker set with marker
        // 7. The cleared event list then holds only this update's regionchange events.
        assertTrue(manager.updateMapFragment(h.params("""{"mapId":"m1","scale":12,"markers":[{"id":7,"latitude":39.9,"longitude":116.4}]}""")))
        h.idle()
        assertEquals(12.0, h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale"), 0.01)
        assertEquals(listOf(7L), h.markerIds())
        val region = h.pageEvents("regionchange")
        assertEquals(listOf("begin", "end"), region.map { it.getString("type") })
        assertEquals(12.0, region[1].getJSONObject("detail").getDouble("scale"), 0.01)
        // removeMapFragment hands back the very fragment it unregisters, so a later lookup of m1
        // finds nothing.
        assertSame(h.fragment, manager.removeMapFragment("m1"))
        assertNull(manager.findMapFragment("m1"))
    }

    @Test
    fun regionScaleAndCentreAnswerFromTheCamera() {
        h.create(scenario)
        // The answer of setMapType(null) carries the camera centre, as the assertions read it;
        // with no move it is the created 39.9, 116.4.
        val centre = h.call { api, cb -> api.setMapType(null, cb) }.result
        assertEquals(39.9, centre.getDouble("latitude"), 1e-6)
        assertEquals(116.4, centre.getDouble("longitude"), 1e-6)
        assertEquals(16.0, h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale"), 0.01)
        val region = h.call { api, cb -> api.getRegion(cb) }.result
        assertTrue(region.getJSONObject("southwest").getDouble("latitude") < 39.9)
        assertTrue(region.getJSONObject("northeast").getDouble("longitude") > 116.4)
        // getCenter's answer carries rotate and getRotation's carries skew, as these lines read
        // them, and both are 0 on a fresh map.
        assertEquals(0.0, h.call { api, cb -> api.getCenter(cb) }.result.getDouble("rotate"), 0.01)
        assertEquals(0.0, h.call { api, cb -> api.getRotation(cb) }.result.getDouble("skew"), 0.01)
    }

    @Test
    fun screenPointAndLocationIconCallsAnswer() {
        h.create(scenario)
        // clearMarkers answers with the coordinate at the view's top-left corner, which lies
        // north-west of the centre on an unrotated map.
        val topLeft = h.call { api, cb -> api.clearMarkers(cb) }.result
        assertTrue(topLeft.getDouble("latitude") > 39.9 && topLeft.getDouble("longitude") < 116.4)
        // getSkew answers with x and y matching the view's width and height within one pixel.
        val corner = h.call { api, cb -> api.getSkew(cb) }.result
        assertEquals(h.fragment.view!!.width.toDouble(), corner.getDouble("x"), 1.0)
        assertEquals(h.fragment.view!!.height.toDouble(), corner.getDouble("y"), 1.0)
        // openMapView with an empty path sets the location icon. amap and baidu answer once and
        // draw the bundled location marker, whose width is compared. google answers no success and
        // is expected to draw nothing.
        val icon = h.call { api, cb -> api.openMapView(h.activity, "", cb) }
        assertEquals(if (sdk == "google") 0 else 1, icon.successes.size)
        val drawn = when (val f = h.fragment) {
            is AMapFragment -> f.map.myLocationStyle?.myLocationIcon?.width
            is BaiduMapFragment -> f.baiduMap.myLocationConfiguration?.customMarker?.bitmap?.width
            else -> null
        }
        val marker = BitmapFactory.decodeResource(h.activity.resources, R.drawable.fin_mop_plugins_map_location_marker)
        assertEquals(if (sdk == "google") null else marker.width, drawn)
    }

    @Test
    fun anIconFileThatIsNoImageGetsTheDefaultIcon() {
        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        File(h.activity.mAppConfig.getMiniAppTempPath(h.activity), "icon.png").apply { parentFile!!.mkdirs() }.writeText("not an image")
        h.create("""{"mapId":"m1","map":"$sdk","latitude":39.9,"longitude":116.4,"markers":[{"id":1,"latitude":39.9,"longitude":116.4,"iconPath":"finfile://icon.png"}]}""")
        assertEquals(listOf(1L), h.markerIds())
        assertEquals(if (sdk == "google") 0 else 1, h.call { api, cb -> api.openMapView(h.activity, "finfile://icon.png", cb) }.successes.size)
    }

    @Test
    fun includePointsOfFarPointsLowersTheScale() {
        h.create(scenario)
        // Two points roughly 1000 km apart must both fit in view, which pulls the scale from 16 to
        // below 8.
        val answer = h.call { api, cb -> api.includePoints(listOf(LatLng(39.9, 116.4), LatLng(31.2, 121.5)), null, cb) }
        assertEquals(1, answer.successes.size)
        val scale = h.call { api, cb -> api.getScale(cb) }.result.getDouble("scale")
        assertTrue("scale $scale", scale < 8)
    }

    @Test
    fun moveMapToCentresOnTheGivenPoint() {
        h.create(scenario)
        // moveMapTo takes longitude before latitude, as the centre read back shows.
        h.call { api, cb -> api.moveMapTo(116.5, 39.8, cb) }
        val centre = h.call { api, cb -> api.setMapType(null, cb) }.result
        assertEquals(39.8, centre.getDouble("latitude"), 1e-6)
        assertEquals(116.5, centre.getDouble("longitude"), 1e-6)
    }

    @Test
    fun insertAndRemoveMarkers() {
        h.create(scenario)
        // insertMarkers appends marker 4 after the scenario's three; removeMarkers takes several
        // ids and answers once for the whole batch.
        h.call { api, cb -> api.insertMarkers(listOf(Marker(id = 4, latitude = 39.9, longitude = 116.41)), false, cb) }
        assertEquals(listOf(1L, 2L, 3L, 4L), h.markerIds())
        val answer = h.call { api, cb -> api.removeMarkers(arrayOf(1L, 4L), cb) }
        assertEquals(1, answer.successes.size)
        assertEquals(listOf(2L, 3L), h.markerIds())
    }

    @Test
    fun translateMarkerMovesItAndAnswersWhenDone() {
        h.create(scenario)
        // A 1000 ms move answers only when it ends, hence the 1500 ms idle; the final position
        // must equal the target exactly.
        val answer = h.call { api, cb -> api.animateMarkerTo(1, LatLng(39.95, 116.45), false, 0.0, true, 1000, cb) }
        h.idle(1500)
        assertEquals(1, answer.successes.size)
        assertEquals(39.95, h.markerPosition(1).latitude, 1e-6)
        assertEquals(116.45, h.markerPosition(1).longitude, 1e-6)
    }

    @Test
    fun moveAlongEndsAtTheLastPoint() {
        h.create(scenario)
        val path = arrayOf(LatLng(39.9, 116.4), LatLng(39.91, 116.4), LatLng(39.91, 116.42))
        // The marker passes all three points and must stop on the last one; 2000 ms of idle covers
        // the 1000 ms duration.
        val answer = h.call { api, cb -> api.animateMarkerAlongPath(1, path, true, 1000, cb) }
        h.idle(2000)
        assertEquals(1, answer.successes.size)
        assertEquals(39.91, h.markerPosition(1).latitude, 1e-6)
        assertEquals(116.42, h.markerPosition(1).longitude, 1e-6)
    }

    @Test
    fun tapsSendMarkerMapAndCalloutEvents() {
        h.create(scenario)
        // The events are never cleared here, so each type must arrive exactly once across the
        // three taps: callout on marker 2, marker 1's position, and then an empty spot.
        tapCallout(2)
        assertEquals(2L, h.pageEvents("callouttap").single().getJSONObject("detail").getLong("markerId"))
        h.tap(39.9, 116.4)
        assertEquals(1L, h.pageEvents("markertap").single().getJSONObject("detail").getLong("markerId"))
        h.tap(39.905, 116.38)
        assertEquals(116.38, h.pageEvents("tap").single().getJSONObject("detail").getDouble("longitude"), 1e-6)
    }

    @Test
    fun nearMarkersClusterAtLowZoomAndSplitWhenZoomedIn() {
        // Two clustering markers about 20 m apart at scale 10 share one cell and show as a single
        // count marker. A tap between them sends mapMarkerClusterClick with both ids in order.
        h.create("""{"mapId":"c1","map":"$sdk","latitude":39.9,"longitude":116.4001,"scale":10,
            "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"joinCluster":true},
                       {"id":2,"latitude":39.9,"longitude":116.400234,"joinCluster":true}]}""")
        assertEquals(1, h.clusterMarkers().size)
        h.tap(39.9, 116.400117)
        val click = h.serviceEvents("mapMarkerClusterClick").single()
        assertEquals("c1", click.getString("mapId"))
        assertEquals("[1,2]", click.getJSONObject("cluster").getJSONArray("markerIds").toString())

        // At scale 19 the same 20 m gap spans enough pixels to split the cluster into two markers.
        // A tap on marker 1 then sends an ordinary markertap.
        MapFragmentManager.getInstance().updateMapFragment(h.params("""{"mapId":"c1","scale":19}"""))
        h.idle()
        assertEquals(2, h.clusterMarkers().size)
        h.tap(39.9, 116.4)
        assertEquals(1L, h.pageEvents("markertap").single().getJSONObject("detail").getLong("markerId"))
    }

    private fun tapCallout(id: Long) {
        // Each SDK has its own info-window tap on its own marker type, so the marker is found by
        // id and cast to the matching type.
        when (sdk) {
            "amap" -> (h.fragment as com.amap.api.maps.SupportMapFragment).map.tapInfoWindow(h.map.markers.first { com.syvonix.mop.plugins.maps.util.MapMarkerUtils.getMarkerId(it) == id } as com.amap.api.maps.model.Marker)
            "baidu" -> (h.fragment as com.baidu.mapapi.map.SupportMapFragment).baiduMap.tapInfoWindow(h.map.markers.first { com.syvonix.mop.plugins.maps.util.MapMarkerUtils.getMarkerId(it) == id } as com.baidu.mapapi.map.Marker)
            else -> (h.fragment as com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment).map.tapInfoWindow(h.map.markers.first { com.syvonix.mop.plugins.maps.util.MapMarkerUtils.getMarkerId(it) == id } as com.google.android.gms.maps.model.Marker)
        }
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun sdks() = listOf(arrayOf<Any>("amap"), arrayOf<Any>("baidu"), arrayOf<Any>("google"))
    }
}
