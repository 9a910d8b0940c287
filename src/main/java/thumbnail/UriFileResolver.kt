package thumbnail

import android.net.Uri
import java.io.File

object UriFileResolver {
    fun toFile(uri: Uri): File = File(uri.path!!)
}
