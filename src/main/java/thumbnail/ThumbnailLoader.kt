/*
 * Produces bitmap thumbnails for documents by trying provider and resolver thumbnails first, then
 * decoding images, video frames or the first PDF page itself, always scaling down by an integer
 * factor. It also builds typefaces from font specs, locates native libraries inside the app's base
 * and split APKs, streams URI contents to suspend callbacks, converts JSON to maps, and deletes
 * document trees. The companion functions hold no state and serve as building blocks: getThumbnail
 * calls the PDF, video and scaling helpers, and createTypeface calls findBestFont and
 * styleDistance. Failures are mostly turned into null or false rather than thrown.
 */
package thumbnail

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.util.Size
import androidx.core.net.toFile
import androidx.documentfile.provider.DocumentFile
import font.FontSpec
import helpers.ThumbnailHelpers
import imaging.ImageFormat
import imaging.ThumbnailSizeListener
import kind.ThumbnailKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import loader.ApkEntryMatch
import loader.DebugLogger
import lookup.FontLookup
import lookup.FontProvider
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Pattern
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlin.math.min

/**
 * Implements FontProvider and DatabaseErrorHandler with minimal bodies. The thumbnail, font and
 * streaming logic lives in the instance methods and companion helpers below.
 */
class ThumbnailLoader : FontProvider, DatabaseErrorHandler {

    constructor()

    /**
     * The variant argument is ignored, so both constructors build the same object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(variant: Int)

    /**
     * Every name yields the same DEFAULT lookup.
     */
    override fun lookupFont(name: String): FontLookup {
        return FontLookupKind.DEFAULT
    }

