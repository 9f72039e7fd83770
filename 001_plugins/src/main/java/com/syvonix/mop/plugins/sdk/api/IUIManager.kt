package com.syvonix.mop.plugins.sdk.api

import android.content.Context
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView

interface IUIManager {

    fun createFinAppletWebView(context: Context): FinAppletWebView
}
