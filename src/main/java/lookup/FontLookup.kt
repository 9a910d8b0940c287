/*
 * Marker interface with no members, returned by FontProvider.lookupFont.
 */
package lookup

interface FontLookup
