// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): one row of the bottom sheet.
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.view.menu.ActionMenuItem

class BottomSheetMenuItem(context: Context, id: Int, title: CharSequence, icon: Drawable?) :
    ActionMenuItem(context, 0, id, 0, 0, title) {
    init {
        if (icon != null) setIcon(icon)
    }
}
