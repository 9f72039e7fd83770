/*
 * Builds the view shown as a marker's info window by inflating a bubble layout and styling its
 * text and bubble from the marker's callout. Without a callout, only the marker title is shown.
 * Callout colours that fail to parse fall back to black text and a white bubble or border.
 */
package com.syvonix.mop.plugins.maps.marker

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.ColorParser
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.util.ui.dip
import com.syvonix.mop.plugins.maps.widget.bubblelayout.BubbleLayout
import kotlin.math.max

object InfoWindowFactory {
    fun createInfoWindow(context: Context, marker: Marker): View {
        val view = LayoutInflater.from(context).inflate(R.layout.fin_mop_plugins_map_info_window, null)
        val bubbleLayout = view.findViewById<BubbleLayout>(R.id.bubbleLayout)!!
        val infoTv = view.findViewById<TextView>(R.id.titleTv)!!
        val callout = marker.callout
        if (callout != null) {
            infoTv.text = callout.content
            callout.color?.let {
                infoTv.setTextColor(ColorParser.parseColorOr(it, Color.BLACK))
            }
            callout.fontSize?.let {
                infoTv.textSize = it.toFloat()
            }
            // "right" and "left" set that alignment; any other value, including null, centres the
            // text horizontally.
            infoTv.gravity = when (callout.textAlign) {
                "right" -> Gravity.RIGHT
                "left" -> Gravity.LEFT
                else -> Gravity.CENTER_HORIZONTAL
            }
            callout.bgColor?.let {
                bubbleLayout.setBubbleColor(ColorParser.parseColorOr(it, Color.WHITE))
            }
            // The width is converted to pixels once and reused for the arrow height below, so a 5
            // px border gives an arrow at least 10 px high.
            val borderWidth = context.dip(callout.borderWidth).toFloat()
            bubbleLayout.setBorderWidth(borderWidth)
            callout.borderColor?.let {
                bubbleLayout.setBorderColor(ColorParser.parseColorOr(it, Color.WHITE))
            }
            bubbleLayout.setBorderRadius(context.dip(callout.borderRadius))
            callout.padding?.let {
                val padding = view.dip(it.toFloat())
                infoTv.setPadding(padding, padding, padding, padding)
            }
            // The arrow must stay at least as high as the border on both sides
            bubbleLayout.setArrowHeight(max(borderWidth * 2, view.dip(6).toFloat()))
            // The arrow position is read from the bubble's current arrow width.
            bubbleLayout.setArrowPosition(bubbleLayout.arrowWidth / 2f)
        } else {
            // Without a callout, the bubble keeps the layout's own colours, border and arrow.
            infoTv.text = marker.title
        }
        return view
    }
}
