/*
 * Base activity that colors the status bar with an overridable color and picks dark or light
 * status bar icons from that color's brightness. It also sends the action bar's home button to
 * back navigation.
 */
package com.syvonix.mop.plugins.maps.statusbar

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

open class StatusBarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the status bar color needs Lollipop, and the light-icon flag needs Marshmallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val color = getStatusBarColor()
            window.statusBarColor = color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightColor(color)) {
                    // Assigning systemUiVisibility replaces all other flags instead of adding to
                    // them.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
        }
    }

    @ColorInt
    open fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    // Bright colors need dark status bar icons
    private fun isLightColor(@ColorInt color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Weighted luminance: white (255,255,255) gives 1 − 1 = 0 < 0.5, so it counts as light;
        // pure blue (0,0,255) gives 1 − 0.114 = 0.886, so it does not.
        return 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255 < 0.5
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
