package com.syvonix.mop.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.R
import com.syvonix.mop.plugins.client.FinPluginClient
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part: opens the host stand-in's FinAppHomeActivity under Robolectric, gives it the
 * device inputs named by the options, registers the plug-ins of the chosen modules and runs the
 * commands of a file (or stdin), printing everything that comes back as one line each.
 */
class Options(args: List<String>) {
    var modules = PLUGIN_MODULES.keys.toList()
    var location: Location? = null
    val grants = mutableListOf<String>()
    val refusedScopes = mutableListOf<String>()

    init {
        val it = args.iterator()
        while (it.hasNext()) {
            when (val arg = it.next()) {
                "--with" -> modules = it.next().split(",").map { m -> m.trim() }
                "--location" -> location = parseFix(it.next())
                "--grant" -> grants += it.next().split(",").map { p -> if ('.' in p) p else "android.permission.${p.trim()}" }
                "--refuse-scope" -> refusedScopes += it.next()
                else -> require(arg == commandSource(args)) { "unknown option $arg" }
            }
        }
        modules.filter { it !in PLUGIN_MODULES }.forEach { throw IllegalArgumentException("unknown or unavailable module $it") }
    }

    private fun parseFix(text: String) = text.split(",").let { p ->
        Location(p.getOrElse(2) { LocationManager.NETWORK_PROVIDER }.trim()).apply {
            latitude = p[0].toDouble(); longitude = p[1].toDouble(); accuracy = 20f
        }
    }
}

/** The plug-ins each module gives the host; a later module answers an API name two modules claim. */
val PLUGIN_MODULES: Map<String, (Activity) -> List<IApi>> = linkedMapOf(
    "001" to { activity -> FinPluginClient.pluginManager.getPlugins(activity).filterNotNull() }
)

class Example(private val options: Options) {
    private val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
    private val appId = activity.mAppConfig.appId
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var webView: FinAppletWebView? = null
    private var callbackIds = 0

    private fun out(line: String) = println(line.replace('\n', ' '))

    private inner class PrintingCallback(private val api: String) : ICallback {
        override fun onSuccess(result: JSONObject?) = out("callback $api ok $result")
        override fun onFail() = out("callback $api fail")
        override fun onFail(result: JSONObject?) = out("callback $api fail $result")
        override fun onCancel() = out("callback $api cancel")
        override fun startActivity(intent: Intent) = activity.startActivity(intent)
        override fun startActivityForResult(intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
    }

    fun run() {
        shadowOf(activity.application).grantPermissions(*options.grants.toTypedArray())
        options.refusedScopes.forEach { AppletScopeManager(activity, appId).setScopeAllowed(it, false) }
        options.location?.let { shadowOf(locationManager).setLastKnownLocation(it.provider, it) }
        ShadowAudioRecord.setSourceProvider(::toneMicrophone)
        ExtFinEventHelper.subscribers.add(ExtFinEventHelper.Subscriber { channel, event, params, target ->
            out("$channel $event $params -> $target"); null
        })
        options.modules.forEach { m -> PLUGIN_MODULES.getValue(m)(activity).forEach(FinAppClient.extensionWebApiManager::registerApi) }

        val lines = System.getProperty("example.commands").lines()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            out("> $line")
            try {
                command(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (e: Exception) {
                out("error $e")
            }
            settle(0)
        }
        settle(1000)
    }

    private fun command(name: String, rest: String) {
        when (name) {
            "wait" -> settle(rest.toLong())
            "webview" -> openUrl(rest)
            "page" -> page(rest.substringBefore(' '), rest.substringAfter(' ', "{}"))
            else -> invoke(name, rest.ifEmpty { "{}" })
        }
    }

    private fun invoke(name: String, json: String) {
        val api = FinAppClient.extensionWebApiManager.registeredApis[name]
            ?: return out("error no plug-in registered for $name")
        val callback = PrintingCallback(name)
        if (api is AppletApi) api.invoke(appId, name, JSONObject(json), callback) else api.invoke(name, JSONObject(json), callback)
    }

    /** The web view opens the URL as a link in its page would (the router sees it first). */
    private fun openUrl(url: String) {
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
        if (shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url) != true) {
            shadowOf(web).performSuccessfulPageLoadClientCallbacks()
            view.loadUrl(url)
        }
    }

    /** The page's script calls the bridge. */
    private fun page(event: String, json: String) {
        val web = webView?.findViewById<FinWebView>(R.id.finWebView) ?: return out("error no web view; use webview <url> first")
        (shadowOf(web).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsCore).webInvoke(event, json, (++callbackIds).toString())
    }

    /** Lets [ms] pass (real time for the microphone, clock time for the main looper), feeding location fixes. */
    private fun settle(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 50)
            if (step > 0) Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            options.location?.let { fix ->
                if (shadowOf(locationManager).getLocationUpdateListeners(fix.provider).isNotEmpty()) {
                    shadowOf(locationManager).simulateLocation(Location(fix).apply { time = System.currentTimeMillis() })
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { out("intent ${it.action} ${it.dataString} ${it.extras ?: ""}") }
            left -= step
        } while (left > 0)
    }
}

/** A microphone that hears a plain 440 Hz tone, delivered in real time. */
fun toneMicrophone(record: android.media.AudioRecord): ShadowAudioRecord.AudioRecordSource {
    val bytesPerSecond = record.sampleRate * record.channelCount * 2
    var sample = 0L
    return object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size * 1000L / bytesPerSecond)
            for (i in offset until offset + size - 1 step 2) {
                val v = (8000 * Math.sin(2 * Math.PI * 440 * sample++ / record.sampleRate)).toInt()
                buf[i] = v.toByte()
                buf[i + 1] = (v shr 8).toByte()
            }
            return size
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() = Example(Options(System.getProperty("example.args").split('\u0000').filter { it.isNotEmpty() })).run()
}

/** The command file: the one argument that is not an option's value ("-" or none: stdin). */
fun commandSource(args: List<String>): String? {
    var i = 0
    var source: String? = null
    while (i < args.size) if (args[i].startsWith("--")) i += 2 else source = args[i++]
    return source
}

fun main(args: Array<String>) {
    System.setProperty("example.args", args.joinToString("\u0000"))
    // Read here, outside Robolectric's sandbox, where stdin is the terminal's.
    val source = commandSource(args.toList())?.takeIf { it != "-" }
    System.setProperty("example.commands", source?.let { File(it).readText() } ?: System.`in`.bufferedReader().readText())
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
