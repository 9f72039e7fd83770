package com.syvonix.mop.plugins

import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What an API answered: "ok", "fail" or "cancel", with its result. */
class Answer : ICallback {
    var status: String? = null
    var result: JSONObject? = null
    override fun onSuccess(result: JSONObject?) = set("ok", result)
    override fun onFail() = set("fail", null)
    override fun onFail(result: JSONObject?) = set("fail", result)
    override fun onCancel() = set("cancel", null)
    override fun startActivity(intent: Intent) {}
    override fun startActivityForResult(intent: Intent, requestCode: Int) {}
    private fun set(s: String, r: JSONObject?) { status = s; result = r }
    val errMsg get() = result?.optString("errMsg")
}

fun hostActivity(): FinAppHomeActivity = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()

/** Collects what reaches the applet's side, as "channel event params". */
fun subscribe(): MutableList<String> {
    val seen = java.util.Collections.synchronizedList(mutableListOf<String>())
    ExtFinEventHelper.subscribers.clear()
    ExtFinEventHelper.subscribers.add(ExtFinEventHelper.Subscriber { c, e, p, _ -> seen.add("$c $e $p"); null })
    return seen
}

/** Runs the main looper until [done] holds or twenty seconds pass. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** A microphone that hears a 440 Hz tone, in real time. */
fun toneMicrophone() = ShadowAudioRecord.setSourceProvider { record ->
    val bytesPerSecond = record.sampleRate * record.channelCount * 2
    var sample = 0L
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size * 1000L / bytesPerSecond)
            for (i in offset until offset + size - 1 step 2) {
                val v = (8000 * Math.sin(2 * Math.PI * 440 * sample++ / record.sampleRate)).toInt()
                buf[i] = v.toByte(); buf[i + 1] = (v shr 8).toByte()
            }
            return size
        }
    }
}
