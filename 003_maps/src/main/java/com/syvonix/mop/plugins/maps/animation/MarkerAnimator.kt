/*
 * Implements the marker animation, navigation and cluster-setting parts of MapApi on top of a
 * MapFragment, while subclasses supply the activity, fragment and apiName and the remaining
 * operations. animateMarkerTo builds an AnimatorSet that moves a marker in a straight line and
 * rotates it either during or before the move. animateMarkerAlongPath reuses one ValueAnimator and
 * restarts it from its end listener for each segment of the path. Running animations are kept in
 * two companion maps keyed by marker id, so a new call for an id cancels that id's earlier
 * animation, and a map is set back to null when its last entry ends. The JSON helpers shape
 * results for subclasses.
 */
package com.syvonix.mop.plugins.maps.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Point
import android.view.animation.LinearInterpolator
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.util.GeoMath
import com.syvonix.mop.plugins.maps.util.LatLngEvaluator
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.util.NavigationLauncher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

// Maps an angle into the range [0, 360).
fun Float.normalizeAngle(): Float {
    // Kotlin's % keeps the sign of the dividend, so -90 stays -90 here and becomes 270 below; 450
    // becomes 90.
    var normalized = this % 360
    if (normalized < 0) {
        normalized += 360
    }
    return normalized
}

abstract class MarkerAnimator : MapApi {

    protected abstract val activity: Activity
    protected abstract val mapFragment: MapFragment
    /**
     * Must be non-null whenever a lookup or path check fails, because those failure paths
     * dereference it with !!.
     */
    protected abstract val apiName: String?

    private fun computeHeading(from: LatLng, to: LatLng): Float {
        // Normalizing to [0, 360) lets callers add the map rotation and compare angles on one
        // scale.
        return MapMarkerUtils.calculateBearing(from, to).toFloat().normalizeAngle()
    }

    protected fun toLatLngJson(longitude: Double, latitude: Double): JSONObject {
        return JSONObject()
            .put("longitude", longitude)
            .put("latitude", latitude)
    }

    protected fun boundsToJson(
        southwestLongitude: Double, southwestLatitude: Double, northeastLongitude: Double, northeastLatitude: Double
    ): JSONObject {
        // Produces {"southwest": {longitude, latitude}, "northeast": {longitude, latitude}} from
        // the four corner values.
        return JSONObject().apply {
            put("southwest", JSONObject().apply {
                put("longitude", southwestLongitude)
                put("latitude", southwestLatitude)
            })
            put("northeast", JSONObject().apply {
                put("longitude", northeastLongitude)
                put("latitude", northeastLatitude)
            })
        }
    }

    protected fun rotateToJson(rotate: Float): JSONObject {
        return JSONObject().put("rotate", rotate)
    }

    protected fun scaleToJson(scale: Float): JSONObject {
        return JSONObject().put("scale", scale)
    }

    protected fun skewToJson(skew: Float): JSONObject {
        return JSONObject().put("skew", skew)
    }

    protected fun pointToJson(point: Point): JSONObject {
        return JSONObject().put("x", point.x).put("y", point.y)
    }

    override fun updateMapSettings(clustering: Boolean, zoomOnClusterClick: Boolean, clusterSize: Int, callback: ICallback) {
        mapFragment.setZoomOnClusterClick(zoomOnClusterClick)
        mapFragment.setClustering(clustering, clusterSize)
    }

    override fun openNavigation(lat: Double, lng: Double, destination: String, callback: ICallback) {
        // The chooser takes longitude before latitude, so the pair is passed in swapped order,
        // with the callback handed on.
        NavigationLauncher.showMapChooser(activity, lng, lat, destination, callback)
    }

