/*
 * Tests the export methods that MainActivity exposes to the page's JavaScript. Each call goes
 * through the bridge helper, which invokes the annotated method by name. Chunked exports go begin,
 * write, then finish or cancel, keyed by the returned token, and their pending row lands under
 * Movies/DALVINEX/. One-shot base64 saves land under Download/DALVINEX/. Results are checked
 * against MediaStore rows, the written bytes, the dalvinex_saved_exports preferences, toasts and
 * started chooser intents.
 */
package cn.dalvinex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import cn.dalvinex.stubs.MediaProviderStandIn
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportBridgeTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The provider must be registered before the activity is built, so that its resolver
        // reaches it. It fills _size when a row is published, which row() and the bytes checks
        // depend on.
        MediaProviderStandIn.register()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns the raw result, so callers cast to Boolean or String to match the method they call.
     */
    private fun call(method: String, vararg args: Any) = activity.bridge(method, *args)

    /**
     * Only works for methods that answer with a JSON string. A Boolean answer would fail the cast.
     */
    private fun json(method: String, vararg args: Any) = JSONObject(call(method, *args) as String)

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun begin(name: String, mime: String) = json("beginExport", name, mime).getString("token")

    /**
     * The content becomes bytes as UTF-8 and then base64, the same encoding the chunk writes use.
     */
    private fun save(name: String, mime: String, content: String) = json("saveBase64Result", name, mime, base64(content.toByteArray()))

    /**
     * This is a getter, so every read runs a fresh count query against the video collection.
     */
    private val videos get() = activity.mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/DALVINEX/")

    private val saved get() = activity.getSharedPreferences("dalvinex_saved_exports", Context.MODE_PRIVATE)

    /** The MediaStore row of uri: relative path, pending flag and size. */
    private fun row(uri: String) = activity.contentResolver.query(Uri.parse(uri), arrayOf("relative_path", "is_pending", "_size"), null, null, null)!!.use {
        // Fails the test when the row is gone, for example after it was deleted or cancelled.
        assertTrue(it.moveToFirst())
        Triple(it.getString(0), it.getInt(1), it.getLong(2))
    }

    @Test
    fun chunkedExportPublishesTheVideoAndRemembersIt() {
        // The path prefix and the codecs parameter are given so the test can check that they are
        // stripped. The record then carries race.webm and video/webm, and a pending row already
        // exists before any bytes are written.
        val token = begin("../clips/race.webm", "video/webm;codecs=vp9")
        assertEquals(1, videos)
        // The two chunks add up to 6 + 3 = 9 bytes, the byte count and _size checked below.
        assertTrue(call("writeExportChunk", token, base64("first ".toByteArray())) as Boolean)
        assertTrue(call("writeExportChunk", token, base64("lap".toByteArray())) as Boolean)
        val record = json("finishExport", token)
        assertTrue(record.getBoolean("ok"))
        assertEquals("video/webm", record.getString("mimeType"))
        assertEquals(9, record.getLong("bytes"))
        assertEquals("race.webm", record.getString("filename"))
        assertEquals("Movies/DALVINEX/race.webm", record.getString("path"))
        val uri = record.getString("uri")
        // Finishing publishes the row (is_pending 0), and its size becomes the 9 bytes written.
        assertEquals(Triple("Movies/DALVINEX/", 0, 9L), row(uri))
        activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { assertEquals("first lap", String(it.readBytes())) }
        // The same record string is stored twice: once as the last video and once under its own
        // uri key.
        assertEquals(record.toString(), saved.getString("last_video", null))
        assertEquals(record.toString(), saved.getString("uri:$uri", null))
        assertEquals("已保存：${record.getString("path")}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelDeletesTheOpenExportAndIgnoresUnknownTokens() {
        val token = begin("race.webm", "video/webm")
        // An unknown token is ignored, and the open row survives.
        call("cancelExport", "unknown")
        assertEquals(1, videos)
        call("cancelExport", token)
        assertEquals(0, videos)
        // The cancelled token is forgotten, so finishing it afterwards yields the error text, not
        // a record.
        assertEquals("保存会话已过期", json("finishExport", token).getString("error"))
    }

    @Test
    fun oneShotSaveWritesThePayloadInSlicesToDownloads() {
        // Each byte is its index truncated to a byte, so the pattern repeats every 256 bytes. Any
        // reordering or loss would show in the array compare.
        val payload = ByteArray(1_200_000) { it.toByte() }
        val record = json("saveBase64Result", "notes.txt", "text/plain", base64(payload))
        assertEquals("Download/DALVINEX/notes.txt", record.getString("path"))
        assertEquals(Triple("Download/DALVINEX/", 0, 1_200_000L), row(record.getString("uri")))
        activity.contentResolver.openInputStream(Uri.parse(record.getString("uri")))!!.use { assertArrayEquals(payload, it.readBytes()) }
        // A text save does not count as a video, so last_video stays unset.
        assertFalse(saved.contains("last_video"))
        // saveBase64 answers a Boolean where saveBase64Result answers JSON. Input that is not
        // base64 gives false and adds no row, which leaves two rows.
        assertTrue(call("saveBase64", "more.txt", "text/plain", base64("x".toByteArray())) as Boolean)
        assertFalse(call("saveBase64", "bad.txt", "text/plain", "not base64!") as Boolean)
        assertEquals(2, activity.mediaRows(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/DALVINEX/"))
    }

    @Test
    fun exportErrorsAnswerFalseAndLeaveNoOutput() {
        val first = begin("a.webm", "video/webm")
        val second = begin("b.webm", "video/webm")
        // With two exports open, a third begin is refused with the busy error instead of a token.
        val third = json("beginExport", "c.webm", "video/webm")
        assertEquals("已有文件正在保存，请稍后重试", third.getString("error"))
        // These 1,500,004 base64 characters, about 1.1 MB decoded, are refused. The failure also
        // ends that export, so the next valid chunk on the same token is refused too.
        assertFalse(call("writeExportChunk", first, "A".repeat(1_500_004)) as Boolean)
        assertFalse(call("writeExportChunk", first, base64("late".toByteArray())) as Boolean)
        assertFalse(call("writeExportChunk", "unknown", base64("x".toByteArray())) as Boolean)
        // Only the second export's row is left: the first one was removed when its write failed.
        assertEquals(1, videos)
        // Finishing with zero bytes written answers ok=false and deletes the row instead of
        // publishing it.
        val empty = json("finishExport", second)
        assertFalse(empty.getBoolean("ok"))
        assertEquals("视频或导出文件为空", empty.getString("error"))
        assertEquals(0, videos)
    }

    @Test
    fun lastVideoIsRememberedElseRecoveredFromMediaStoreElseMissing() {
        assertEquals("没有找到已保存的视频，请先录制并保存", json("getLastVideoExport").getString("error"))
        save("notes.txt", "text/plain", "not a video")
        val video = save("race.webm", "video/webm", "frames")
        val remembered = JSONObject(video.toString()).put("filename", "remembered.webm").toString()
        // A remembered last_video is answered verbatim, even though its filename no longer matches
        // the row.
        saved.edit().putString("last_video", remembered).commit()
        assertEquals(remembered, call("getLastVideoExport"))
        // With only a last_video that points at a missing row, the answer is rebuilt from the
        // video collection. The text file in Downloads is skipped.
        saved.edit().clear().putString("last_video", JSONObject(video.toString()).put("uri", "content://media/external/video/media/999").toString()).commit()
        val recovered = json("getLastVideoExport")
        for (key in listOf("ok", "uri", "filename", "mimeType", "bytes", "path")) assertEquals(video.get(key), recovered.get(key))
        // The rebuilt record is written back under both keys.
        assertEquals(recovered.toString(), saved.getString("last_video", null))
        assertEquals(recovered.toString(), saved.getString("uri:${video.getString("uri")}", null))
    }

    @Test
    fun openAndShareStartAChooserOnSavedUrisOnly() {
        val uri = save("race.webm", "video/webm", "frames").getString("uri")
        // Each call must answer true and start an ACTION_CHOOSER. The wrapped intent is taken out
        // for the checks below.
        val (open, share) = listOf("openSavedExport", "shareSavedExport").map {
            assertTrue(call(it, uri) as Boolean)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        // Open sends VIEW with the uri as data, and share sends SEND with the uri as EXTRA_STREAM.
        // Both take the saved record's MIME type.
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse(uri), "video/webm"), listOf(open.action, open.data, open.type))
        assertEquals(listOf(Intent.ACTION_SEND, Uri.parse(uri), "video/webm"), listOf(share.action, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java), share.type))
        for (intent in listOf(open, share)) {
            // Both intents grant read access to the uri and carry it in clipData as well.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(Uri.parse(uri), intent.clipData!!.getItemAt(0).uri)
        }
        // A uri that was never saved by this activity is refused without starting anything.
        assertFalse(call("openSavedExport", "content://media/external/video/media/999") as Boolean)
        // From here on, starting an activity with no handler throws. Open still answers true and
        // shows the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(call("openSavedExport", uri) as Boolean)
        assertEquals("未找到可处理此文件的应用，可通过文件管理器打开", ShadowToast.getTextOfLatestToast())
        // Once the row is deleted, share answers false, even though the saved-exports preferences
        // still hold the record.
        activity.contentResolver.delete(Uri.parse(uri), null, null)
        assertFalse(call("shareSavedExport", uri) as Boolean)
    }
}