    /**
     * Stateless helpers callable without an instance. getThumbnail and createTypeface reuse
     * several of them.
     */
    companion object {
        fun renderPdfThumbnail(
            doc: DocumentFile,
            size: Size,
            context: Context
        ): Bitmap? = runCatching {
            // A null descriptor or any exception while opening or rendering makes the whole
            // function return null through runCatching.
            context.contentResolver.openFileDescriptor(doc.uri, "r")?.use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(0).use { page ->
                        val bitmap =
                            Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                        // The page is rendered at its own width and height and scaled afterwards,
                        // so a large page allocates a full-size bitmap first.
                        val canvas = Canvas(bitmap)
                        // The ARGB bitmap starts transparent, so painting white first keeps
                        // unpainted page areas from showing through as transparent.
                        canvas.drawColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        scaleBitmapToFit(bitmap, size)
                    }
                }
            }
        }.getOrNull()

        fun extractVideoThumbnail(
            doc: DocumentFile,
            size: Size,
            context: Context
        ): Bitmap? = runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, doc.uri)
                // Cover art embedded in the file is preferred. A frame is grabbed only when there
                // is none or it fails to decode.
                val embeddedPicture = retriever.embeddedPicture
                var thumbnail = if (embeddedPicture != null) {
                    val bitmap =
                        BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.size)
                    bitmap?.let { scaleBitmapToFit(it, size) }
                } else {
                    null
                }
                if (thumbnail == null) {
                    // Missing width or height metadata falls back to the requested size, which
                    // gives a ratio of 1 and leaves the frame size unchanged.
                    val width = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        ?.toInt() ?: size.width
                    val height = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        ?.toInt() ?: size.height
                    var frameSize = Size(width, height)
                    // Integer ratio, for example a 1920x1080 video and a 256x256 request give
                    // min(7, 4) = 4, so the frame is requested at 480x270.
                    val ratio =
                        min(frameSize.width / size.width, frameSize.height / size.height)
                    if (ratio > 1) {
                        frameSize = Size(frameSize.width / ratio, frameSize.height / ratio)
                    }
                    // A negative time lets the retriever pick a representative frame.
                    thumbnail = retriever.getScaledFrameAtTime(
                        -1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC,
                        frameSize.width,
                        frameSize.height
                    )
                }
                thumbnail
            }
        }.getOrNull()

        /**
         * Shrinks only by a whole-number factor, keeping the aspect ratio. For a 1000x800 bitmap
         * and a 200x200 request, ratio = min(5, 4) = 4, giving 250x200. A bitmap smaller than the
         * request gets ratio 0 and keeps its size. Both dimensions of size are divisors, so they
         * must be nonzero.
         */
        fun scaleBitmapToFit(bitmap: Bitmap, size: Size): Bitmap {
            var s = Size(bitmap.width, bitmap.height)
            val ratio =
                min(s.width / size.width, s.height / size.height)
            if (ratio > 1) {
                s = Size(s.width / ratio, s.height / ratio)
            }
            return Bitmap.createScaledBitmap(bitmap, s.width, s.height, false)
        }

        /**
         * Only IOException is swallowed. Other exceptions from close still propagate.
         */
        fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (_: IOException) {
            }
        }

        /**
         * A slant mismatch costs 2, and weight costs one point per full 100 of difference. Desired
         * bold upright (700) scores 3 against regular upright (400) and 2 against bold italic, so
         * the italic bold wins.
         */
        fun styleDistance(desired: FontStyle, actual: FontStyle): Int {
            return ((if (desired.slant == actual.slant) 0 else 2)
                    + abs(desired.weight - actual.weight) / 100)
        }

        /**
         * The style argument is read as Typeface BOLD/ITALIC bits and mapped to weight 700 or 400
         * and italic or upright slant.
         */
        fun findBestFont(family: FontFamily, style: Int): Font {
            val isItalic = (style and Typeface.ITALIC) != 0
            val desired = FontStyle(
                if ((style and Typeface.BOLD) != 0) FontStyle.FONT_WEIGHT_BOLD else FontStyle.FONT_WEIGHT_NORMAL,
                if (isItalic) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT
            )
            var bestFont = family.getFont(0)
            var bestDistance = styleDistance(desired, bestFont.style)
            for (i in 1 until family.size) {
                val font = family.getFont(i)
                val distance = styleDistance(desired, font.style)
                // Strict comparison means that on a tie the earlier font in the family is kept.
                if (distance < bestDistance) {
                    bestDistance = distance
                    bestFont = font
                }
            }
            return bestFont
        }

        fun findLibraryEntry(
            context: Context,
            abis: Array<String>,
            libName: String,
            logger: DebugLogger
        ): ApkEntryMatch? {
            // APKs are searched in getApkPaths order, base APK first, and the first ABI in abis
            // order that has the entry wins.
            for (apk in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                // Opening the APK is retried up to five times
                var tries = 0
                while (tries++ < 5) {
                    try {
                        zipFile = ZipFile(File(apk), ZipFile.OPEN_READ)
                        break
                    } catch (_: IOException) {
                    }
                }
                if (zipFile != null) {
                    tries = 0
                    while (tries++ < 5) {
                        for (abi in abis) {
                            // With '/' as separator this builds names like lib/<abi>/<libName>,
                            // the layout of native libraries inside an APK.
                            val entryName = "lib" + File.separatorChar + abi +
                                    File.separatorChar + libName
                            logger.log("Looking for %s in APK %s...", entryName, apk)
                            val entry = zipFile.getEntry(entryName)
                            if (entry != null) {
                                val match = ApkEntryMatch(19, false)
                                // The open ZipFile is handed over with the match rather than
                                // closed here, so whoever receives the match must close it.
                                match.zipFile = zipFile
                                match.zipEntry = entry
                                return match
                            }
                        }
                    }
                    // Reached only when no ABI matched, so only a returned match leaves its
                    // ZipFile open.
                    closeQuietly(zipFile)
                }
            }
            return null
        }

        fun listNativeLibraryAbis(context: Context, libName: String): Array<String> {
            // Captures the single directory level between lib/ and libName, which is the ABI name.
            val pattern = Pattern.compile(
                "lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libName
            )
            // A set, so an ABI found in several APKs appears once. The returned array has no
            // defined order.
            val abis = HashSet<String>()
            for (apk in getApkPaths(context)) {
                try {
                    ZipFile(File(apk), ZipFile.OPEN_READ).use { zipFile ->
                        val entries = zipFile.entries()
                        while (entries.hasMoreElements()) {
                            val matcher = pattern.matcher(entries.nextElement().name)
                            if (matcher.matches()) {
                                abis.add(matcher.group(1))
                            }
                        }
                    }
                } catch (_: IOException) {
                }
            }
            return abis.toTypedArray()
        }

        fun getApkPaths(context: Context): Array<String> {
            val info = context.applicationInfo
            val splitDirs = info.splitSourceDirs
            // With no splits the result is just the base APK path. Otherwise the base APK comes
            // first, followed by every split in its original order.
            return if (splitDirs.isNullOrEmpty()) {
                arrayOf(info.sourceDir)
            } else {
                val paths = arrayOfNulls<String>(splitDirs.size + 1)
                paths[0] = info.sourceDir
                splitDirs.copyInto(paths, 1)
                // Index 0 is set from sourceDir and indexes 1 to n are filled by copyInto, so the
                // array holds no unset slots.
                @Suppress("UNCHECKED_CAST") (paths as Array<String>)
            }
        }

        fun findKindByName(name: String): ThumbnailKind? {
            for (k in ThumbnailKind.values()) {
                // Only the enum name is lowercased, so an argument containing uppercase letters
                // never matches and yields null.
                if (k.name.lowercase() == name) return k
            }
            return null
        }

        fun compressBitmap(
            bitmap: Bitmap,
            quality: Int,
            format: ImageFormat?
        ): ByteArrayOutputStream {
            val stream = ByteArrayOutputStream()
            // WebP on API 30 and later uses the lossless format with an inverted value. Quality 80
            // passes 20 to compress. Older versions pass quality to lossy WebP. PNG always passes
            // 100, and null or any other format falls back to JPEG.
            val options = when (format) {
                ImageFormat.WEBP -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Pair(
                        Bitmap.CompressFormat.WEBP_LOSSLESS,
                        100 - quality
                    ) else Pair(Bitmap.CompressFormat.WEBP, quality)
                }

                ImageFormat.PNG -> {
                    Pair(Bitmap.CompressFormat.PNG, 100)
                }

                else -> {
                    Pair(Bitmap.CompressFormat.JPEG, quality)
                }
            }
            // The compress result is not checked, so a failed compression returns an empty or
            // partial stream.
            bitmap.compress(options.first, options.second, stream)
            return stream
        }

        @Throws(JSONException::class)
        fun jsonToMap(jsonStr: String): LinkedHashMap<String, Any> {
            val map = LinkedHashMap<String, Any>()
            val jObject = JSONObject(jsonStr)
            val iterator = jObject.keys()

            // Entries keep the order in which the JSONObject yields its keys. Values other than
            // arrays and objects, including JSONObject.NULL, are stored as they are.
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jObject[key]
                map[key] = value

                // Arrays become ArrayLists of their raw elements, so objects nested inside arrays
                // stay JSONObject instances and are not converted.
                if (value is JSONArray) {
                    val array = ArrayList<Any>()
                    for (i in 0 until value.length()) {
                        array.add(value[i])
                    }
                    map[key] = array
                }

                if (value is JSONObject) {
                    // Nested objects are converted recursively by serializing and reparsing them.
                    map[key] = jsonToMap(value.toString())
                }
            }
            return map
        }

        @Suppress("DEPRECATION")
        fun deleteRecursively(
            doc: DocumentFile,
            context: Context
        ): Boolean {
            return try {
                // If it's a directory, recursively delete its children first
                if (doc.isDirectory) {
                    val children = doc.listFiles()
                    // Results for the children are ignored. The returned value reports only
                    // whether doc itself was deleted.
                    children.forEach { deleteRecursively(it, context) }
                }
                // Raw file documents are deleted through their File
                if (ThumbnailHelpers.isRawFile(
                        doc,
                        context
                    )
                ) {
                    // toFile only accepts file-scheme URIs, and a failure here is caught below and
                    // returns false.
                    doc.uri.toFile().delete()
                }
                // Otherwise delete only when the document supports it
                else if (ThumbnailHelpers.getDocumentFlags(
                        doc,
                        context
                    ) and DocumentsContract.Document.FLAG_SUPPORTS_DELETE != 0
                ) {
                    doc.delete()
                } else {
                    false
                }
            } catch (e: Exception) {
                // Silently ignore failures during cleanup
                false
            }
        }

    }

    /**
     * No action is taken when the database reports corruption.
     */
    override fun onCorruption(db: SQLiteDatabase) {
    }

    fun getSystemFont(spec: FontSpec): Font {
        // Always throws. In buildFontFamily this exception is not an IOException, so it escapes to
        // createTypeface, which catches it and returns null.
        throw UnsupportedOperationException(
            "Getting font from Typeface is not supported before API31"
        )
    }

    @Suppress("NewApi")
    fun getThumbnail(
        doc: DocumentFile,
        size: Size,
        context: Context
    ): Bitmap? {
        // Try fetching via DocumentsContract (unless local File)
        val documentsContractResult = runCatching {
            // File URIs skip the DocumentsContract query and go straight to the resolver and
            // decoding fallbacks.
            if (doc.uri.scheme != "file") {
                DocumentsContract.getDocumentThumbnail(
                    context.contentResolver,
                    doc.uri,
                    Point(size.width, size.height),
                    null
                )
            } else null
        }

        var bitmap = documentsContractResult.getOrNull()
        // Each source is tried only when the previous one produced null, and runCatching turns any
        // thrown error into null so the next source is attempted.
        if (bitmap == null) {
            // Try loading thumbnail via ContentResolver
            val thumbnailResult = runCatching {
                context.contentResolver.loadThumbnail(doc.uri, size, null)
            }
            bitmap = thumbnailResult.getOrNull()
            if (bitmap == null) {
                // Type-specific decoding happens only for readable documents. Anything that is not
                // an image, media file or PDF returns null.
                if (ThumbnailHelpers.canReadFile(doc, context)) {
                    if (ThumbnailHelpers.isImage(doc, context)) {
                        // Decode images with ImageDecoder first
                        val decodeResult = runCatching {
                            val source = ImageDecoder.createSource(
                                context.contentResolver,
                                doc.uri
                            )
                            // The listener receives this loader and the requested size while
                            // decoding.
                            ImageDecoder.decodeBitmap(source, ThumbnailSizeListener(this, size))
                        }
                        bitmap = decodeResult.getOrNull()
                        if (bitmap == null) {
                            // BitmapFactory is the last resort for images ImageDecoder rejected,
                            // scaled with the same whole-number factor.
                            val fallbackDecodeResult = runCatching {
                                context.contentResolver.openInputStream(doc.uri)?.use {
                                    BitmapFactory.decodeStream(it)?.let { original ->
                                        scaleBitmapToFit(original, size)
                                    }
                                }
                            }
                            bitmap = fallbackDecodeResult.getOrNull()
                        }
                    } else if (ThumbnailHelpers.isMediaFile(doc, context)) {
                        bitmap = extractVideoThumbnail(doc, size, context)
                    } else if (doc.type == "application/pdf") {
                        bitmap = renderPdfThumbnail(doc, size, context)
                    }
                }
            }
        }
        return bitmap
    }

    @Throws(IOException::class)
    suspend fun copyUriToSink(
        uri: Uri,
        bufSize: Int,
        skipBytes: Int,
        context: Context,
        sinkFunc: suspend (ByteArray) -> Unit
    ) {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Unable to open input stream for URI: $uri")
        inputStream.use {
            // skip may skip fewer bytes than requested, and the shortfall is not retried.
            it.skip(skipBytes.toLong())
            val buffer = ByteArray(bufSize)
            var bytesRead: Int
            while (it.read(buffer).also { n -> bytesRead = n } > 0) {
                // Each chunk is a fresh copy sized to the bytes read, so the sink may keep it
                // while the buffer is reused. The loop stops when read returns -1, or immediately
                // if bufSize is 0.
                val chunk = buffer.copyOfRange(0, bytesRead)
                // Chunks are delivered one at a time in stream order, and use closes the stream
                // even if sinkFunc throws.
                sinkFunc(chunk)
            }
        }
    }

    @Throws(IOException::class)
    suspend fun readUriAsText(
        uri: Uri,
        bufSize: Int,
        skipBytes: Int,
        charsetName: String,
        context: Context,
        readFunc: suspend (String) -> Unit
    ) {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Unable to open input stream for URI: $uri")
        inputStream.use {
            // The skip is applied to raw bytes before the reader exists, so skipBytes is a byte
            // offset, not a character count.
            it.skip(skipBytes.toLong())
            val buffer = CharArray(bufSize)
            // An unknown charset name throws from charset() before anything is read.
            val reader = InputStreamReader(it, charset(charsetName))
            var charsRead: Int
            while (reader.read(buffer).also { n -> charsRead = n } > 0) {
                val chunk = buffer.copyOfRange(0, charsRead)
                readFunc(chunk.concatToString())
            }
        }
    }

    fun createTypeface(
        context: Context, families: List<Array<FontSpec>>, style: Int
    ): Typeface? {
        val resolver = context.contentResolver
        try {
            // The first family is the primary one. An empty list throws inside the try and yields
            // null, as does a first family with no loadable fonts.
            val firstFamily = buildFontFamily(families[0], resolver) ?: return null
            val builder = Typeface.CustomFallbackBuilder(firstFamily)
            for (i in 1 until families.size) {
                // Later families become fallbacks in list order, and any that load no fonts are
                // skipped.
                buildFontFamily(families[i], resolver)?.let { builder.addCustomFallback(it) }
            }
            // The typeface style is taken from the first family's font closest to the requested
            // BOLD/ITALIC bits.
            return builder.setStyle(findBestFont(firstFamily, style).style).build()
        } catch (e: Exception) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e)
            return null
        }
    }

    fun buildFontFamily(
        spec: Array<FontSpec>, resolver: ContentResolver
    ): FontFamily? {
        // Stays null until the first font loads, and that font seeds the builder. If no font
        // loads, the function returns null.
        var builder: FontFamily.Builder? = null
        for (fontSpec in spec) {
            val font = try {
                if ("systemfont" == fontSpec.uri.scheme) {
                    getSystemFont(
                        fontSpec
                    )
                } else {
                    // A null descriptor from the resolver makes font null, so the spec is skipped
                    // like one that failed to load.
                    resolver.openFileDescriptor(
                        fontSpec.uri,
                        "r",
                        null
                    )?.use { fd ->
                        val b = Font.Builder(fd)
                            .setWeight(fontSpec.weight)
                            .setSlant(if (fontSpec.italic) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(fontSpec.ttcIndex)
                        // Variation settings are applied only when non-empty.
                        if (!TextUtils.isEmpty(fontSpec.variationSettings)) {
                            b.setFontVariationSettings(fontSpec.variationSettings)
                        }
                        b.build()
                    }
                }
            } catch (e: IOException) {
                Log.w("TypefaceCompatApi29Impl", "Font load failed", e)
                null
            }
            if (font != null) {
                if (builder == null) {
                    builder = FontFamily.Builder(font)
                } else {
                    builder.addFont(font)
                }
            }
        }
        return builder?.build()
    }

    /**
     * The result is whatever getThumbnail returns, which is null when all of its sources fail.
     */
    suspend fun fetchThumbnail(doc: DocumentFile, context: Context, edge: Int): Bitmap? {
        return withContext(Dispatchers.IO) {
            // The thumbnail is requested as an edge by edge square. Running on the IO
            // dispatcher keeps the blocking provider, decoder and file access off the caller's
            // thread.
            getThumbnail(doc, Size(edge, edge), context)
        }
    }
}
