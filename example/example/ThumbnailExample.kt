// Makes a thumbnail of one file the way an app would, on the Robolectric host, and writes it as PNG:
// mvn -q test -Dtest=ThumbnailExample -Dinput=<file> -Dsize=<edge> -Doutput=<png>
package example

import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import imaging.ImageFormat
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import thumbnail.ThumbnailLoader
import java.io.File
import java.net.URLConnection

/**
 * Runs as a test so Robolectric supplies a Context, MimeTypeMap and the decoders on the host.
 */
@RunWith(RobolectricTestRunner::class)
class ThumbnailExample {
    @Test
    fun run() = runBlocking {
        val input = File(System.getProperty("input"))
        // A missing or non-numeric size property throws here, before any work is done.
        val size = System.getProperty("size").toInt()
        val output = File(System.getProperty("output"))
        // The host's MIME table starts empty, where a device knows the common types.
        URLConnection.guessContentTypeFromName(input.name)?.let {
            // DocumentFile takes its type from this map, and the type checks choose image, video
            // or PDF handling.
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(input.extension, it)
        }
        val context = RuntimeEnvironment.getApplication()
        val thumbnail = ThumbnailLoader().fetchThumbnail(DocumentFile.fromFile(input), context, size)
        // Null when no thumbnail could be made, for example for a missing file or an unsupported
        // type.
        if (thumbnail == null) {
            println("No thumbnail for $input")
        } else {
            // PNG is lossless, so the encoder ignores the quality value of 100.
            output.writeBytes(ThumbnailLoader.compressBitmap(thumbnail, 100, ImageFormat.PNG).toByteArray())
            println("Thumbnail ${thumbnail.width}x${thumbnail.height} written to $output")
        }
    }
}
