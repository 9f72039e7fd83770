package com.syvonix.mop.plugins.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi

interface IPluginManager {

    /**
     * The plug-ins for the given activity; the host registers each under its apis().
     */
    fun getPlugins(activity: Activity): MutableList<IApi?>
}
