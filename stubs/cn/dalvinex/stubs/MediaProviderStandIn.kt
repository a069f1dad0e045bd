/*
 * Stand-in for Android's system media provider (authority "media"), for the start and the tests
 * under Robolectric only; it is not part of the app. Every call goes on to Robolectric's
 * FakeMediaProvider. It adds just what the real provider does and the fake leaves out:
 * owner_package_name is the inserting app's package, and _size is the written file's size once the
 * row is published (is_pending set to 0).
 */
package cn.dalvinex.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Binder
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.fakes.FakeMediaProvider

class MediaProviderStandIn : ContentProvider() {
    companion object {
        /** Registers a new stand-in for the media authority in place of Robolectric's fake. */
        fun register(): MediaProviderStandIn = Robolectric.setupContentProvider(MediaProviderStandIn::class.java, "media")
    }

    private val media = FakeMediaProvider()

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        media.attachInfo(context, info)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        media.query(uri, projection, selection, selectionArgs, sortOrder)

    override fun getType(uri: Uri) = media.getType(uri)

    override fun insert(uri: Uri, values: ContentValues?) =
        media.insert(uri, ContentValues(values).apply { put(MediaColumns.OWNER_PACKAGE_NAME, context!!.packageManager.getPackagesForUid(Binder.getCallingUid())?.firstOrNull()) })

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = media.delete(uri, selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val count = media.update(uri, values, selection, selectionArgs)
        if (count > 0 && values?.getAsInteger(MediaColumns.IS_PENDING) == 0) {
            val size = media.openFile(uri, "r")!!.use { it.statSize }
            media.update(uri, ContentValues().apply { put(MediaColumns.SIZE, size) }, selection, selectionArgs)
        }
        return count
    }

    override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)
}
