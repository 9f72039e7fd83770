/*
 * Receives the outcome of a network icon load for one map marker and applies the result on the UI
 * thread. On success the bitmap is scaled by densityDpi/480 and handed to applyMarkerIcon. On
 * failure the bundled marker drawable is decoded instead. Both runnables read markerRef.element
 * when they run, so the live overlay changes only if createMarker has already stored it; otherwise
 * only the options get the icon.
 */
package com.syvonix.mop.plugins.maps.marker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.FragmentActivity
import com.baidu.mapapi.map.Marker as BaiduMarker
import com.baidu.mapapi.map.MarkerOptions as BaiduMarkerOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import kotlin.jvm.internal.Ref

class IconCallback(private val fragment: BaiduMapFragment,
                   private val densityDpi: Int,
                   private val options: BaiduMarkerOptions,
                   private val marker: Marker,
                   private val markerRef: Ref.ObjectRef<BaiduMarker?>): BitmapCallback {
  override fun onLoadSuccess(bitmap: Bitmap) {
    // If the fragment has no activity, the loaded bitmap is dropped and the marker keeps its
    // current icon.
    fragment.activity?.let { activity -> activity.runOnUiThread(ScaledIconRunnable(bitmap, activity)) }
  }

  override fun onLoadFailure() {
    fragment.activity?.let { activity -> activity.runOnUiThread(DefaultIconRunnable(activity)) }
  }

  private inner class ScaledIconRunnable(private val bitmap: Bitmap,
                                         private val activity: FragmentActivity): Runnable {
    override fun run() {
      // The icon is treated as drawn for 480 dpi: at 240 dpi the scale is 0.5, so a 200x100 bitmap
      // becomes 100x50, truncated to whole pixels.
      val scale = densityDpi.toFloat() / 480

      val width: Int = (bitmap.width * scale).toInt()
      val height: Int = (bitmap.height * scale).toInt()

      val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
      applyMarkerIcon(activity, options, scaledBitmap, marker, markerRef.element)
    }
  }

  private inner class DefaultIconRunnable(private val activity: FragmentActivity): Runnable {
    override fun run() {
      val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
      applyMarkerIcon(activity, options, bitmap, marker, markerRef.element)
    }

  }
}
