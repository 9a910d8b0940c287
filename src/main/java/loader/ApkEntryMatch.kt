/*
 * Holds a code and a flag, plus the zip file and entry that matched.
 */
package loader

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ApkEntryMatch(val code: Int, val flag: Boolean) {
    var zipFile: ZipFile? = null
    var zipEntry: ZipEntry? = null
}
