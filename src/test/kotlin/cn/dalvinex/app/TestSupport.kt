package cn.dalvinex.app

import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/** The activity's content: the WebView that onCreate set. */
val MainActivity.webView: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Calls a method of the object registered as HorseTrackAndroid, as the page's JavaScript reaches it. */
fun MainActivity.bridge(method: String, vararg args: Any): Any? {
    val bridge = shadowOf(webView).getJavascriptInterface("HorseTrackAndroid")
    val target = bridge.javaClass.declaredMethods.single {
        it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java)
    }
    target.isAccessible = true
    return target.invoke(bridge, *args)
}

/** Counts the MediaStore rows in collection under relativePath. */
fun MainActivity.mediaRows(collection: Uri, relativePath: String): Int =
    contentResolver.query(collection, arrayOf("_id"), "relative_path = ?", arrayOf(relativePath), null)!!.use { it.count }
