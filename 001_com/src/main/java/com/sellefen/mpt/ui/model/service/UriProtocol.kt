/*
 * Protocol names for URIs, each paired with its text form.
 */
package com.sellefen.mpt.ui.model.service

enum class UriProtocol(val text: String) {
    Service("service"),
    Menu("menu");

    companion object {
        /**
         * Matching ignores case, so "MENU" gives Menu; unknown text throws
         * IllegalArgumentException.
         */
        fun fromText(text: String): UriProtocol =
            entries.firstOrNull { it.text.equals(text, true) }
                ?: throw IllegalArgumentException("Unknown protocol $text")
    }
}
