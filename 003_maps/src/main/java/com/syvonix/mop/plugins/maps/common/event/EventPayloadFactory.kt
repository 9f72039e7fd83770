package com.syvonix.mop.plugins.maps.common.event

import org.json.JSONObject

/** The payload handed to the host beside an event: its name, its JSON and the target view. */
object EventPayloadFactory {
    fun buildPayload(eventName: String, json: String, viewId: Int?): JSONObject =
        JSONObject()
            .put("event", eventName)
            .put("params", json)
            .put("viewId", viewId ?: JSONObject.NULL)
}
