// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the bottom sheet's listener.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, extra: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, extra: Any?)

    fun onSheetDismissed(bottomSheet: BottomSheet, extra: Any?, dismissEvent: Int)
}
