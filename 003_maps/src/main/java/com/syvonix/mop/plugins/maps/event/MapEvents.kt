/*
 * Turns map interactions into JSON event messages and hands them to the applet host through
 * ExtFinEventHelper. Most public notify methods go through notifyPage, which sends every event
 * under the single name "custom_event_onMapTask" and identifies the actual event by the eventName
 * field inside the JSON. Only notifyMarkerClusterClick uses notifyService instead, under its own
 * event name. In both paths the payload is built by EventPayloadFactory from the same name and
 * JSON string that are sent. The object holds no state, so the methods can be called in any order.
 */
package com.syvonix.mop.plugins.maps.event

import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.common.event.EventPayloadFactory
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

object MapEvents {
    /**
     * The result holds mapId, eventName and an optional nested detail, and then every key of extra
     * is copied to the top level. An extra key named mapId, eventName or detail would overwrite
     * the earlier value. For example, regionchange with extra {"type":"end"} yields
     * {"mapId":…,"eventName":"regionchange","detail":{…},"type":"end"}.
     */
    private fun buildEventJson(mapId: String, eventName: String, detail: JSONObject?, extra: JSONObject?): String {
        val json = JSONObject().apply {
            put("mapId", mapId)
            put("eventName", eventName)
            detail?.let { put("detail", it) }
            extra?.let { ext ->
                val keys = ext.keys()
                for (k in keys) {
                    put(k, ext.get(k))
                }
            }
        }
        return json.toString()
    }

    /**
     * The same name, JSON string and 0 value go both to the notify call and into the payload, so
     * the two stay consistent.
     */
    private fun notifyService(eventName: String, json: String) {
        ExtFinEventHelper.notifyServiceSubscribeHandler(
               eventName,
                json,
                0,
                EventPayloadFactory.buildPayload(eventName, json, 0)
        )
    }

    private fun notifyPage(mapId: String, eventName: String, detail: JSONObject? = null, extra: JSONObject? = null) {
        val json = buildEventJson(mapId, eventName, detail, extra)
        // This object carries only the mapId, and it is passed as the last argument next to the
        // full event JSON.
        val jsonObject = JSONObject()
        jsonObject.put("mapId", mapId)
        ExtFinEventHelper.notifyPageSubscribeHandler(
                "custom_event_onMapTask",
                json,
                null,
                EventPayloadFactory.buildPayload("custom_event_onMapTask", json, null),
                jsonObject)
    }

    fun notifyTap(mapId: String, longitude: Double, latitude: Double) {
        notifyPage(
                mapId,
                "tap",
                JSONObject().put("longitude", longitude).put("latitude", latitude)
        )
    }

    fun notifyMarkerTap(mapId: String, markerId: Long?) {
        // A null id becomes JSONObject.NULL, so the markerId key is still present with a JSON
        // null. A plain null put would drop the key.
        notifyPage(mapId, "markertap", JSONObject().put("markerId", markerId ?: JSONObject.NULL))
    }

    fun notifyCalloutTap(mapId: String, markerId: Long?) {
        notifyPage(mapId, "callouttap", JSONObject().put("markerId", markerId ?: JSONObject.NULL))
    }

    fun notifyUpdated(mapId: String) {
        notifyPage(mapId, "updated")
    }

    fun notifyRegionChange(mapId: String,
                           begin: Boolean,
                           causedBy: String? = null,
                           rotate: Float? = null,
                           skew: Float? = null,
                           scale: Float? = null,
                           centerLongitude: Double? = null,
                           centerLatitude: Double? = null,
                           southwestLongitude: Double? = null,
                           southwestLatitude: Double? = null,
                           northeastLongitude: Double? = null,
                           northeastLatitude: Double? = null) {
        // A "begin" event carries only causedBy, while an "end" event carries only the camera
        // geometry. The type also goes into extra, so it appears at the top level as well as
        // inside detail.
        val type = if (begin) "begin" else "end"
        val json = JSONObject()
        json.put("type", type)
        if (!begin) {
            // These values are nullable, and org.json drops a key whose value is null. Any null
            // rotate, skew, scale or coordinate is therefore simply missing from the detail
            // object.
            json.put("rotate", rotate)
            json.put("skew", skew)
            json.put("scale", scale)
            json.put("centerLocation", JSONObject().put("longitude", centerLongitude).put("latitude", centerLatitude))
            json.put("region", JSONObject().apply {
                put("southwest", JSONObject().put("longitude", southwestLongitude).put("latitude", southwestLatitude))
                put("northeast", JSONObject().put("longitude", northeastLongitude).put("latitude", northeastLatitude))
            })
        } else {
            json.put("causedBy", causedBy)
        }
        notifyPage(mapId, "regionchange", json, JSONObject().put("type", type))
    }

    fun notifyPoiTap(mapId: String, poiName: String, longitude: Double, latitude: Double) {
        notifyPage(
                mapId,
                "poitap",
                JSONObject().put("name", poiName)
                        .put("longitude", longitude)
                        .put("latitude", latitude)
        )
    }

    fun notifyAnchorPointTap(mapId: String, longitude: Double, latitude: Double) {
        notifyPage(
                mapId,
                "anchorpointtap",
                JSONObject().put("longitude", longitude).put("latitude", latitude)
        )
    }

    /**
     * The mapId goes inside the root object, and the message goes out on the service channel
     * rather than as a page event. A null clusterId leaves the key out entirely, unlike markerId,
     * which is sent as a JSON null.
     */
    fun notifyMarkerClusterClick(mapId: String, clusterId: Long?, center: LatLng, markerIds: List<Long>) {
        val root = JSONObject().apply {
            put("mapId", mapId)
            val cluster = JSONObject()
            clusterId?.let { cluster.put("clusterId", it) }
            cluster.put("center", JSONObject().apply {
                put("longitude", center.longitude)
                put("latitude", center.latitude)
            })
            cluster.put("markerIds", JSONArray(markerIds))
            put("cluster", cluster)
        }
        notifyService("mapMarkerClusterClick", root.toString())
    }

}
