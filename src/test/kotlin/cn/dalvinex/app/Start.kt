package cn.dalvinex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, run by hand (README): launches the launcher activity in Android's host here,
 * Robolectric, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        println("loaded URL: ${webView.lastLoadedUrl}")
        println("title: ${activity.title}")
        println("HorseTrackAndroid registered: ${webView.getJavascriptInterface("HorseTrackAndroid") != null}")
    }
}
