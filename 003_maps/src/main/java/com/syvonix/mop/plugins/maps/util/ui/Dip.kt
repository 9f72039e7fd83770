/*
 * Converts dp to pixels by the display density and cuts off the fraction: 10 dp at density 2.75
 * gives 27 px. The View overloads use the view's context.
 */
package com.syvonix.mop.plugins.maps.util.ui

import android.content.Context
import android.view.View

fun Context.dip(dp: Int): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

fun Context.dip(dp: Float): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

fun View.dip(dp: Int): Int {
    return context.dip(dp)
}

fun View.dip(dp: Float): Int {
    return context.dip(dp)
}
