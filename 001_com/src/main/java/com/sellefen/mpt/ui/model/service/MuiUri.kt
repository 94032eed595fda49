/*
 * Models a service or menu URI as a protocol, a path and query attributes, rebuilding the text
 * form and reading flags from those attributes.
 */
package com.sellefen.mpt.ui.model.service

data class MuiUri(
    val protocol: UriProtocol,
    val path: String,
    val attributes: Map<String, String> = emptyMap()
) {
    /**
     * Attributes are joined in map order, so {a=1, b=2} gives "...?a=1&b=2".
     */
    val uri: String = buildString {
            append("$protocol://$path")
            if (attributes.isNotEmpty()) {
                append("?")
                append(attributes.keys.joinToString("&") { "$it=${attributes[it]}" })
            }
        }

    /**
     * Only exact lowercase "true" parses as true; a missing key or "TRUE" gives false.
     */
    val auto
        get() = attributes["auto"]?.toBooleanStrictOrNull() ?: false

    val small
        get() = attributes["small"]?.toBooleanStrictOrNull() ?: false

    /**
     * Unlike auto and small, this stays null when the key is missing or unparsable.
     */
    val present
        get() = attributes["present"]?.toBooleanStrictOrNull()
}
