/*
 * Shows or hides the soft keyboard through InputMethodManager. Showing first makes the field
 * focused. Hiding clears the focused view of an activity and closes the keyboard for that view's
 * window.
 */
package com.syvonix.mop.plugins.maps.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

@SuppressLint("WrongConstant")
fun showSoftInput(et: EditText) {
    // The field is made focusable first so that requestFocus can succeed on a field that was not
    // focusable.
    et.isFocusable = true
    et.isFocusableInTouchMode = true
    et.requestFocus()

    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(et, 0)
}

/**
 * 隐藏软键盘
 */
@SuppressLint("WrongConstant")
fun hideSoftInput(context: Context) {
    // Any context that is not an Activity is ignored, since there is no focused view to find.
    if (context is Activity) {
        if (context.currentFocus != null) {
            try {
                val view: View = context.getCurrentFocus()!!
                val inputMethodManager =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                view.clearFocus()
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                // Failures are only printed; the caller gets no error.
                e.printStackTrace()
            }
        }
    }
}
