/*
 * Single-value enum that serves as a FontLookup; DEFAULT is its only value.
 */
package thumbnail

import lookup.FontLookup

enum class FontLookupKind : FontLookup {
    DEFAULT
}
