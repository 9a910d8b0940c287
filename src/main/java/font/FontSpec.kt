/*
 * One font file's URI, weight, italic flag, collection index and variation settings.
 */
package font

import android.net.Uri

class FontSpec(
    val uri: Uri,
    val weight: Int,
    val italic: Boolean,
    val ttcIndex: Int,
    val variationSettings: String?
)
