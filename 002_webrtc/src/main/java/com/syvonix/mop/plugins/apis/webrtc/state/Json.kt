/*
 * Gson and org.json conversion helpers that share one Gson, built lazily on first use. When a
 * Gson-based conversion throws, its stack trace is printed and the call yields null or skips the
 * item instead of passing the error on.
 */
package com.syvonix.mop.plugins.apis.webrtc.state

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject

private val gsonLazy = lazy {
    GsonBuilder().create()
}

val gson: Gson by gsonLazy

fun JSONObject.isEmpty(): Boolean {
    return length() < 1
}

fun <T> JSONArray?.toList(): List<T>? {
    // A null array gives null, and an empty array gives an empty list.
    this ?: return null
    return mutableListOf<T>().apply {
        if (this@toList.length() < 1) return@apply
        (0 until this@toList.length()).forEach { i ->
            this@toList.get(i)?.let { item ->
                add(item as T)
            }
        }
    }
}

fun <T> List<T>?.toJsonArray(): JSONArray? {
    // Unlike toList, both a null and an empty list give null, never an empty JSONArray.
    if (this == null || isEmpty()) return null
    return JSONArray().apply {
        forEach { item ->
            try {
                // Each item must serialize to a JSON object; a string or number makes the
                // JSONObject constructor throw, and that item is left out.
                put(JSONObject(gson.toJson(item)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

@JvmName("listToJsonArray")
fun <T> toJsonArray(list: List<T>?): JSONArray? = list.toJsonArray()

@JvmName("jsonToEntity")
fun <T> toEntity(json: JSONObject?, clazz: Class<T>): T? = json?.toEntity(clazz)

fun <T> JSONObject.toEntity(clazz: Class<T>): T? {
    return try {
        gson.fromJson<T>(toString(), clazz)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun <T> T?.toJsonObject(): JSONObject? {
    return try {
        JSONObject(gson.toJson(this))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
