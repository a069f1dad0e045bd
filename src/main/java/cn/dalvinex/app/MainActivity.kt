/*
 * Hosts a bundled web app in a full-screen WebView and gives its scripts a bridge for saving files
 * to shared storage. onCreate sets up the WebView and its navigation rules. It adds an extra
 * stylesheet after each page load, and it passes file-picker requests to a system activity whose
 * result comes back through onActivityResult. The bridge streams each export through beginExport,
 * writeExportChunk and finishExport, linked by a random token. It stores finished records in
 * private preferences so that getLastVideoExport and the open and share calls can find them later.
 * The lifecycle overrides forward to the WebView, and onDestroy cancels unfinished exports before
 * destroying it.
 */
package cn.dalvinex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import java.io.File
import java.io.OutputStream
import java.util.LinkedHashMap
import java.util.UUID

import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        private const val TAG = "HorseTrack"
        private const val ENTRY_URL = "file:///android_asset/webapp/index.html"
        private const val REQUEST_FILE_CHOOSER = 1001
        private const val REQUEST_STORAGE = 1002
        /**
         * Compared against the lowercased host of https links only; a listed host reached over
         * http still leaves the app.
         */
        private val INTERNAL_HOSTS = setOf("tracker.example", "www.tracker.example", "tracker.partner.example")
    }

    private lateinit var webView: WebView
    /**
     * Kept as a field so onDestroy can cancel sessions the page left open.
     */
    private lateinit var exportBridge: AndroidBridge
    /**
     * Callback of the one open file picker, set in onShowFileChooser and cleared once
     * onActivityResult answers it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        setContentView(webView)
        exportBridge = AndroidBridge()
        // Page script reaches the bridge as the global object HorseTrackAndroid.
        webView.addJavascriptInterface(exportBridge, "HorseTrackAndroid")
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // The appended token lets page script and servers tell requests from this app apart
            // from a plain browser.
            userAgentString = "$userAgentString HorseTrackAndroid/1.0"
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                return when (val scheme = uri.scheme?.lowercase()) {
                    // Local, blob and data URLs, and URLs with no scheme, return false so the
                    // WebView loads them itself.
                    null, "file", "blob", "data" -> false
                    "https", "http" -> {
                        // Listed hosts over https load in the WebView. Other web links, plain http
                        // included, open in an external app, and returning true stops the WebView
                        // from loading them.
                        if (scheme == "https" && uri.host?.lowercase() in INTERNAL_HOSTS) {
                            false
                        } else {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } catch (error: ActivityNotFoundException) {
                                Log.w(TAG, "no handler for $uri", error)
                            }
                            true
                        }
                    }
                    else -> {
                        // Any other scheme goes to the system. True is returned even when no app
                        // handles it, so the WebView never tries to load it.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (error: ActivityNotFoundException) {
                            Log.w(TAG, "no handler for $uri", error)
                        }
                        true
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The id check keeps the link from being added twice when onPageFinished fires
                // again for the same document. The relative href resolves against the page URL, so
                // for the entry page it points beside index.html in the assets.
                view.evaluateJavascript(
                    """
(function () {
  if (document.getElementById('dalvinexAndroidOverride')) return;
  var link = document.createElement('link');
  link.id = 'dalvinexAndroidOverride';
  link.rel = 'stylesheet';
  link.href = 'android-override.css';
  document.head.appendChild(link);
})();
                    """.trimIndent(),
                    null,
                )
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Returning true marks the message as handled after it is copied to logcat with
                // its source and line.
                Log.d(TAG, "web ${message.messageLevel()}: ${message.message()} @${message.sourceId()}:${message.lineNumber()}")
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // Answers an earlier picker that is still open with null, so the page is not left
                // waiting on it before the new callback replaces it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                // True tells the WebView that this activity will answer the callback. On failure
                // the field is cleared so a later result cannot reach it.
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER)
                    true
                } catch (error: ActivityNotFoundException) {
                    fileChooserCallback = null
                    Log.w(TAG, "no file chooser available", error)
                    false
                }
            }
        }

        // After recreation the saved back/forward history is restored instead of reloading the
        // entry page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(ENTRY_URL)
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_FILE_CHOOSER) return
        // A result with no pending callback, such as a second delivery, is ignored.
        val callback = fileChooserCallback ?: return
        fileChooserCallback = null
        if (resultCode != RESULT_OK || data == null) {
            callback.onReceiveValue(null)
            return
        }
        callback.onReceiveValue(
            buildList {
                // A multi-select returns its URIs in clipData. For example, two picked files give
                // two clip items, and a single pick that also sets data still adds only one URI.
                data.clipData?.let { clipData ->
                    for (index in 0 until clipData.itemCount) add(clipData.getItemAt(index).uri)
                }
                // An empty list becomes null, which WebView reads as a cancelled choice.
                // Many pickers also set the data URI of a single pick, which is added only once.
                data.data?.takeUnless { it in this }?.let(::add)
            }.takeIf { it.isNotEmpty() }?.toTypedArray(),
        )
    }

    override fun onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when none is left.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate.
        if (::webView.isInitialized) webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        if (::webView.isInitialized) webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::webView.isInitialized) webView.onResume()
    }

    override fun onDestroy() {
        // Cancelling here closes the open streams and deletes partly written files before the
        // WebView goes away.
        if (::exportBridge.isInitialized) exportBridge.closePendingExports()
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Exactly one of uri or file is set: a MediaStore row on Android Q and later, a plain file
     * below Q. The stream stays open until finish or cancel. bytes counts the decoded bytes
     * written, and folder is the prefix of the path reported to the page.
     */
    private data class ExportSession(
        val uri: Uri?,
        val file: File?,
        val stream: OutputStream,
        val name: String,
        val mime: String,
        val folder: String,
        var bytes: Long = 0,
    )

    private inner class AndroidBridge {
        private val sessions = LinkedHashMap<String, ExportSession>()
        /**
         * Holds "uri:<uri>" keys with each saved record's JSON, plus "last_video" for the newest
         * video record.
         */
        private val saved by lazy {
            getSharedPreferences("dalvinex_saved_exports", Context.MODE_PRIVATE)
        }

        /**
         * Every error reply has the shape {"ok":false,"error":message}, with fixed text when the
         * exception has no message.
         */
        private fun failure(error: Exception) =
            JSONObject().put("ok", false).put("error", error.message ?: "保存失败").toString()

        /**
         * Each record is stored under its URI. A video record also replaces last_video, and apply
         * writes asynchronously.
         */
        private fun remember(record: JSONObject) {
            saved.edit()
                .putString("uri:${record.getString("uri")}", record.toString())
                .apply { if (record.getString("mimeType").startsWith("video/")) putString("last_video", record.toString()) }
                .apply()
        }

        @JavascriptInterface
        @Synchronized
        fun beginExport(filename: String, mimeType: String): String {
            var uri: Uri? = null
            return try {
                // At most two exports can be open at once; a third begin fails until one finishes
                // or is cancelled.
                if (sessions.size >= 2) throw IllegalStateException("已有文件正在保存，请稍后重试")
                // Taking File.name drops directory parts, so "a/b/clip.mp4" becomes "clip.mp4".
                // Control characters are stripped, the name is cut to 180 characters, and a blank
                // result gets a default name.
                val name = File(filename).name.replace(Regex("[\\p{Cntrl}]"), "").take(180).ifBlank { "dalvinex-export" }
                // Parameters and case are removed, so "Video/WebM;codecs=vp9" becomes
                // "video/webm", and a blank type falls back to application/octet-stream.
                val mime = mimeType.substringBefore(';').trim().lowercase().ifBlank { "application/octet-stream" }
                val video = mime.startsWith("video/")
                // Only videos on Q and later use Movies. Below Q every file goes to the Downloads
                // folder, which matches the directory written there.
                val folder = if (video && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "${Environment.DIRECTORY_MOVIES}/DALVINEX/"
                } else {
                    "${Environment.DIRECTORY_DOWNLOADS}/DALVINEX/"
                }
                val session = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // The permission request runs asynchronously, so this call still fails and the
                    // page must start the save again once permission is granted.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread {
                            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
                        }
                        throw IllegalStateException("请允许存储权限后重新保存")
                    }
                    val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DALVINEX")
                    if (!directory.exists() && !directory.mkdirs()) throw IllegalStateException("无法创建保存目录")
                    // An existing name gets the current millisecond time added, so "clip.mp4"
                    // becomes "clip-<millis>.mp4".
                    val file = directory.resolve(name).let {
                        if (!it.exists()) it else directory.resolve("${it.nameWithoutExtension}-${System.currentTimeMillis()}.${it.extension}")
                    }
                    ExportSession(null, file, file.outputStream(), file.name, mime, folder)
                } else {
                    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                        // A pending row stays hidden from other apps until finishExport sets
                        // IS_PENDING back to 0.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    // Assigned to the outer variable so the catch block can delete the row if
                    // opening its stream fails.
                    uri = contentResolver.insert(collection, values) ?: throw IllegalStateException("无法创建文件记录")
                    val stream = contentResolver.openOutputStream(uri) ?: throw IllegalStateException("无法写入文件")
                    ExportSession(uri, null, stream, name, mime, folder)
                }
                val token = UUID.randomUUID().toString()
                sessions[token] = session
                JSONObject().put("ok", true).put("token", token).toString()
            } catch (error: Exception) {
                // Only a MediaStore row is removed here. Below Q, uri stays null.
                uri?.let { runCatching { contentResolver.delete(it, null, null) } }
                failure(error)
            }
        }

        @JavascriptInterface
        @Synchronized
        fun writeExportChunk(token: String, base64: String): Boolean {
            return try {
                val session = sessions[token] ?: throw IllegalStateException("保存会话已过期")
                // Base64 turns 3 bytes into 4 characters, so this cap allows about 1.1 MB of
                // decoded data per chunk.
                if (base64.length > 1_500_000) throw IllegalStateException("保存分块过大")
                // Malformed input throws and lands in the catch block like any write error.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                session.stream.write(bytes)
                session.bytes += bytes.size
                true
            } catch (error: Exception) {
                Log.e(TAG, "write export chunk failed", error)
                // Any failure cancels the whole export and deletes the partial output, so later
                // calls with this token report the session as expired.
                cancelExport(token)
                false
            }
        }

        /**
         * Not exposed to page script; only onDestroy calls it.
         */
        @Synchronized
        fun closePendingExports() {
            // The keys are copied first because cancelExport removes entries while this loop runs.
            sessions.keys.toList().forEach(::cancelExport)
        }

        @JavascriptInterface
        @Synchronized
        fun cancelExport(token: String) {
            // An unknown or already removed token returns at once, so cancelling twice does
            // nothing.
            val session = sessions.remove(token) ?: return
            runCatching { session.stream.close() }
            session.uri?.let { uri -> runCatching { contentResolver.delete(uri, null, null) } }
            session.file?.let { file -> runCatching { file.delete() } }
        }

        @JavascriptInterface
        @Synchronized
        fun finishExport(token: String): String {
            val session = sessions[token] ?: return failure(IllegalStateException("保存会话已过期"))
            return try {
                session.stream.flush()
                session.stream.close()
                // An empty export is rejected, and the catch block then deletes it.
                if (session.bytes <= 0) throw IllegalStateException("视频或导出文件为空")
                var name = session.name
                var exportedUri = session.uri
                // File-backed sessions below Q take this branch and are checked and registered
                // through DownloadManager.
                if (exportedUri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val file = session.file ?: throw IllegalStateException("文件不存在")
                    // Compared after close, so the size on disk must equal every byte counted by
                    // writeExportChunk.
                    if (file.length() != session.bytes) throw IllegalStateException("文件写入不完整")
                    val downloads = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    // Registers the finished file with DownloadManager, marked scannable and shown
                    // in a notification, and the returned content URI becomes the exported URI.
                    val downloadId = downloads.addCompletedDownload(
                        file.name,
                        "DALVINEX 导出",
                        true,
                        session.mime,
                        file.absolutePath,
                        session.bytes,
                        true,
                    )
                    exportedUri = downloads.getUriForDownloadedFile(downloadId)
                        ?: throw IllegalStateException("无法登记下载文件")
                } else {
                    // statSize is negative when the provider cannot report a size, and in that
                    // case the length check is skipped.
                    contentResolver.openFileDescriptor(exportedUri, "r")?.use { descriptor ->
                        if (descriptor.statSize >= 0 && descriptor.statSize != session.bytes) {
                            throw IllegalStateException("文件写入不完整")
                        }
                    } ?: throw IllegalStateException("保存后无法读取文件")
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    // Clearing IS_PENDING publishes the row, and the update must touch exactly one
                    // row.
                    if (contentResolver.update(exportedUri, values, null, null) != 1) {
                        throw IllegalStateException("无法完成文件发布")
                    }
                    // The display name is read back because the provider may store a different
                    // name than the one requested.
                    contentResolver.query(exportedUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst()) name = it.getString(0)
                    }
                }
                // For example, a video named clip.webm on Q reports the path
                // "Movies/DALVINEX/clip.webm".
                val record = JSONObject()
                    .put("ok", true)
                    .put("uri", exportedUri.toString())
                    .put("filename", name)
                    .put("mimeType", session.mime)
                    .put("bytes", session.bytes)
                    .put("path", "${session.folder}$name")
                remember(record)
                // The session is dropped only after success. On an exception, cancelExport deletes
                // even a row that was already published.
                sessions.remove(token)
                Log.i(TAG, "exported file saved: ${record.getString("path")} (${session.bytes} bytes)")
                // Toasts must be shown on the UI thread, and bridge calls run off it.
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "已保存：${record.getString("path")}", Toast.LENGTH_LONG).show()
                }
                record.toString()
            } catch (error: Exception) {
                cancelExport(token)
                failure(error)
            }
        }

        @JavascriptInterface
        fun saveBase64Result(filename: String, mimeType: String, base64: String): String {
            val opened = JSONObject(beginExport(filename, mimeType))
            if (!opened.optBoolean("ok")) return opened.toString()
            val token = opened.getString("token")
            // Write the payload in 1 MiB slices so each chunk stays under the per-chunk limit.
            val chunkSize = 1024 * 1024
            for (start in 0 until base64.length step chunkSize) {
                val end = minOf(base64.length, start + chunkSize)
                if (!writeExportChunk(token, base64.substring(start, end))) {
                    // The failed write has already cancelled the session and deleted its output.
                    return failure(IllegalStateException("文件写入失败"))
                }
            }
            return finishExport(token)
        }

        @JavascriptInterface
        fun saveBase64(filename: String, mimeType: String, base64: String): Boolean =
            JSONObject(saveBase64Result(filename, mimeType, base64)).optBoolean("ok")

        @JavascriptInterface
        fun getLastVideoExport(): String {
            // The cached record is returned only while its URI still opens; the return inside use
            // leaves the whole method. A removed file or bad JSON falls through to the scan.
            saved.getString("last_video", null)?.let { raw ->
                runCatching {
                    val record = JSONObject(raw)
                    contentResolver.openFileDescriptor(Uri.parse(record.getString("uri")), "r")?.use { return raw }
                }
            }
            // Fall back to scanning this app's own exports in MediaStore, newest first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The scan needs the RELATIVE_PATH and OWNER_PACKAGE_NAME columns, which exist
                // only from Q on, and it checks Movies before Downloads.
                listOf(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MOVIES}/DALVINEX/",
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_DOWNLOADS}/DALVINEX/",
                ).forEach { (collection, folder) ->
                    runCatching {
                        contentResolver.query(
                            collection,
                            arrayOf(
                                MediaStore.MediaColumns._ID,
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.MIME_TYPE,
                                MediaStore.MediaColumns.SIZE,
                            ),
                            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.OWNER_PACKAGE_NAME} = ?",
                            arrayOf(folder, packageName),
                            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
                        )?.use { rows ->
                            while (rows.moveToNext()) {
                                val displayName = rows.getString(1)
                                // Skips empty rows and names that do not end in .webm or .mp4,
                                // ignoring case.
                                if (rows.getLong(3) <= 0 || (!displayName.endsWith(".webm", true) && !displayName.endsWith(".mp4", true))) continue
                                val uri = ContentUris.withAppendedId(collection, rows.getLong(0))
                                val record = JSONObject()
                                    .put("ok", true)
                                    .put("uri", uri.toString())
                                    .put("filename", displayName)
                                    .put("mimeType", rows.getString(2)?.substringBefore(';') ?: if (displayName.endsWith(".mp4", true)) "video/mp4" else "video/webm")
                                    .put("bytes", rows.getLong(3))
                                    .put("path", "$folder$displayName")
                                // Storing the recovered record makes it last_video again and lets
                                // open and share accept its URI.
                                remember(record)
                                return record.toString()
                            }
                        }
                    }.onFailure { Log.w(TAG, "recover previous video", it) }
                }
            }
            return failure(IllegalStateException("没有找到已保存的视频，请先录制并保存"))
        }

        @JavascriptInterface
        fun openSavedExport(uri: String): Boolean = launchSavedExport(uri, share = false)

        @JavascriptInterface
        fun shareSavedExport(uri: String): Boolean = launchSavedExport(uri, share = true)

        private fun launchSavedExport(value: String, share: Boolean): Boolean {
            // Only URIs stored by remember can be opened or shared, so any other string from the
            // page is refused.
            val raw = saved.getString("uri:$value", null) ?: return false
            val uri = Uri.parse(value)
            if (uri.scheme != "content") return false
            val contentType = try {
                val mime = JSONObject(raw).getString("mimeType")
                // Checks that the file still exists and can be read; a null descriptor returns
                // false.
                contentResolver.openFileDescriptor(uri, "r")?.close() ?: return false
                mime
            } catch (error: Exception) {
                Log.w(TAG, "open saved export", error)
                return false
            }
            return try {
                // True means the launch was queued on the UI thread, not that an app accepted it.
                // A missing handler is reported only by the Toast.
                runOnUiThread {
                    try {
                        val intent = if (share) {
                            Intent(Intent.ACTION_SEND).apply {
                                type = contentType
                                putExtra(Intent.EXTRA_STREAM, uri)
                            }
                        } else {
                            Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentType)
                        }.apply {
                            // ClipData together with the read flag gives the chosen app access to
                            // the content URI for both the view and the send intent.
                            clipData = ClipData.newRawUri("DALVINEX 导出", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(Intent.createChooser(intent, if (share) "分享录制视频" else "打开导出文件"))
                    } catch (error: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "未找到可处理此文件的应用，可通过文件管理器打开", Toast.LENGTH_LONG).show()
                    }
                }
                true
            } catch (error: Exception) {
                Log.w(TAG, "open saved export", error)
                false
            }
        }
    }

}
