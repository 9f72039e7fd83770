/*
 * Creates AMap markers from the plugin's Marker model and keeps their icon and callout offset in
 * step with the icon size. createMarker sets position, alpha, rotation, z-index, anchor and a
 * placeholder icon. A network icon is then loaded asynchronously, and AMapIconCallback later
 * rescales it and pushes the updated options into the existing marker on the UI thread. A local
 * icon is resolved and decoded synchronously before the marker is added. A Ref.ObjectRef shared by
 * createMarker and the callback lets the callback reach a marker that is created after the load
 * starts. setScaledIcon must run before setCalloutOffset, because the offset is computed from the
 * icon's final size.
 */
package com.syvonix.mop.plugins.maps.marker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.FragmentActivity
import android.webkit.URLUtil
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Marker as AMapMarker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Callout
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.maps.util.ui.dip
import kotlin.jvm.internal.Ref

/**
 * If element is passed, it is reused and its existing position is kept. The new marker is both
 * stored in the shared ref and returned.
 */
fun createMarker(
    fragment: AMapFragment,
    point: Marker,
    element: MarkerOptions? = null
): AMapMarker {
    val context = fragment.context!!
    // The callbacks read this ref with a null-safe call. An update that arrives while the element
    // is still unset does nothing.
    val mapMarker = Ref.ObjectRef<AMapMarker>()
    val markerOption = element ?: MarkerOptions()
    if (markerOption.position == null) {
        markerOption.position(LatLng(point.latitude, point.longitude))
    }
    markerOption.alpha(point.alpha ?: 1f)
        .rotateAngle(MapMarkerUtils.reverseRotation(point.rotate))
        .icon(
            BitmapDescriptorFactory.fromBitmap(
                Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888
                )
            )
        ) // transparent placeholder until the real icon is set
    markerOption.zIndex(point.zIndex ?: 0f)
    point.anchor?.let {
        markerOption.anchor(it.x, it.y)
    }
    val resources = context.resources
    val densityDpi = resources.displayMetrics.densityDpi
    val iconPath = point.iconPath
    // In this branch the callout offset is not set here, because the real icon size is known only
    // once the callback runs.
    if (URLUtil.isNetworkUrl(iconPath)) {
        val imageLoader = ImageLoader.get(context)
        imageLoader.load(
            iconPath,
            AMapIconCallback(fragment, densityDpi, markerOption, point, mapMarker)
        )
    } else {
        // Resolve the icon path to a local file through the applet's config
        var iconFile: String? = null
        if (iconPath != null && iconPath.isNotEmpty()) {
            val appConfig = (fragment.activity as? FinAppHomeActivity)?.mAppConfig
            iconFile = appConfig?.getLocalFileAbsolutePath(context, iconPath)
        }
        // The bundled marker drawable is used when the path is empty, when the activity is not a
        // FinAppHomeActivity, when the config cannot resolve a file, or when decodeFile returns
        // null.
        val bitmap = if (iconFile.isNullOrEmpty()) {
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.fin_mop_plugins_map_marker
            )
        } else {
            val opts = BitmapFactory.Options().apply {
                // Local icons are treated as 480 dpi images and scaled to the screen density
                inDensity = 480
                // For example, on a 320 dpi screen a 96 px local icon decodes to 64 px.
                inTargetDensity = densityDpi
            }
            BitmapFactory.decodeFile(iconFile, opts)
                ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
        }
        setScaledIcon(context, markerOption, bitmap, point)
        setCalloutOffset(context, markerOption, point.callout)
    }
    // In the local branch the final icon is already set at this point. In the network branch the
    // marker starts with the 1×1 placeholder.
    mapMarker.element = fragment.map.addMarker(markerOption)
    mapMarker.element.setObject(point)
    point.callout?.let {
        if (it.display == "ALWAYS") {
            // Showing the info window is posted to the view's queue rather than done immediately.
            // If the fragment has no view, the window is never shown here.
            fragment.view?.post(object : Runnable {
                override fun run() {
                    mapMarker.element.showInfoWindow()
                }
            })
        }
    }

    return mapMarker.element
}

// 只能在iconPath为网络图片时调用
private class AMapIconCallback(
    private val fragment: AMapFragment,
    private val densityDpi: Int,
    private val markerOptions: MarkerOptions,
    private val point: Marker,
    private val mapMarker: Ref.ObjectRef<AMapMarker>
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        fragment.activity?.let { activity ->
            activity.runOnUiThread(ScaledIconTask(bitmap, activity))
        }
    }

    inner class ScaledIconTask(private val bitmap: Bitmap, private val activity: FragmentActivity) : Runnable {
        override fun run() {
            // Network icons are treated as 480 dpi images and scaled to the screen density
            val scale = densityDpi.toFloat() / 480
            val width = (bitmap.width * scale).toInt()
            val height = (bitmap.height * scale).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                width,
                height,
                true
            )
            setScaledIcon(activity, markerOptions, scaledBitmap, point)
            setCalloutOffset(activity, markerOptions, point.callout)
            // This replaces the placeholder on the already-added marker with the new icon and info
            // window offset.
            mapMarker.element?.setMarkerOptions(markerOptions)
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.let { activity ->
            activity.runOnUiThread(FailureTask(activity))
        }
    }

    inner class FailureTask(private val activity: FragmentActivity) : Runnable {
        override fun run() {
            // On a failed download the bundled drawable is used, and it is still sized to the
            // marker's width and height if these are set.
            val bitmap = BitmapFactory.decodeResource(
                activity.resources,
                R.drawable.fin_mop_plugins_map_marker)
            setScaledIcon(activity, markerOptions, bitmap, point)
            setCalloutOffset(activity, markerOptions, point.callout)
            mapMarker.element?.setMarkerOptions(markerOptions)
        }
    }

}

/**
 * The bitmap is resized only when both width and height are positive. Both are converted with dip,
 * and the resize is skipped if the result already equals the bitmap's size. Otherwise the bitmap
 * is used as given.
 */
private fun setScaledIcon(context: Context, markerOptions: MarkerOptions, bitmap: Bitmap, point: Marker) {
    var icon = BitmapDescriptorFactory.fromBitmap(bitmap)
    val width = point.width
    val height = point.height

    if ((width ?: 0f) > 0f && (height ?: 0f) > 0f) {
        val scaledWidth = context.dip(width!!)
        val scaledHeight = context.dip(height!!)
        if (scaledWidth != bitmap.width || scaledHeight != bitmap.height) {
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap)
        }
    }
    markerOptions.icon(icon)
}

private fun setCalloutOffset(context: Context, markerOptions: MarkerOptions, callout: Callout?) {
    val offsetX: Int
    val offsetY: Int
    if (callout != null) {
        offsetX = context.dip(callout.anchorX)
        offsetY = context.dip(callout.anchorY)
    } else {
        offsetX = 0
        offsetY = 0
    }
    // The icon is non-null here because setScaledIcon always sets it first. The offset shifts the
    // info window by the icon's size relative to the anchor. For example, a 40×60 icon with anchor
    // (0, 0.5) and no callout gives dx = 20 and dy = 30.
    val dx = offsetX + (markerOptions.icon!!.width * (0.5f - markerOptions.anchorU)).toInt()
    val dy = offsetY + (markerOptions.icon!!.height * (1 - markerOptions.anchorV)).toInt()
    markerOptions.setInfoWindowOffset(dx, dy)
}
