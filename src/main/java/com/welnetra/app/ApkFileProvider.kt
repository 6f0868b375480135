/*
 * Exposes update APK files from the app's updates directory as read-only content URIs, built by
 * uriFor. openFile and query both go through resolve. resolve throws FileNotFoundException for a
 * name outside the pattern, a path whose canonical parent isn't the updates directory, or a
 * missing file. Insert, delete and update change nothing.
 */
package com.welnetra.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Regex

/**
 * 极简 ContentProvider：只把 filesDir/updates/ 下的 update_*.apk 文件以
 * content://com.welnetra.app.apkprovider/<文件名> 暴露，供安装器读取。
 *
 * 安全：文件名严格匹配 ^update_\d+\.apk$，并校验 canonical 路径必须落在
 * updates/ 目录下，挡掉 ../ 等跳出路径的尝试。
 */
class ApkFileProvider : ContentProvider() {

    override fun onCreate() = true

    private fun resolve(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException("no context")
        val name = uri.lastPathSegment ?: throw FileNotFoundException("no file name")
        // matches needs the whole name to fit, so "update_12.apk" passes while "update_.apk" and
        // "update_1.apk.bak" fail.
        if (!name.matches(Regex("""update_\d+\.apk"""))) {
            throw FileNotFoundException("illegal file name")
        }
        val dir = File(ctx.filesDir, UpdateChecker.UPDATE_DIR)
        val target = File(dir, name)
        // The canonical forms resolve ".." and symlinks. The parent must equal the directory
        // itself, so a file in a subdirectory is rejected too.
        if (target.canonicalFile.parentFile != dir.canonicalFile) {
            throw FileNotFoundException("path escape")
        }
        if (!target.isFile) throw FileNotFoundException("not found")
        return target
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode with write access, such as "w" or "rw", is refused.
        if (mode != "r" && mode != "rb" && mode != "rt") {
            throw FileNotFoundException("read only")
        }
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The same MIME type is returned for every URI, whether or not it resolves.
     */
    override fun getType(uri: Uri): String? = UpdateChecker.APK_MIME

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val f = resolve(uri)
        val cols = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols)
        // One row holds the file name and its size in bytes. The projection is ignored.
        cursor.addRow(arrayOf<Any>(f.name, f.length()))
        return cursor
    }

    /**
     * Nothing is ever stored: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.welnetra.app.apkprovider"

        /**
         * Only the file name goes into the URI, so resolve can find only files that sit directly
         * in the updates directory.
         */
        fun uriFor(file: File): Uri = Uri.Builder()
            .scheme("content").authority(AUTHORITY)
            .appendPath(file.name).build()
    }
}
