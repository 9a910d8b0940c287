/*
 * Maps a font name to a FontLookup result.
 */
package lookup

interface FontProvider {
    fun lookupFont(name: String): FontLookup
}
