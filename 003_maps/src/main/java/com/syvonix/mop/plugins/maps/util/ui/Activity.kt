package com.syvonix.mop.plugins.maps.util.ui

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * fun: 隐藏软键盘
 */
fun Activity.hideSoftInput() {
    val view = currentFocus
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (view != null && imm != null) {
        // HIDE_NOT_ALWAYS leaves a keyboard that was forced open shown.
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
