/*
 * Header callback that makes the decoder shrink an image by a whole factor toward the wanted size.
 * Integer division is used: 1000x800 for a 300x300 box gives min(3, 2) = 2, so the target is
 * 500x400. A factor of 1 or less decodes at full size.
 */
package imaging

import android.graphics.ImageDecoder
import android.util.Size
import thumbnail.ThumbnailLoader
import kotlin.math.min

class ThumbnailSizeListener(
    @Suppress("UNUSED_PARAMETER") loader: ThumbnailLoader,
    private val size: Size
) : ImageDecoder.OnHeaderDecodedListener {

    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {
        // Whole-factor scaling, as in ThumbnailLoader.scaleBitmapToFit.
        val ratio = min(info.size.width / size.width, info.size.height / size.height)
        if (ratio > 1) {
            decoder.setTargetSize(info.size.width / ratio, info.size.height / ratio)
        }
    }
}
