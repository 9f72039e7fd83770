/*
 * Runs a scripted session against the applet host under Robolectric. main stores the arguments and
 * the command text in system properties, then runs the Host test class through JUnitCore, so
 * Example executes inside Robolectric's sandbox. Options turns the arguments into module names,
 * permissions, refused scopes, installed packages and a device fix. Example applies those,
 * registers the chosen modules' plug-ins, and reads one command per line, where an answer can be
 * kept under a name and substituted into later lines. After every line, settle advances the main
 * looper, feeds the fix to listening location clients, and pushes and pops started activities,
 * routing each finished one's result to the plug-in that asked for it.
 */
package com.syvonix.mop.example

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.R
import com.syvonix.mop.plugins.apis.webrtc.WebRTCPlugin
import com.syvonix.mop.plugins.client.FinPluginClient
import com.syvonix.mop.plugins.maps.amap.AMapFragment
import com.syvonix.mop.plugins.maps.animation.MapApi
import com.syvonix.mop.plugins.maps.animation.MapFragmentManager
import com.syvonix.mop.plugins.maps.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.googlemap.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.util.MapMarkerUtils
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import com.amap.api.maps.model.LatLng as ALatLng
import com.baidu.mapapi.model.LatLng as BLatLng
import com.google.android.gms.maps.model.LatLng as GLatLng

/**
 * The host's part: opens the host stand-in's FinAppHomeActivity under Robolectric, gives it the
 * device inputs named by the options, registers the plug-ins of the chosen modules and runs the
 * commands of a file (or stdin), printing everything that comes back as one line each. Activities
 * the plug-ins start are started on top and driven by `ui` commands; their results go back to the plug-in.
 */
class Options(args: List<String>) {
    /**
     * Defaults to every module in PLUGIN_MODULES, in that map's order.
     */
    var modules = PLUGIN_MODULES.keys.toList()
    var location: Location? = null
    val grants = mutableListOf<String>()
    val refusedScopes = mutableListOf<String>()
    val installed = mutableListOf<String>()

    init {
        // The iterator is shared with the branches below, so each option's branch takes its value
        // with next() and the loop skips it.
        val it = args.iterator()
        while (it.hasNext()) {
            // Any other argument must be the one commandSource picks, which is the last bare
            // argument: with "a b", the source is b, and a fails as an unknown option.
            when (val arg = it.next()) {
                "--with" -> modules = it.next().split(",").map { m -> m.trim() }
                "--location" -> location = parseFix(it.next())
                "--grant" -> grants += it.next().split(",").map { p -> if ('.' in p) p else "android.permission.${p.trim()}" }
                "--refuse-scope" -> refusedScopes += it.next()
                "--install" -> installed += it.next().split(",").map { p -> p.trim() }
                else -> require(arg == commandSource(args)) { "unknown option $arg" }
            }
        }
        // Throws on the first module named with --with that PLUGIN_MODULES lacks.
        modules.filter { it !in PLUGIN_MODULES }.forEach { throw IllegalArgumentException("unknown or unavailable module $it") }
    }

    /**
     * Parses lat,lng[,provider], for example 39.9,116.4,gps; without a third part the provider is
     * the network provider, and accuracy is always 20 metres.
     */
    private fun parseFix(text: String) = text.split(",").let { p ->
        Location(p.getOrElse(2) { LocationManager.NETWORK_PROVIDER }.trim()).apply {
            latitude = p[0].toDouble(); longitude = p[1].toDouble(); accuracy = 20f
        }
    }
}

/** The plug-ins each module gives the host; a later module answers an API name two modules claim. */
val PLUGIN_MODULES: Map<String, (Activity) -> List<IApi>> = linkedMapOf(
    "001" to { activity -> FinPluginClient.pluginManager.getPlugins(activity).filterNotNull() },
    "002" to { activity -> listOf(WebRTCPlugin(activity).apply { onCreate() }) },
    "003" to { activity -> listOf(com.syvonix.mop.plugins.maps.apis.location.LocationPlugin(activity)) }
)

