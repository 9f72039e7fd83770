// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the file chooser behind an HTML <input type=file>.
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

class FinHTMLWebViewFilePicker(private val activity: Activity) {

    private var pending: ValueCallback<Array<Uri>>? = null

    /** Starts the chooser the page asked for; the picked files come back through onActivityResult. */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        pending?.onReceiveValue(null)
        pending = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        pending?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        pending = null
    }

    companion object {
        const val REQUEST_CODE = 0x0F11
    }
}
