package cn.dalvinex.app

import android.content.Intent
import android.net.Uri
import cn.dalvinex.stubs.MediaProviderStandIn
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, run by hand (README): launches the launcher activity in Android's host here,
 * Robolectric, and prints what it shows. Then it plays the web page's part: each file given as
 * -Dfiles=path=mime,... is saved through the registered HorseTrackAndroid object, and the last
 * saved URI is opened and shared.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        MediaProviderStandIn.register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        println("loaded URL: ${webView.lastLoadedUrl}")
        println("title: ${activity.title}")
        println("HorseTrackAndroid registered: ${webView.getJavascriptInterface("HorseTrackAndroid") != null}")

        var lastUri: String? = null
        for (entry in System.getProperty("files").orEmpty().split(',').filter { it.isNotBlank() }) {
            val file = File(entry.substringBeforeLast('='))
            val mime = entry.substringAfterLast('=')
            val answer = activity.bridge("saveBase64Result", file.name, mime, Base64.getEncoder().encodeToString(file.readBytes())) as String
            println("saveBase64Result(${file.name}, $mime): $answer")
            JSONObject(answer).takeIf { it.getBoolean("ok") }?.let { lastUri = it.getString("uri") }
        }
        println("getLastVideoExport: ${activity.bridge("getLastVideoExport")}")
        val uri = lastUri ?: return
        for (method in listOf("openSavedExport", "shareSavedExport")) {
            println("$method($uri): ${activity.bridge(method, uri)}")
            val chooser = shadowOf(activity).nextStartedActivity ?: continue
            val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val data = inner.data ?: inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            println("  started ${chooser.action}: ${inner.action} type=${inner.type} data=$data")
        }
    }
}
