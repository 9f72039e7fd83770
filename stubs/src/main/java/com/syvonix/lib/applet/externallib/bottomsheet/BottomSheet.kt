// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the bottom sheet menu, a dialog
// at the bottom of the screen with one tappable row per menu item.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class BottomSheet private constructor(activity: Activity, items: List<MenuItem>, private val listener: BottomSheetListener?) :
    Dialog(activity) {

    private var dismissEvent = DISMISS_EVENT_MANUAL

    init {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        items.forEach { item ->
            list.addView(TextView(activity).apply {
                text = item.title
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    dismissEvent = DISMISS_EVENT_ITEM_SELECTED
                    listener?.onSheetItemSelected(this@BottomSheet, item, null)
                    dismiss()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener { listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    class Builder(private val activity: Activity) {
        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setMenuItems(items: List<MenuItem>) = apply { this.items = items }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun show(): BottomSheet = BottomSheet(activity, items, listener).also { it.show() }
    }

    companion object {
        const val DISMISS_EVENT_MANUAL = -1
        const val DISMISS_EVENT_ITEM_SELECTED = 2
    }
}
