/*
 * Returns a new list of three plugins, all bound to the given activity, on every call.
 */
package com.syvonix.mop.plugins.impl

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.sdk.api.IPluginManager

class PluginManagerImpl : IPluginManager {
    /**
     * Plugins are never shared between activities, because each call makes new instances; no null
     * entries are ever added.
     */
    override fun getPlugins(activity: Activity): MutableList<IApi?> {
        val list = mutableListOf<IApi?>()
        list.add(LocationPlugin(activity))
        list.add(AudioRecordPlugin(activity))
        list.add(RecordManagerPlugin(activity))
        return list
    }
}