class Example(private val options: Options) {
    // The host activity, created and resumed once; the plug-ins, the map fragments and the web
    // view all attach to it, and it stays at the bottom of screens.
    private val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
    // The app id that scope refusals are stored under and that AppletApi plug-ins receive with
    // each call.
    private val appId = activity.mAppConfig.appId
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var webView: FinAppletWebView? = null
    // Shared by the event and page commands and pre-incremented, so the first id given out is 1.
    private var callbackIds = 0
    private val gson = Gson()

    /** The activities on screen, the host's first; each with the request code it was started for. */
    private val screens = mutableListOf<Pair<Activity, Int>>(activity to -1)
    // The activity on top of the stack; ui commands and settle's layout passes act on it.
    private val top get() = screens.last().first
    /** Who gets the result of a request code: the plug-in and the callback of its call. */
    private val pending = mutableMapOf<Int, Pair<IApi, ICallback>>()

    /** The last answer of a command, and the answers kept under a name by `name=` lines. */
    private var answer: Any? = null
    // Kept answers by name; substitute reads them, and a name whose command gave no answer holds
    // null.
    private val vars = mutableMapOf<String, Any?>()

    // Turning newlines into spaces keeps every output on one line.
    private fun out(line: String) = println(line.replace('\n', ' '))

    // Prints each answer of one call; onSuccess and onFail with a result also set answer so a
    // name= line can keep it, while plain onFail and onCancel leave it null.
    private inner class PrintingCallback(private val api: String, private val plugin: IApi?) : ICallback {
        override fun onSuccess(result: JSONObject?) = out("callback $api ok $result").also { answer = result }
        override fun onFail() = out("callback $api fail")
        override fun onFail(result: JSONObject?) = out("callback $api fail $result").also { answer = result }
        override fun onCancel() = out("callback $api cancel")
        override fun startActivity(intent: Intent) = activity.startActivity(intent)
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            // The plug-in is registered under the request code before starting, so
            // startedActivities can hand it the result; map calls pass no plug-in, so their
            // results reach no one.
            plugin?.let { pending[requestCode] = it to this }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    fun run() {
        // The shadow application holds the grants, so every plug-in's permission checks see them
        // from the start.
        shadowOf(activity.application).grantPermissions(*options.grants.toTypedArray())
        options.refusedScopes.forEach { AppletScopeManager(activity, appId).setScopeAllowed(it, false) }
        options.installed.forEach { pkg ->
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
            })
        }
        // The fix becomes the last known location of its provider; settle then also pushes it to
        // any client that registers for updates.
        options.location?.let { shadowOf(locationManager).setLastKnownLocation(it.provider, it) }
        ShadowAudioRecord.setSourceProvider(::toneMicrophone)
        // Every event the SDK passes to subscribers is printed with its channel and target.
        ExtFinEventHelper.subscribers.add(ExtFinEventHelper.Subscriber { channel, event, params, target ->
            out("$channel $event $params -> $target"); null
        })
        // Modules register in PLUGIN_MODULES order, whatever order --with named them in.
        PLUGIN_MODULES.filterKeys { it in options.modules }.values.forEach { it(activity).forEach(FinAppClient.extensionWebApiManager::registerApi) }

