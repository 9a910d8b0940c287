/*
 * The encodings a thumbnail can be compressed to.
 */
package imaging

enum class ImageFormat {
    JPEG,
    PNG,
    WEBP
}
