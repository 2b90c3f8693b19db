/*
 * Robolectric tests for Android glue reached through TaggedRunnable, CallbackAdapter and
 * SharedHelper: process lifecycle events, loading emoji font metadata, committing IME content,
 * replies to key events and preference summaries. Each test sets up real Android objects, runs the
 * dispatcher once, and then checks the recorded effects together with log or trace state.
 */
package app.dispatch

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputContentInfo
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.EditTextPreference
import app.bridge.CallbackAdapter
import app.dispatch2.SharedHelper
import common.Composite
import emoji.FontMetadataLoader
import inputcontent.InputContentHolder
import inputinfo.PlatformContentInfo
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrace
import receivecontent.ContentPayload
import widget.Host

@RunWith(RobolectricTestRunner::class)
class AndroidGlueJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun lifecyclePausesThenStops() {
        // Both flags start as false so the assertion can show that the run sets them. The observer
        // must see ON_PAUSE before ON_STOP.
        val owner = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        val seen = ArrayList<Any>()
        owner.registry.addObserver { seen.add(it) }
        TaggedRunnable(owner, 13).run()
        assertEquals(listOf(Event.ON_PAUSE, Event.ON_STOP, true, true), seen + owner.pauseSent + owner.stopSent)
    }

    /**
     * Writes a small font file into the cache dir and loads it with the given result code. It
     * returns the remaining byte count of the loaded buffer on success, or the failure message
     * otherwise. It also checks that the loader drops its callback afterwards and leaves no trace
     * section open.
     */
    private fun loadFont(code: Int): String {
        // A font whose "meta" table holds a 4-byte "Emji" entry.
        val font = ByteBuffer.allocate(60).putShort(4, 1).putInt(12, 0x6d657461).putInt(20, 28)
            .putInt(40, 1).putInt(44, 0x456d6a69).putInt(48, 28).putInt(52, 4)
        val file = File(ctx.cacheDir, "e.ttf").apply { writeBytes(font.array()) }
        val loader = FontMetadataLoader(ctx) { FontMetadataLoader.FontInfo(Uri.fromFile(file), code) }
        var got = ""
        loader.callback = object : FontMetadataLoader.LoaderCallback {
            override fun onLoaded(repo: Composite) { got = "${(repo.second as ByteBuffer).remaining()}" }
            override fun onFailed(error: Throwable?) { got = "${error?.message}" }
        }
        TaggedRunnable(loader, 18).run()
        assertEquals(listOf(null, 0), listOf(loader.callback, ShadowTrace.getCurrentSections().size))
        return got
    }

    @Test
    fun emojiFontLoadsOrFailsOnResultCode() {
        // With code 0 the load yields a 4-byte buffer. With code 1 it fails, and the message
        // carries the code in parentheses.
        assertEquals("4", loadFont(0))
        assertEquals("fetchFonts result is not OK. (1)", loadFont(1))
    }

    @Test
    fun imeContentCommittedOnSdk35() {
        var got: ContentPayload? = null
        val host = object : Host() { override fun onReceiveContent(payload: Any) = null.also { got = payload as ContentPayload } }
        val info = InputContentInfo(Uri.parse("content://p/1"), ClipDescription("p", arrayOf("image/png")), null)
        val opts = Bundle().apply { putInt("k", 7) }
        // The payload's clip holds the content URI and its source is 2. Its extras keep "k"=7 and
        // also gain the InputContentInfo under the androidx key. The caller's opts bundle still
        // holds only one entry, so the extras are a separate bundle.
        assertEquals(true, CallbackAdapter(host, 0).onCommitContent(InputContentHolder(PlatformContentInfo(info)), 1, opts))
        val p = got!!
        val x = p.extras!!
        assertEquals(listOf(info.contentUri, 2, 7, info, 1), listOf(p.clip.getItemAt(0).uri, p.source, x.getInt("k"),
            x.getParcelable<InputContentInfo>("androidx.core.view.extra.INPUT_CONTENT_INFO"), opts.size()))
    }

    @Test
    fun keyReplyHandledOrNot() {
        val seen = ArrayList<Any>()
        // The outer adapter wraps an inner adapter, both with tag 0, and replies reach the
        // responder through that inner adapter.
        val adapter = CallbackAdapter(CallbackAdapter(keyevents.KeyEventResponder { seen.add(it) }, 0), 0)
        // A reply with handled true maps to true. A null reply and a reply without "handled" both
        // map to false, and exactly one line is logged under the KeyEventChannel tag.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}")).forEach(adapter::reply)
        assertEquals(listOf(true, false, false, 1), seen + ShadowLog.getLogsForTag("KeyEventChannel").size)
    }

    @Test
    fun summaryReadFromResource() {
        // An EditTextPreference with no text gives "Not set", and one with text gives that text.
        assertEquals("Not set", SharedHelper(0).provideSummary(EditTextPreference(ctx)))
        assertEquals("abc", SharedHelper(0).provideSummary(EditTextPreference(ctx).apply { text = "abc" }))
    }
}
