/*
 * Checks how MainActivity sets up and drives its WebView under Robolectric. The tests cover the
 * entry page, settings and bridge registration, history restored on recreate, a one-time
 * stylesheet injection, link routing, console logging, the file chooser round trip, back handling,
 * and lifecycle forwarding. Most tests reach the activity's clients through the WebView shadow and
 * feed them crafted requests, messages or results. A later result is then checked against what the
 * page callback received.
 */
package cn.dalvinex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is built and set up on first access. JUnit creates a new test instance per
     * test, so each test gets its own activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * This is a getter, so after controller.recreate() it returns the new activity, not the
     * destroyed one.
     */
    private val activity get() = controller.get()

    @Test
    fun startShowsTheEntryPageWithTheBridge() {
        val shadow = shadowOf(activity.webView)
        assertEquals("file:///android_asset/webapp/index.html", shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("HorseTrackAndroid"))
        with(activity.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && allowContentAccess)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            // The page can detect the Android host from this suffix on the default user agent.
            assertTrue(userAgentString.endsWith(" HorseTrackAndroid/1.0"))
        }
        assertEquals("HorseTrack", activity.title)
        // The package's launcher intent must resolve to this activity.
        val launch = activity.packageManager.getLaunchIntentForPackage("cn.dalvinex.app")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        activity.assets.open("webapp/index.html").use { assertTrue(String(it.readBytes()).contains("<title>HorseTrack</title>")) }
    }

    @Test
    fun recreatedActivityRestoresHistoryInsteadOfLoadingTheEntryPage() {
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/webapp/index.html")
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/webapp/other.html")
        // Recreating passes the saved state to the new activity. Its WebView must come back on the
        // last history entry with a way back, not on a fresh entry-page load.
        controller.recreate()
        assertEquals("file:///android_asset/webapp/other.html", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.canGoBack())
    }

    @Test
    fun finishedPageIsToldOnceToAddTheAndroidStylesheet() {
        // This makes the shadow call the client's page callbacks on loadUrl. Idling the main
        // looper then lets the posted JavaScript evaluation run.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks()
        activity.webView.loadUrl("file:///android_asset/webapp/index.html")
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // The id guard inside the script makes a repeated injection a no-op in the page.
        assertTrue(script.contains("if (document.getElementById('dalvinexAndroidOverride')) return;"))
        assertTrue(script.contains("link.href = 'android-override.css';"))
        // open() throws if the stylesheet the script links to is not bundled.
        activity.assets.open("webapp/android-override.css").close()
    }

    /**
     * Builds a minimal main-frame GET request with a gesture. True means the WebView must not load
     * the URL itself.
     */
    private fun route(url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request)
    }

    @Test
    fun linksStayInTheWebViewOrGoToAnotherApp() {
        assertFalse(route("file:///android_asset/webapp/other.html"))
        // A mixed-case https URL on the tracked host stays in the WebView, as asset files do, and
        // nothing is started. The same host over http is sent out below.
        assertFalse(route("https://Tracker.Example/race/1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://elsewhere.example/news", "http://tracker.example/race/1", "mailto:team@elsewhere.example")) {
            assertTrue(route(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
    }

    @Test
    fun linkWithNoAppIsLoggedAndStillKeptOutOfTheWebView() {
        // startActivity now throws when no app resolves. Routing still answers true, and each URL
        // is logged as a warning.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("https://elsewhere.example/news"))
        assertTrue(route("tel:123"))
        val warnings = ShadowLog.getLogsForTag("HorseTrack").filter { it.type == Log.WARN }.map { it.msg }
        assertEquals(listOf("no handler for https://elsewhere.example/news", "no handler for tel:123"), warnings)
    }

    @Test
    fun consoleMessagesGoToLogcat() {
        val message = ConsoleMessage("ready", "index.html", 7, ConsoleMessage.MessageLevel.LOG)
        // The handler claims the message and logs it at debug level as level, text, source and
        // line.
        assertTrue(shadowOf(activity.webView).webChromeClient.onConsoleMessage(message))
        assertTrue(ShadowLog.getLogsForTag("HorseTrack").any { it.type == Log.DEBUG && it.msg == "web LOG: ready @index.html:7" })
    }

    /**
     * A multiple-file video chooser whose intent is the GET_CONTENT that pick() expects to see
     * started.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
    }

    /**
     * Records every callback answer in order. A null answer is stored as a null entry.
     */
    private val answers = mutableListOf<List<Uri>?>()

    private fun choose(): Boolean = shadowOf(activity.webView).webChromeClient.onShowFileChooser(
        activity.webView,
        ValueCallback<Array<Uri>> { answers.add(it?.toList()) },
        Params(),
    )

    /**
     * Fails if choose() started no activity for result. Otherwise it delivers the result to that
     * same request.
     */
    private fun pick(resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
    }

    @Test
    fun pickedFileComesBackToThePage() {
        assertTrue(choose())
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        assertEquals(listOf(listOf(Uri.parse("content://picked/1"))), answers)
    }

    @Test
    fun chooserAnswersSeveralFilesCancelEmptyPickReplacedChooserAndMissingChooser() {
        val (first, second) = Uri.parse("content://picked/1") to Uri.parse("content://picked/2")
        assertTrue(choose())
        // Several picks arrive as clipData items and come back in their clip order.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } })
        assertEquals(listOf(first, second), answers.removeAt(0))
        choose()
        pick(Activity.RESULT_CANCELED, null)
        choose()
        // A cancel and an OK result without data both answer null, not an empty list.
        pick(Activity.RESULT_OK, Intent())
        assertEquals(listOf(null, null), answers)
        answers.clear()
        choose()
        // Opening a chooser while one is pending answers the pending one with null.
        choose()
        assertEquals(listOf(null), answers)
        shadowOf(activity.application).checkActivities(true)
        // With no picker app, the chooser cannot open and onShowFileChooser answers false.
        assertFalse(choose())
        // The chooser that failed to open is not answered later.
        shadowOf(activity).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), Activity.RESULT_OK, Intent().setData(first))
        assertEquals(listOf(null, null), answers)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/webapp/index.html")
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/webapp/other.html")
        // With history present, back goes back in the WebView once and the activity stays.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // The earlier goBack left no history to go back to, so this press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecyclePassesToTheWebViewAndDestroyCancelsOpenExports() {
        val webView = shadowOf(activity.webView)
        assertTrue(webView.wasOnResumeCalled())
        assertFalse(webView.wasOnPauseCalled())
        // Opens an export so that destroying the activity can be seen to delete its pending row.
        val opened = JSONObject(activity.bridge("beginExport", "clip.webm", "video/webm") as String)
        assertTrue(opened.getBoolean("ok"))
        assertEquals(1, activity.mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/DALVINEX/"))
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        // Destroy reaches the WebView and cancels the open export, so no row remains under
        // Movies/DALVINEX/.
        controller.stop().destroy()
        assertTrue(webView.wasDestroyCalled())
        assertEquals(0, activity.mediaRows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/DALVINEX/"))
    }
}