        // main set this before the sandbox started; blank lines and lines starting with # are
        // skipped.
        val lines = System.getProperty("example.commands").lines()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            out("> $line")
            // A leading word= names the line: x=getLocation {} stores getLocation's answer under
            // x.
            val name = Regex("^(\\w+)=").find(line)?.groupValues?.get(1)
            // Cleared so a named line stores null when its command gives no answer.
            answer = null
            try {
                // Substitution runs on the text after the name, before the command word is split
                // off, so ${...} may also stand in the command word.
                val text = substitute(if (name == null) line else line.substringAfter('='))
                command(text.substringBefore(' '), text.substringAfter(' ', "").trim())
            } catch (e: Exception) {
                out("error $e")
            }
            // Even zero milliseconds runs one looper step and the layout passes, so answers posted
            // to the looper arrive before name= stores answer.
            settle(0)
            name?.let { vars[it] = answer }
        }
        // A last second lets delayed work finish and print before the run ends.
        settle(1000)
    }

    private fun command(name: String, rest: String) {
        // The first word picks the command; any other word is taken as an API name, with the rest
        // of the line as its JSON parameters, or {} when the rest is empty.
        when (name) {
            "wait" -> settle(rest.toLong())
            "webview" -> openUrl(rest)
            "page" -> page(rest.substringBefore(' '), rest.substringAfter(' ', "{}"))
            "event" -> ExtFinEventHelper.invokeEventHandlers(rest.substringBefore(' '), rest.substringAfter(' ', "{}"), (++callbackIds).toString(),
                FinEventHandler { e, id, r -> answer = r; out("event $e $id $r") })
            "map" -> rest.split(' ', limit = 3).let { map(it[0], it[1], it.getOrElse(2) { "{}" }) }
            "tap" -> rest.split(' ', limit = 3).let { tap(it[0], it[1], JSONObject(it.getOrElse(2) { "{}" })) }
            "ui" -> ui(rest.substringBefore(' '), rest.substringAfter(' ', "").trim())
            else -> invoke(name, rest.ifEmpty { "{}" })
        }
    }

    private fun invoke(name: String, json: String) {
        // Looks the name up among the APIs the modules registered; AppletApi plug-ins also get the
        // app id.
        val api = FinAppClient.extensionWebApiManager.registeredApis[name]
            ?: return out("error no plug-in registered for $name")
        val callback = PrintingCallback(name, api)
        if (api is AppletApi) api.invoke(appId, name, JSONObject(json), callback) else api.invoke(name, JSONObject(json), callback)
    }

    /** The web view opens the URL as a link in its page would (the router sees it first). */
    private fun openUrl(url: String) {
        // The web view is created by the first webview command, put in as the activity's content,
        // and reused by later webview and page commands.
        val view = webView ?: FinPluginClient.uiManager.createFinAppletWebView(activity).also {
            webView = it
            activity.setContentView(it)
            it.initFilePicker(activity)
            it.onCreate()
            it.setWebChromeClientCallback(object : FinAppletWebView.WebChromeClientCallback {
                override fun onReceivedTitle(title: String?) = out("title $title")
            })
        }
        val web = view.findViewById<FinWebView>(R.id.finWebView)!!
        // The router gets the URL first; only when shouldOverrideUrlLoading does not return true
        // are the page-load callbacks run and the URL loaded.
        if (shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url) != true) {
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            view.loadUrl(url)
        }
    }

    /** The page's script calls the bridge. */
    private fun page(event: String, json: String) {
        // Calls the JavaScript interface the web view registered, as the page's script would, with
        // a fresh callback id.
        val web = webView?.findViewById<FinWebView>(R.id.finWebView) ?: return out("error no web view; use webview <url> first")
        (shadowOf(web).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsCore).webInvoke(event, json, (++callbackIds).toString())
    }

    /** Replaces each `${name.path}` by that value of a kept answer (objects and arrays as JSON, strings raw). */
    private fun substitute(text: String) = Regex("\\$\\{(\\w+)((\\.[^.}]+)*)}").replace(text) { m ->
        var value = vars[m.groupValues[1]]
        // Walks the dotted path: ${x.data.0} takes kept answer x, then its key data, then element
        // 0 of that array.
        m.groupValues[2].split('.').drop(1).forEach { key ->
            value = value.let { if (it is String && it.trim().startsWith("{")) JSONTokener(it).nextValue() else it }
            // A path step on anything other than a JSON object or array yields null.
            value = when (val v = value) { is JSONObject -> v.opt(key); is JSONArray -> v.opt(key.toInt()); else -> null }
        }
        (value ?: throw IllegalArgumentException("no value for ${m.value}")).toString()
    }

    /** The map component as the host shows it: created into the activity, then called through its delegate. */
    private fun map(mapId: String, op: String, json: String) {
        val manager = MapFragmentManager.getInstance()
        // A lambda, so the JSON is parsed into MapParams only by create and update; the delegate
        // calls take the raw JSON instead.
        val params = { gson.fromJson(json, MapParams::class.java) }
        when (op) {
            "create" -> manager.createMapFragment(activity, params()).let { (fragment, error) ->
                fragment?.let { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
                out("map $mapId create ${error ?: "ok"}")
            }
            "update" -> out("map $mapId update ${manager.updateMapFragment(params())}")
            "remove" -> manager.removeMapFragment(mapId).let { fragment ->
                fragment?.let { activity.supportFragmentManager.beginTransaction().remove(it).commitNow() }
                out("map $mapId remove ${fragment != null}")
            }
            else -> mapApi(manager.findMapFragment(mapId)!!.delegate, op, JSONObject(json), PrintingCallback("map $mapId $op", null))
        }
        // 300 ms lets the map's posted work and its callbacks run before the next line.
        settle(300)
    }

    /** One MapApi method by name, its JSON arguments mapped onto its parameters. */
    private fun mapApi(api: MapApi, method: String, a: JSONObject, cb: ICallback) {
        // Converts one JSON field to the given type through Gson; get throws when the key is
        // missing.
        fun <T> arg(key: String, type: Class<T>): T = gson.fromJson(a.get(key).toString(), type)
        // Null for an absent key, rather than the 0 or NaN that org.json's opt methods would give.
        fun number(key: String) = if (a.has(key)) a.getDouble(key) else null
        when (method) {
            "insertMarkers" -> api.insertMarkers(arg("markers", Array<Marker>::class.java).toList(), a.optBoolean("removeOld"), cb)
            "removeMarkers" -> api.removeMarkers(arg("markers", Array<Long>::class.java), cb)
            "clearMarkers" -> api.clearMarkers(cb)
            "addPolyline" -> api.addPolyline(arg("polylines", Array<Double>::class.java), cb)
            "setMapType" -> api.setMapType(a.optString("mapType", null), cb)
            "getRegion" -> api.getRegion(cb)
            "getCenter" -> api.getCenter(cb)
            "getScale" -> api.getScale(cb)
            "getRotation" -> api.getRotation(cb)
            "getSkew" -> api.getSkew(cb)
            "moveMapTo" -> api.moveMapTo(number("longitude"), number("latitude"), cb)
            "openMapView" -> api.openMapView(activity, a.optString("name"), cb)
            "includePoints" -> api.includePoints(arg("points", Array<LatLng>::class.java).toList(), if (a.has("padding")) arg("padding", Array<Int>::class.java) else null, cb)
            "updateMapSettings" -> api.updateMapSettings(a.optBoolean("settings"), a.optBoolean("subKey"), a.optInt("skew"), cb)
            "openNavigation" -> api.openNavigation(a.getDouble("latitude"), a.getDouble("longitude"), a.optString("address"), cb)
            "animateMarkerTo" -> api.animateMarkerTo(a.getLong("markerId"), arg("destination", LatLng::class.java), a.optBoolean("autoRotate"),
                a.optDouble("rotate", 0.0), a.optBoolean("moveWithRotate"), a.optInt("duration"), cb)
            "animateMarkerAlongPath" -> api.animateMarkerAlongPath(a.getLong("markerId"), arg("path", Array<LatLng>::class.java), a.optBoolean("autoRotate"), a.optInt("duration"), cb)
            else -> out("error no MapApi method $method")
        }
    }

    /** A finger on the stand-in map: the map or a marker at a point, a marker's callout, a labelled place, the my-location dot. */
    private fun tap(mapId: String, what: String, a: JSONObject) {
        // Prints an error and does nothing else when no map has this id.
        val f = MapFragmentManager.getInstance().findMapFragment(mapId) ?: return out("error no map $mapId")
        // optDouble gives NaN for an absent key, so a tap with no coordinates passes NaN on.
        val lat = a.optDouble("latitude")
        val lng = a.optDouble("longitude")
        // Resolved only for callout, by comparing each marker's id with markerId; first throws
        // when none matches.
        val marker = { f.markers.first { MapMarkerUtils.getMarkerId(it) == a.getLong("markerId") } }
        when (f) {
            is AMapFragment -> when (what) {
                "callout" -> f.map.tapInfoWindow(marker() as com.amap.api.maps.model.Marker)
                "poi" -> f.map.tapPoi(com.amap.api.maps.model.Poi(a.optString("name"), ALatLng(lat, lng), a.optString("id")))
                "mylocation" -> out("error AMap has no my-location tap")
                else -> f.map.tap(ALatLng(lat, lng))
            }
            is BaiduMapFragment -> when (what) {
                "callout" -> f.baiduMap.tapInfoWindow(marker() as com.baidu.mapapi.map.Marker)
                "poi" -> f.baiduMap.tapPoi(com.baidu.mapapi.map.MapPoi(a.optString("name"), BLatLng(lat, lng)))
                "mylocation" -> f.baiduMap.tapMyLocation()
                else -> f.baiduMap.tap(BLatLng(lat, lng))
            }
            is GoogleMapFragment -> when (what) {
                "callout" -> f.map.tapInfoWindow(marker() as com.google.android.gms.maps.model.Marker)
                "poi" -> f.map.tapPoi(com.google.android.gms.maps.model.PointOfInterest(GLatLng(lat, lng), a.optString("id"), a.optString("name")))
                "mylocation" -> f.map.tapMyLocation()
                else -> f.map.tap(GLatLng(lat, lng))
            }
        }
        settle(300)
    }

    /** A plain screen driver on the top activity; views by resource name. */
    private fun ui(what: String, args: String) {
        val a = top
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // Looks the resource name up in the top activity's package, then the maps module, then
        // android; the first nonzero id wins.
        fun id(name: String) = listOf(a.packageName, "com.syvonix.mop.plugins.maps", "android")
            .map { a.resources.getIdentifier(name, "id", it) }.firstOrNull { it != 0 } ?: throw IllegalArgumentException("no id $name")
        // Searched on the activity first, then in the showing dialog.
        fun view(name: String): View = a.findViewById(id(name)) ?: dialog?.findViewById(id(name)) ?: throw IllegalArgumentException("no view $name")
        when (what) {
            "text" -> (view(args.substringBefore(' ')) as EditText).run {
                setText(args.substringAfter(' ', ""))
                // Search fields, meaning those whose IME action is search, also get the search
                // action, as pressing the key would.
                if (imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_SEARCH) onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            }
            "click" -> view(args).performClick()
            "choose" -> (listOfNotNull(dialog?.window?.decorView) + a.window.decorView).firstNotNullOf { v ->
                ArrayList<View>().also { v.findViewsWithText(it, args, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
            }.performClick()
            "row" -> (view(args.substringBefore(' ')) as RecyclerView).findViewHolderForAdapterPosition(args.substringAfter(' ').toInt())!!.itemView.performClick()
            "menu" -> shadowOf(a).clickMenuItem(id(args))
            "back" -> dialog?.onBackPressed() ?: a.onBackPressed()
            "dump" -> out("screen ${a.javaClass.simpleName} " + (listOf(a.window.decorView) + listOfNotNull(dialog?.window?.decorView)).flatMap(::texts).joinToString(" | "))
            "shot" -> a.window.decorView.let { v ->
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                // Draws the laid-out decor view into a bitmap of its own size, which needs the
                // layout passes settle runs.
                v.draw(Canvas(bitmap))
                File(args).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                out("shot $args ${v.width}x${v.height}")
            }
            else -> out("error unknown ui command $what")
        }
    }

    // Hidden views and blank texts are left out; the order is depth-first, as the views sit in the
    // tree.
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets [ms] pass (real time for the microphone, clock time for the main looper), feeding location fixes. */
    private fun settle(ms: Long) {
        // Moves in steps of at most 50 ms, each slept in real time and run on the looper clock:
        // 120 ms gives steps of 50, 50 and 20.
        var left = ms
        do {
            // With 0 ms the do-while still runs once, with a zero step that only idles the looper
            // and handles activities.
            val step = minOf(left, 50)
            if (step > 0) Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            options.location?.let { fix ->
                if (shadowOf(locationManager).getLocationUpdateListeners(fix.provider).isNotEmpty()) {
                    shadowOf(locationManager).simulateLocation(Location(fix).apply { time = System.currentTimeMillis() })
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            // Run every step, so a screen started or finished mid-wait is handled before the next
            // step.
            startedActivities()
            left -= step
        } while (left > 0)
        // Two layout passes at 1080×1920 so lists bind their rows, each followed by an idle and
        // activity handling.
        repeat(2) {
            top.window.decorView.run {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 1920)
            }
            shadowOf(Looper.getMainLooper()).idle()
            startedActivities()
        }
    }

    /** Starts the activities asked for (of this app), hands the results of finished ones back as Android does. */
    private fun startedActivities() {
        // map copies screens, and toList drains each screen's queue of started intents before any
        // is opened, so adding to screens inside forEach is allowed.
        screens.map { it.first }.flatMap { a -> generateSequence { shadowOf(a).nextStartedActivityForResult }.toList() }.forEach { started ->
            val intent = started.intent
            out("intent ${intent.component?.className ?: intent.action} ${intent.dataString} ${intent.extras ?: ""}")
            // Only intents naming a loadable Activity class are opened; action intents and unknown
            // components are only printed.
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (cls != null && Activity::class.java.isAssignableFrom(cls)) {
                // The new screen is pushed with the request code it was started for, which its
                // result is later matched by.
                screens += Robolectric.buildActivity(cls.asSubclass(Activity::class.java), intent).setup().get() to started.requestCode
            }
        }
        // Pops finished screens from the top down, never the host; a screen below an unfinished
        // top waits until that one finishes.
        while (screens.size > 1 && top.isFinishing) {
            val (screen, requestCode) = screens.removeAt(screens.lastIndex)
            val data = shadowOf(screen).resultIntent
            out("result ${screen.javaClass.simpleName} $requestCode ${shadowOf(screen).resultCode} ${data?.extras ?: ""}")
            // remove makes each request code answered at most once; codes with no registered
            // plug-in are only printed.
            pending.remove(requestCode)?.let { (plugin, callback) -> plugin.onActivityResult(requestCode, shadowOf(screen).resultCode, data, callback) }
        }
    }
}

/** A microphone that hears a plain 440 Hz tone, delivered in real time. */
fun toneMicrophone(record: android.media.AudioRecord): ShadowAudioRecord.AudioRecordSource {
    // Two bytes per 16-bit sample: at 16000 Hz mono this is 32000 bytes a second.
    val bytesPerSecond = record.sampleRate * record.channelCount * 2
    var sample = 0L
    return object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Sleeps as long as the requested bytes would take to record, so reads are paced like
            // a real microphone.
            Thread.sleep(size * 1000L / bytesPerSecond)
            // Steps two bytes per sample and stops at offset + size - 1, so a pair never runs past
            // the requested range.
            for (i in offset until offset + size - 1 step 2) {
                // Amplitude 8000 within the 16-bit range; sample keeps counting across reads, so
                // the wave continues smoothly from one buffer to the next.
                val v = (8000 * Math.sin(2 * Math.PI * 440 * sample++ / record.sampleRate)).toInt()
                // Low byte first, then the high byte, as little-endian PCM.
                buf[i] = v.toByte()
                buf[i + 1] = (v shr 8).toByte()
            }
            return size
        }
    }
}

/** Native graphics, so that `ui shot` draws what the screen shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    @Test
    fun run() = Example(Options(System.getProperty("example.args").split('\u0000').filter { it.isNotEmpty() })).run()
}

/** The command file: the one argument that is not an option's value ("-" or none: stdin). */
fun commandSource(args: List<String>): String? {
    var i = 0
    var source: String? = null
    // Each -- option skips itself and its value, and the last bare argument wins: for --with 003
    // cmds.txt, the source is cmds.txt.
    while (i < args.size) if (args[i].startsWith("--")) i += 2 else source = args[i++]
    return source
}

fun main(args: Array<String>) {
    // Joined with NUL, so arguments containing spaces or commas survive the trip into the sandbox.
    System.setProperty("example.args", args.joinToString("\u0000"))
    // Read here, outside Robolectric's sandbox, where stdin is the terminal's.
    val source = commandSource(args.toList())?.takeIf { it != "-" }
    // The commands come from the file, or from stdin when there is no source or it is -.
    System.setProperty("example.commands", source?.let { File(it).readText() } ?: System.`in`.bufferedReader().readText())
    // Runs Host's single test; its failures' stack traces are printed, and the exit code is 0 only
    // on success.
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
