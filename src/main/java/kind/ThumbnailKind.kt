/*
 * The categories of document a thumbnail is made for.
 */
package kind

enum class ThumbnailKind {
    IMAGE,
    MEDIA,
    PDF
}