    override fun animateMarkerAlongPath(
        markerId: Long?, path: Array<LatLng>, rotateMarker: Boolean, durationMs: Int, callback: ICallback
    ) {
        // Looks in markers first, then in the cluster manager's marker collection.
        val marker = mapFragment.markers.firstOrNull { markerId == MapMarkerUtils.getMarkerId(it) }
            ?: mapFragment.clusterManager.markerCollection.markers.firstOrNull { markerId == MapMarkerUtils.getMarkerId(it) }
        if (marker == null) {
            callback.onFail(apiFail(apiName!!, "marker with markerId($markerId) dose not exist"))
            return
        }
        // At least two points are needed to form one segment.
        if (path.size < 2) {
            callback.onFail(apiFail(apiName!!, "invalid path"))
            return
        }
        // Listeners are removed before cancel, because cancel fires onAnimationEnd, and the old
        // listener would otherwise advance the old path and remove this id's map entry.
        animators?.get(markerId)?.apply {
            removeAllListeners()
            cancel()
        }
        // Sums consecutive segment lengths; for segments of 100 and 300, total is 400.
        val totalDistance = path.indices.fold(0.0) { acc, i ->
            if (i == (path.size - 1)) {
                acc
            } else {
                acc + GeoMath.distance(path[i], path[i + 1])
            }
        }
        // Lateness that a zero-length segment could not absorb, carried into the next segment.
        var durationRemaining = 0L
        // Segment duration is proportional to its share of the whole path, minus the delay already spent.
        val animationTimeFor = { animator: ValueAnimator, from: LatLng, to: LatLng, delay: Long ->
            var time = if (totalDistance == 0.0) 0L else ((GeoMath.distance(from, to) / totalDistance) * durationMs).roundToLong()
            time = time - (delay + durationRemaining)
            if (time < 0L) {
                // A segment never gets a negative duration; an overrun larger than its share makes
                // it finish at once, and the rest is taken off the next segment.
                durationRemaining = -time
                time = 0L
            } else {
                durationRemaining = 0L
            }
            animator.setObjectValues(from, to)
            animator.duration = time
            animator.addUpdateListener { MapMarkerUtils.setMarkerPosition(marker, it.animatedValue as LatLng) }
            animator
        }

        // from and to are captured by the end listener and advanced there for each segment.
        var from = path.first()
        var to = path[1]
        if (rotateMarker) {
            MapMarkerUtils.setMarkerRotation(marker, computeHeading(from, to) + mapFragment.rotation)
        }
        // The marker snaps to the first point before the first segment starts.
        MapMarkerUtils.setMarkerPosition(marker, from)

        val animator = ValueAnimator.ofObject(LatLngEvaluator(), from, to)
        animator.interpolator = LinearInterpolator()
        animators = animators ?: mutableMapOf<Long?, ValueAnimator>()
        animators!![markerId] = animator

        // The planned duration is kept so the next segment can measure how late this one ended.
        var animateDuration = animationTimeFor(animator, from, to, 0L).duration
        // i is the index where the next segment starts.
        var i = 1
        var startTime = System.currentTimeMillis()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val currentTime = System.currentTimeMillis()
                // Another segment exists while i <= size - 2; for three points, i = 1 runs segment
                // 1→2, then i = 2 ends the path.
                if (i <= path.size - 2) {
                    from = path[i]
                    to = path[i + 1]
                    i++
                    if (rotateMarker) {
                        MapMarkerUtils.setMarkerRotation(
                            marker,
                            computeHeading(from, to) + mapFragment.rotation
                        )
                    }
                    // Elapsed wall time minus the planned time is how late this segment ended, and
                    // it is subtracted from the next segment's share to keep the total near
                    // durationMs.
                    val delay = (currentTime - startTime) - animateDuration
                    animateDuration = animationTimeFor(animator, from, to, delay).duration
                    startTime = currentTime
                    // Restarting the same animator keeps this listener attached, so it fires again
                    // when the next segment ends.
                    animator.start()
                } else {
                    animators?.remove(markerId)
                    if (animators?.isEmpty() == true) {
                        animators = null
                    }
                }
            }
        })
        animator.start()
        // Success is reported as soon as the animation starts, not when the path is finished.
        callback.onSuccess(null)
    }

    override fun animateMarkerTo(
        markerId: Long?, locationDest: LatLng, rotateWithHeading: Boolean, rotateHeading: Double, moveWithRotate: Boolean,
        durationMs: Int, callback: ICallback
    ) {
        val marker = mapFragment.markers.firstOrNull { markerId == MapMarkerUtils.getMarkerId(it) }
            ?: mapFragment.clusterManager.markerCollection.markers.firstOrNull { markerId == MapMarkerUtils.getMarkerId(it) }
        if (marker == null) {
            callback.onFail(apiFail(apiName!!, "marker with markerId($markerId) dose not exist"))
            return
        }

        // Listeners are cleared first so that cancelling does not run the old set's success
        // callback and map cleanup.
        val currentAnimatorSet = animatorSets?.get(markerId)
        if (currentAnimatorSet != null) {
            currentAnimatorSet.removeAllListeners()
            currentAnimatorSet.cancel()
        }
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // This call's result is reported only when its animation set ends.
                callback.onSuccess(null)
                animatorSets?.remove(markerId)
                if (animatorSets?.isEmpty() == true) {
                    animatorSets = null
                }
            }
        })
        if (animatorSets == null) {
            animatorSets = mutableMapOf<Long?, AnimatorSet>()
        }
        animatorSets!![markerId] = animatorSet

        // Moving from the marker's current position lets an interrupted animation continue from
        // where it stopped.
        val locationOrig = MapMarkerUtils.getMarkerPosition(marker)
        val animatorMove = ValueAnimator.ofObject(LatLngEvaluator(), locationOrig, locationDest)
        animatorMove.interpolator = LinearInterpolator()
        animatorMove.setDuration(durationMs.toLong())
        animatorMove.addUpdateListener { valueAnimator -> MapMarkerUtils.setMarkerPosition(marker, valueAnimator.animatedValue as LatLng) }

        var orig = MapMarkerUtils.getMarkerRotation(marker).normalizeAngle()
        var dest: Float
        if (rotateWithHeading) {
            dest = computeHeading(locationOrig, locationDest)
            dest += mapFragment.rotation
            dest = dest.normalizeAngle()
            // Turns the heading by 180 degrees: 30 becomes 210, and 200 becomes 20.
            dest = if (dest > 180) dest - 180 else dest + 180
        } else {
            // Used as given, without normalizing, so it may lie outside [0, 360).
            dest = rotateHeading.toFloat()
        }

        // Rotate along the shorter way round.
        if (abs(dest - orig) > 180) {
            // With orig 10 and dest 350, orig becomes 370, so the marker turns 20 degrees back to
            // 350 instead of 340 forward.
            if (dest > orig) {
                orig += 360F
            } else {
                // With orig 350 and dest 10, dest becomes 370, so the marker turns forward 20
                // degrees.
                dest += 360F
            }
        }

        var rotateDuration = 500L
        // Angles that match modulo 360 need no turn, so no rotate animator is built.
        if (orig % 360 == dest % 360) {
            rotateDuration = 0L
        }

        var animatorRotate: ValueAnimator? = null
        if (rotateDuration != 0L) {
            animatorRotate = ValueAnimator.ofObject(FloatEvaluator(), orig, dest)
            animatorRotate.interpolator = LinearInterpolator()
            // When synced, the rotation lasts exactly as long as the move; otherwise it takes a
            // fixed 500 ms.
            animatorRotate.duration = if (moveWithRotate) animatorMove.duration else rotateDuration

            animatorRotate.addUpdateListener { valueAnimator -> MapMarkerUtils.setMarkerRotation(marker, valueAnimator.animatedValue as Float) }
        }

        // with() runs the rotation alongside the move; after() starts the move only once the
        // rotation has ended.
        val builder = animatorSet.play(animatorMove)
        if (animatorRotate != null) {
            if (moveWithRotate) {
                builder.with(animatorRotate)
            } else {
                builder.after(animatorRotate)
            }
        }
        animatorSet.start()
    }

    companion object {
        // Running animations keyed by marker id, shared by all instances.
        private var animators: MutableMap<Long?, ValueAnimator>? = null
        /**
         * Kept apart from animators, so a path animation and a move to a point on the same marker
         * do not cancel each other.
         */
        private var animatorSets: MutableMap<Long?, AnimatorSet>? = null
    }
}
