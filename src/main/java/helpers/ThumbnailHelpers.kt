/*
 * Checks on a DocumentFile that decide how it gets a thumbnail. The type string separates images
 * from video or audio, and a null type counts as neither. A file scheme marks a raw file.
 * getDocumentFlags reads the flags column and gives 0 when the query returns no cursor or no rows.
 */
package helpers

import android.content.ContentResolver
import android.content.Context
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

object ThumbnailHelpers {
    fun isRawFile(doc: DocumentFile, context: Context): Boolean =
        doc.uri.scheme == ContentResolver.SCHEME_FILE

    fun getDocumentFlags(doc: DocumentFile, context: Context): Int =
        context.contentResolver.query(
            doc.uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null
        )?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0

    fun canReadFile(doc: DocumentFile, context: Context): Boolean = doc.canRead()

    fun isImage(doc: DocumentFile, context: Context): Boolean =
        doc.type?.startsWith("image/") == true

    fun isMediaFile(doc: DocumentFile, context: Context): Boolean =
        doc.type?.let { it.startsWith("video/") || it.startsWith("audio/") } == true
}
