@file:JvmName("MuiUriKt")

package com.sellefen.mpt.ui.model.service

private val URI_PREFIX = Regex("([a-zA-Z0-9]+)://.*")
private val SERVICE_URI_PATTERN = Regex("(service|menu)://([^?]+)(\\?(.*))?")

/**
 * Accepts any letters-or-digits scheme followed by "://", not just service or menu.
 */
fun String.isUri() = URI_PREFIX.matches(this)

fun String.parseMuiUri() : MuiUri? {
    val result = SERVICE_URI_PATTERN.matchEntire(this)
    return result?.run {
        val protocol = UriProtocol.fromText(groupValues[1])
        val path = groupValues[2]
        // With no query, group 4 is empty and gives no attributes; blank pieces are dropped, so
        // "a=1&b" gives {a=1, b=""}.
        val attributes = groupValues[4]
            .split("&")
            .filter { it.isNotBlank() }
            .associate { it.split("=").run { this[0] to getOrElse(1) { "" } } }
        MuiUri(protocol, path, attributes)
    }
}
