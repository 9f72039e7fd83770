// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host's standard failure answers.
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** A failure result: errMsg is "<api>:fail <message>". */
fun apiFail(apiName: String, errMsg: String?): JSONObject =
    JSONObject().put("errMsg", "$apiName:fail $errMsg")

fun ICallback.fail(message: String?) {
    onFail(JSONObject().put("errMsg", message))
}

@JvmName("failCallback")
fun fail(callback: ICallback, message: String?) = callback.fail(message)

/** The applet scope was refused. */
fun authDeny(callback: ICallback, apiName: String) =
    callback.onFail(apiFail(apiName, "auth deny"))

/** The applet may not ask for runtime permissions. */
fun disableAuthorized(callback: ICallback, apiName: String) =
    callback.onFail(apiFail(apiName, "disable authorized"))

/** The scope the API needs is not one the host knows. */
fun invalidScope(callback: ICallback, apiName: String) =
    callback.onFail(apiFail(apiName, "invalid scope"))

/** The user denied these runtime permissions. */
fun unauthorized(callback: ICallback, apiName: String, deniedPermissions: Array<out String>) =
    callback.onFail(apiFail(apiName, "unauthorized, denied ${deniedPermissions.joinToString()}"))

fun unauthorized(callback: ICallback, apiName: String, deniedPermission: String) =
    unauthorized(callback, apiName, arrayOf(deniedPermission))
