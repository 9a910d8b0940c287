/*
 * Robolectric tests for ThumbnailLoader. Each test writes real files into a temporary folder,
 * wraps them in DocumentFile, and checks thumbnail sizes, encoder headers, JSON conversion, folder
 * deletion, native-library lookup inside APK zips, font choice and chunked stream reads. Video
 * frames come from ShadowMediaMetadataRetriever, keyed by the document's data source. PDF pages
 * come from the PdfProcessor shadow, which reports page sizes but draws nothing.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Size
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import font.FontSpec
import imaging.ImageFormat
import kind.ThumbnailKind
import kotlinx.coroutines.runBlocking
import loader.DebugLogger
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ThumbnailLoaderTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so file names can repeat across
     * tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val loader = ThumbnailLoader()

    /**
     * Without these mappings DocumentFile.type is null for these files, so none of them would
     * count as an image, video or PDF.
     */
    @Before
    fun registerMimeTypes() {
        val mimeTypes = shadowOf(MimeTypeMap.getSingleton())
        mimeTypes.addExtensionMimeTypeMapping("png", "image/png")
        mimeTypes.addExtensionMimeTypeMapping("mp4", "video/mp4")
        mimeTypes.addExtensionMimeTypeMapping("pdf", "application/pdf")
    }

    /**
     * newFile throws if the name already exists in this test's folder, so names within one test
     * must differ.
     */
    private fun document(name: String, bytes: ByteArray) =
        DocumentFile.fromFile(tmp.newFile(name).apply { writeBytes(bytes) })

    private fun bitmap(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private fun sizeOf(bitmap: Bitmap?) = bitmap?.let { Size(it.width, it.height) }

    @Test
    fun imageThumbnailFitsByWholeFactor() {
        // Fitting 1000x800 into 300x300 uses the whole factor min(1000/300, 800/300) = min(3, 2) =
        // 2, which gives 500x400. That is larger than the box, because only whole divisions are
        // used.
        val png = ThumbnailLoader.compressBitmap(bitmap(1000, 800), 100, ImageFormat.PNG)
        val doc = document("photo.png", png.toByteArray())
        assertEquals(Size(500, 400), sizeOf(loader.getThumbnail(doc, Size(300, 300), context)))
        // fetchThumbnail takes a single edge, and an edge of 300 gives the same 500x400.
        assertEquals(Size(500, 400), sizeOf(runBlocking { loader.fetchThumbnail(doc, context, 300) }))
        val missing = DocumentFile.fromFile(File(tmp.root, "missing.png"))
        // A document whose file doesn't exist yields null rather than throwing.
        assertNull(loader.getThumbnail(missing, Size(300, 300), context))
    }

    @Test
    fun videoThumbnailIsTheFrameAtTheComputedSize() {
        val doc = document("clip.mp4", ByteArray(16))
        // Metadata and frames are keyed by this DataSource, so it must be built from the same uri
        // the loader opens.
        val source = DataSource.toDataSource(context, doc.uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // The frame is registered at 640x360 because 1920x1080 divided by min(1920/300, 1080/300)
        // = min(6, 3) = 3 is the size the loader is expected to request.
        ShadowMediaMetadataRetriever.addScaledFrame(source, -1, 640, 360, bitmap(640, 360))
        assertEquals(Size(640, 360), sizeOf(loader.getThumbnail(doc, Size(300, 300), context)))
    }

    @Test
    fun pdfThumbnailIsTheFirstPageOverWhite() {
        val pdf = ByteArrayOutputStream()
        PDDocument().use {
            it.addPage(PDPage(PDRectangle(400f, 200f)))
            it.save(pdf)
        }
        val thumbnail = loader.getThumbnail(document("page.pdf", pdf.toByteArray()), Size(100, 100), context)
        // A 400x200 page fitted to 100x100 uses min(400/100, 200/100) = 2, which gives 200x100.
        assertEquals(Size(200, 100), sizeOf(thumbnail))
        // The shadow draws nothing and a new ARGB_8888 bitmap starts transparent, so a white pixel
        // shows the loader filled the background itself.
        assertEquals(Color.WHITE, thumbnail!!.getPixel(0, 0))
        // An empty list means no CloseGuard reported a renderer, page or descriptor left open.
        assertEquals(emptyList<Throwable>(), ShadowCloseGuard.getErrors())
        val notPdf = document("fake.pdf", "not a pdf".toByteArray())
        // Bytes that PDFBox cannot parse end in null, not an exception.
        assertNull(loader.getThumbnail(notPdf, Size(100, 100), context))
    }

    @Test
    fun scaleBitmapToFitNeverScalesUp() {
        assertEquals(Size(500, 400), sizeOf(ThumbnailLoader.scaleBitmapToFit(bitmap(1000, 800), Size(300, 300))))
        // The bitmap is 200x100, smaller than the box, and it comes back at its own size rather
        // than enlarged.
        assertEquals(Size(200, 100), sizeOf(ThumbnailLoader.scaleBitmapToFit(bitmap(200, 100), Size(300, 300))))
    }

    @Test
    fun compressBitmapWritesEachFormat() {
        // ISO-8859-1 maps each byte to the char of the same value, so magic bytes can be compared
        // as strings.
        fun header(format: ImageFormat?, length: Int) =
            String(ThumbnailLoader.compressBitmap(bitmap(8, 8), 80, format).toByteArray(), 0, length, Charsets.ISO_8859_1)
        assertEquals("\u0089PNG", header(ImageFormat.PNG, 4))
        assertEquals("\u00ff\u00d8", header(ImageFormat.JPEG, 2))
        // A null format falls back to JPEG.
        assertEquals("\u00ff\u00d8", header(null, 2))
        // WebP is a RIFF container, with four size bytes between RIFF and WEBP. DOT_MATCHES_ALL
        // lets the dots match those bytes even when one is a newline.
        assertTrue(header(ImageFormat.WEBP, 12).matches(Regex("RIFF....WEBP", RegexOption.DOT_MATCHES_ALL)))
    }

    @Test
    fun jsonToMapConvertsNestedObjects() {
        val map = ThumbnailLoader.jsonToMap("""{"n":1,"o":{"s":"x"},"a":[2,{"k":3}],"z":null}""")
        // Keys keep the order they have in the JSON text.
        assertEquals(listOf("n", "o", "a", "z"), map.keys.toList())
        assertEquals(1, map["n"])
        assertEquals(mapOf("s" to "x"), map["o"])
        val array = map["a"] as List<*>
        assertEquals(2, array[0])
        // Top-level values and nested objects become maps, but an object inside an array stays a
        // JSONObject.
        assertTrue(array[1] is JSONObject)
        // A JSON null stays JSONObject.NULL, not Kotlin null.
        assertSame(JSONObject.NULL, map["z"])
        // Input whose top level is an array is rejected with JSONException.
        assertThrows(JSONException::class.java) { ThumbnailLoader.jsonToMap("[1]") }
    }

    @Test
    fun deleteRecursivelyRemovesAFolderTree() {
        val root = tmp.newFolder("root")
        File(root, "sub/deeper").mkdirs()
        listOf("a.txt", "sub/b.txt", "sub/deeper/c.txt").forEach { File(root, it).writeText(it) }
        // The true result and the missing root show that files two levels deep go along with the
        // folder.
        assertTrue(ThumbnailLoader.deleteRecursively(DocumentFile.fromFile(root), context))
        assertFalse(root.exists())
    }

    @Test
    fun findKindByNameMatchesLowerCaseNames() {
        assertEquals(ThumbnailKind.IMAGE, ThumbnailLoader.findKindByName("image"))
        assertEquals(ThumbnailKind.PDF, ThumbnailLoader.findKindByName("pdf"))
        // Matching is case-sensitive, so only the lower-case form of a kind's name is found.
        assertNull(ThumbnailLoader.findKindByName("PDF"))
    }

    /**
     * Each entry holds one byte, since only the entry names matter to the lookup.
     */
    private fun apk(name: String, vararg entries: String) = tmp.newFile(name).apply {
        ZipOutputStream(FileOutputStream(this)).use { zip ->
            entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() }
        }
    }.path

    @Test
    fun nativeLibrariesAreFoundInTheBaseApkAndItsSplits() {
        val info = context.applicationInfo
        info.sourceDir = apk("base.apk", "lib/arm64-v8a/libfoo.so", "lib/x86_64/libfoo.so", "classes.dex")
        // With no splits set, only the base APK is listed.
        assertEquals(listOf(info.sourceDir), ThumbnailLoader.getApkPaths(context).toList())
        val split = apk("split.apk", "lib/armeabi-v7a/libfoo.so")
        info.splitSourceDirs = arrayOf(split)
        assertEquals(listOf(info.sourceDir, split), ThumbnailLoader.getApkPaths(context).toList())
        // ABIs come from lib/<abi>/<name> entries in the base and the split. The list is sorted
        // because its order is not asserted.
        assertEquals(
            listOf("arm64-v8a", "armeabi-v7a", "x86_64"),
            ThumbnailLoader.listNativeLibraryAbis(context, "libfoo.so").sorted()
        )
        // ABIs are tried in the given order. There is no mips entry, so armeabi-v7a in the split
        // matches. The match holds an open ZipFile that the caller must close.
        val match = ThumbnailLoader.findLibraryEntry(context, arrayOf("mips", "armeabi-v7a"), "libfoo.so", DebugLogger())!!
        assertEquals(split, match.zipFile!!.name)
        assertEquals("lib/armeabi-v7a/libfoo.so", match.zipEntry!!.name)
        match.zipFile!!.close()
        // The x86_64 folder exists but libbar.so doesn't, so the result is null.
        assertNull(ThumbnailLoader.findLibraryEntry(context, arrayOf("x86_64"), "libbar.so", DebugLogger()))
    }

    /**
     * The paths point at DejaVu fonts on the host, and Missing.ttf does not exist.
     */
    private fun font(file: String, weight: Int, italic: Boolean) =
        FontSpec(Uri.fromFile(File("/usr/share/fonts/truetype/dejavu", file)), weight, italic, 0, null)

    @Test
    fun createTypefacePicksTheFontByStyleBits() {
        val family = arrayOf(
            font("Missing.ttf", 400, false),
            font("DejaVuSans.ttf", 400, false),
            font("DejaVuSans-Bold.ttf", 700, false),
            font("DejaVuSans-Oblique.ttf", 400, true)
        )
        // Style 1 picks the weight-700 upright font and style 2 the italic weight-400 one. The
        // unreadable Missing.ttf listed first does not prevent a match.
        val bold = loader.createTypeface(context, listOf(family), 1)!!
        assertEquals(700 to false, bold.weight to bold.isItalic)
        val italic = loader.createTypeface(context, listOf(family), 2)!!
        assertEquals(400 to true, italic.weight to italic.isItalic)
        val system = FontSpec(Uri.parse("systemfont:sans"), 400, false, 0, null)
        // A family whose only font is a systemfont: URI gives null.
        assertNull(loader.createTypeface(context, listOf(arrayOf(system)), 0))
        assertSame(FontLookupKind.DEFAULT, loader.lookupFont("sans"))
    }

    @Test
    fun streamsSkipAndChunkTheDocument() = runBlocking {
        val uri = document("text.txt", "hello world".toByteArray()).uri
        val chunks = mutableListOf<String>()
        // Skipping 6 bytes drops "hello ", and 4-byte chunks of "world" arrive as "worl" then "d".
        loader.copyUriToSink(uri, 4, 6, context) { chunks.add(String(it)) }
        assertEquals(listOf("worl", "d"), chunks)
        chunks.clear()
        // The same skip with 3-character chunks gives "wor" and "ld".
        loader.readUriAsText(uri, 3, 6, "UTF-8", context) { chunks.add(it) }
        assertEquals(listOf("wor", "ld"), chunks)
        val missing = Uri.fromFile(File(tmp.root, "missing.txt"))
        // A missing file throws IOException out of the coroutine rather than delivering no chunks.
        assertThrows(IOException::class.java) { runBlocking { loader.copyUriToSink(missing, 4, 0, context) {} } }
        // Without this line the method would return assertThrows's IOException, and JUnit requires
        // test methods to return nothing.
        Unit
    }
}
