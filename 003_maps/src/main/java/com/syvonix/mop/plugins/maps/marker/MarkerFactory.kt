/*
 * Turns the plugin's Marker model into a Google Maps marker. It builds MarkerOptions, picks an
 * icon from a network URL, a local app file or the bundled default drawable, adds the marker to
 * the fragment's map and tags it with the model. Local icons are decoded before the marker is
 * added. Network icons load later through MarkerIconCallback, whose runnables rescale the bitmap
 * on the UI thread and update both the options and the already added marker. Both paths share
 * scaleAndSetIcon and applyInfoWindowAnchor, so icon size and info-window placement are computed
 * the same way.
 */
package com.syvonix.mop.plugins.maps.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.FragmentActivity
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.Callout
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.util.ui.dip
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

object MarkerFactory {

    /**
     * A caller-supplied element keeps its position if one is set; otherwise the model's latitude
     * and longitude are used.
     */
    fun createMarker(fragment: GoogleMapFragment, marker: Marker, element: MarkerOptions? = null): com.google.android.gms.maps.model.Marker {
        val context = fragment.context!!
        // The callback's lambda captures this variable and reads it later. It stays null until
        // addMarker returns, and a runnable that runs before then updates only the options.
        var added: com.google.android.gms.maps.model.Marker? = null
        val options = element ?: MarkerOptions()
        if (options.position == null) {
            options.position(LatLng(marker.latitude, marker.longitude))
        }
        // Transparent 1x1 placeholder until the real icon is set
        options.alpha(marker.alpha ?: 1.0f)
                .rotation(marker.rotate)
                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
                .zIndex(marker.zIndex ?: 0.0f)
        marker.anchor?.let { options.anchor(it.x, it.y) }

        val densitydpi = context.resources.displayMetrics.densityDpi

        val path: String? = marker.iconPath
        if (URLUtil.isNetworkUrl(path)) {
            // The remote icon is applied to the added marker once it has been loaded
            ImageLoader.get(context).load(path, MarkerIconCallback(fragment, densitydpi, options, marker) { added })
        } else {
            // A non-empty path that is not a URL is resolved through the host activity's app
            // config. If the activity is not a FinAppHomeActivity or has no config, filepath is
            // null and the default drawable is used.
            val filepath = if (path != null && path.isNotEmpty()) {
                (fragment.activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(context, path)
            } else {
                null
            }
            val bitmap = if (filepath.isNullOrEmpty()) {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            } else {
                // Icon files are treated as 480 dpi and scaled to the screen density
                val options = BitmapFactory.Options().apply {
                    inDensity = 480
                    inTargetDensity = densitydpi
                }
                BitmapFactory.decodeFile(filepath, options)
                        ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            val iconBitmap = scaleAndSetIcon(context, options, bitmap, marker, null)
            applyInfoWindowAnchor(context, options, iconBitmap.width, iconBitmap.height, marker.callout, null)
        }
        // On the local path, the icon and info-window anchor are already on the options, so the
        // marker is added fully styled.
        added = fragment.map.addMarker(options)

        return added.apply {
            tag = marker
            // Only the exact value "ALWAYS" opens the info window now; any other value, or no
            // callout, leaves it closed.
            if (marker.callout?.display == "ALWAYS") {
                showInfoWindow()
            }
        }
    }

    /**
     * The bitmap is resized only when both the model width and height are positive, after
     * converting them to pixels. The bitmap actually used is returned so the anchor can match its
     * final size. Added is non-null only on the callback path, where the existing marker's icon is
     * replaced.
     */
    private fun scaleAndSetIcon(context: Context, options: MarkerOptions, bitmap: Bitmap, marker: Marker, added: com.google.android.gms.maps.model.Marker?): Bitmap {
        var result: Bitmap = bitmap
        var icon: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(result)
        if (((marker.width ?: 0.0f) > 0.0f && (marker.height ?: 0.0f) > 0.0f)) {
            val width = context.dip(marker.width!!)
            val height = context.dip(marker.height!!)
            if (width != result.width || height != result.height) {
                result = Bitmap.createScaledBitmap(result, width, height, true)
                icon = BitmapDescriptorFactory.fromBitmap(result)
            }
        }
        options.icon(icon)
        added?.setIcon(options.icon)
        return result
    }

    /**
     * The info window starts at top centre (0.5, 0) and is shifted by the callout offset in pixels
     * divided by the icon size. For a 100 px wide icon and a 20 px offset, anchorX becomes 0.7. A
     * zero dimension skips that shift.
     */
    private fun applyInfoWindowAnchor(context: Context, options: MarkerOptions, width: Int, height: Int, callout: Callout?, added: com.google.android.gms.maps.model.Marker?) {
        val off = if (callout != null) {
            context.dip(callout.anchorX) to context.dip(callout.anchorY)
        } else {
            0 to 0
        }
        var anchorX = 0.5f
        var anchorY = 0f
        if (width != 0) anchorX += off.first.toFloat() / width
        if (height != 0) anchorY += off.second.toFloat() / height
        options.infoWindowAnchor(anchorX, anchorY)
        added?.setInfoWindowAnchor(anchorX, anchorY)
    }

    class MarkerIconCallback(private val fragment: GoogleMapFragment, private val densitydpi: Int, private val options: MarkerOptions, private val marker: Marker, private val addedMarker: () -> com.google.android.gms.maps.model.Marker?) : BitmapCallback {

        /**
         * If the fragment has no activity, nothing changes and the transparent placeholder icon
         * stays.
         */
        override fun onLoadSuccess(bitmap: Bitmap) {
            val activity = fragment.activity ?: return
            activity.runOnUiThread(ScaledIconRunnable(bitmap, activity))
        }

        /**
         * On failure, the default drawable is used without the 480 dpi density scaling.
         */
        override fun onLoadFailure() {
            val activity = fragment.activity ?: return
            activity.runOnUiThread(DefaultIconRunnable(activity))
        }

        inner class DefaultIconRunnable(private val activity: FragmentActivity) : Runnable {
            override fun run() {
                val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
                val iconBitmap = scaleAndSetIcon(activity, options, bitmap, marker, addedMarker())
                applyInfoWindowAnchor(activity, options, iconBitmap.width, iconBitmap.height, marker.callout, addedMarker())
            }
        }

        inner class ScaledIconRunnable(private val bitmap: Bitmap, private val activity: FragmentActivity) : Runnable {
            override fun run() {
                // Network icons are treated as 480 dpi like local files, so a 96 px image on a 240
                // dpi screen becomes 48 px before any model width and height resize.
                val scale = densitydpi / 480.0f
                val width = (bitmap.width * scale).toInt()
                val height = (bitmap.height * scale).toInt()
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                val iconBitmap = scaleAndSetIcon(activity, options, scaledBitmap, marker, addedMarker())
                applyInfoWindowAnchor(activity, options, iconBitmap.width, iconBitmap.height, marker.callout, addedMarker())
            }
        }
    }


}
