/*
 * Converts a color string to a color int with Color.parseColor; a null or unparseable string
 * yields the caller's fallback, and the exception is only printed.
 */
package com.syvonix.mop.plugins.maps.util

import android.graphics.Color

object ColorParser {

    fun parseColorOr(color: String?, defaultValue: Int): Int {
        return color?.let {
            try {
                return Color.parseColor(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return defaultValue
        } ?: defaultValue
    }

    /**
     * The fallback string is parsed outside the try, so it must be a valid color itself; otherwise
     * the exception reaches the caller.
     */
    fun parseColorOrDefault(color: String?, default: String): Int {
        return color?.let {
            try {
                return Color.parseColor(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Color.parseColor(default)
        } ?: Color.parseColor(default)
    }
}
