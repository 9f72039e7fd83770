/*
 * Builds Baidu map overlay markers from the plugin's Marker model and shows their info windows.
 * createMarker fills the options, then chooses the icon: network URLs load asynchronously through
 * IconCallback, while local paths are decoded at once, falling back to a bundled drawable. After
 * addOverlay, the added marker is stored in the shared reference so a late network icon can update
 * it. The model is attached as extra info, and callouts whose display is ALWAYS open immediately
 * through showInfoWindow.
 */
package com.syvonix.mop.plugins.maps.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.webkit.URLUtil
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.Marker as BaiduMarker
import com.baidu.mapapi.map.MarkerOptions as BaiduMarkerOptions
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.event.MapEvents
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.util.ui.dip
import kotlin.jvm.internal.Ref

fun createMarker(fragment: BaiduMapFragment,
                 marker: Marker,
                 options: BaiduMarkerOptions? = null): BaiduMarker {

  // Throws if the fragment is not attached to a context.
  val context = fragment.context!!

  // filled in once the overlay is added, so a late network icon can still update it
  val addedMarkerRef = Ref.ObjectRef<BaiduMarker?>()

  val markerOptions = options ?: BaiduMarkerOptions()
  // A position already set on caller-supplied options is kept.
  if (markerOptions.position == null)
    markerOptions.position(LatLng(marker.latitude, marker.longitude))
  // Alpha defaults to 1.0, and a blank 1x1 placeholder icon lets the overlay be added before the
  // real icon is ready.
  markerOptions
    .alpha(marker.alpha ?: 1.0f)
    .rotate(MapMarkerUtils.reverseRotation(marker.rotate))
    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    .zIndex(Int.MAX_VALUE - 1)
  marker.anchor?.apply {
    markerOptions.anchor(x, y)
  }

  val densityDpi = context.resources.displayMetrics.densityDpi
  val iconPath = marker.iconPath

  //http icon
  if(URLUtil.isNetworkUrl(iconPath)){

    // This returns before loading finishes, so the overlay is added below with the placeholder and
    // IconCallback swaps the icon in later.
    ImageLoader.get(context).load(iconPath, IconCallback(fragment, densityDpi, markerOptions, marker, addedMarkerRef))

  }else{// local icon
    val icon: Bitmap
    // The path resolves through the app config only when the host activity is a FinAppHomeActivity
    // with a config; otherwise it stays null and the default drawable is used.
    val absolutePath = if (iconPath != null && (iconPath.isNotEmpty())) {
      (fragment.activity as? FinAppHomeActivity)?.mAppConfig?.getLocalFileAbsolutePath(context, iconPath)
    } else {
      null
    }
    if (absolutePath.isNullOrEmpty()) {
      // 默认图
      icon = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
    } else {
      // Decoding with a source density of 480 matches the network scaling: at 320 dpi, for
      // example, the file shrinks to two thirds.
      val opts = BitmapFactory.Options()
      opts.inDensity = 480
      opts.inTargetDensity = densityDpi
      // decodeFile returns null for an unreadable file, which falls back to the default drawable.
      icon = BitmapFactory.decodeFile(absolutePath, opts)
        ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
    }
    // No overlay exists yet, so the icon only goes into the options used by addOverlay.
    buildMarkerIcon(context, markerOptions, icon, marker, null)
  }

  val addedMarker = fragment.baiduMap.addOverlay(markerOptions) as BaiduMarker
  addedMarkerRef.element = addedMarker
  // The model is stored under "marker" so that handlers can read it back from the overlay.
  addedMarker.extraInfo = Bundle().apply {
    putParcelable("marker", marker)
  }
  marker.callout?.apply {
    if (display == "ALWAYS") {
      showInfoWindow(context, fragment.params.mapId, marker, addedMarker)
    }
  }
  return addedMarker

}

/**
 * Resizes only when width and height are both positive and their dp conversion differs from the
 * bitmap size. If either is null or zero, the bitmap is used at its own size. The result goes into
 * the options, and also onto target when one is given.
 */
private fun buildMarkerIcon(context: Context, options: BaiduMarkerOptions, icon: Bitmap, marker: Marker, target: BaiduMarker?) {

  var markerIcon: BitmapDescriptor? = null

  if ((marker.width ?: 0f) > 0f && (marker.height ?: 0f) > 0f) {
    val convertedWidth = context.dip(marker.width!!)
    val convertedHeight = context.dip(marker.height!!)
    if (convertedWidth != icon.width || convertedHeight != icon.height) {
      markerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, convertedWidth, convertedHeight, true))
    }
  }

  if (markerIcon == null) {
    markerIcon = BitmapDescriptorFactory.fromBitmap(icon)
  }

  options.icon(markerIcon)
  target?.icon = options.icon
}

 fun applyMarkerIcon(context: Context, options: BaiduMarkerOptions, icon: Bitmap, marker: Marker, target: BaiduMarker?) {
  buildMarkerIcon(context, options, icon, marker, target)
}

/**
 * Returns without showing anything when the marker has neither title nor callout. offsetY places
 * the window from the icon's top, shifted by the callout anchorY in dp. With a 100px icon and
 * anchorY 1, infoStartY is 0 and offsetY is -100; with anchorY 0.5 it is -50.
 */
fun showInfoWindow(context: Context, mapId: String, marker: Marker, addedMarker: BaiduMarker) {
  if (marker.title == null && marker.callout == null) {
    return
  }

  var yOffset = 0
  marker.callout?.apply {
    yOffset = context.dip(anchorY)
  }

  val markerIcon = addedMarker.icon

  val infoStartY = markerIcon.bitmap.height * (1f - addedMarker.anchorY)

  val offsetY = -markerIcon.bitmap.height + yOffset + infoStartY.toInt()

  addedMarker.showInfoWindow(InfoWindow(
    BitmapDescriptorFactory.fromView(InfoWindowFactory.createInfoWindow(context, marker)),
    LatLng(marker.latitude, marker.longitude),
    offsetY,
    InfoWindow.OnInfoWindowClickListener {
      // A tap reports the marker's id as a callout tap for this map id.
      MapEvents.notifyCalloutTap(mapId, MapMarkerUtils.getMarkerId(addedMarker))
    }
  ))
}
