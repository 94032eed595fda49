/*
 * Splits a Named's raw documentation into categories at single-hash header lines, with text before
 * the first header going under uncategorized. Documentation keeps these categories, joins them
 * back with their headers in toString, and gives a shortened form capped near 1024 characters.
 */
package com.sellefen.mpt.model.documentation

import com.sellefen.mpt.model.parser.Named

const val uncategorized = "<uncategorized>"

/**
 * Matches one '#' followed by a non-'#' character after optional spaces, so "## Sub" lines stay
 * inside the current category's content.
 */
private val headerRegex = """^[ \n]*#[^#].*""".toRegex()

private const val documentationSizeLimit = 1024

class Documentation(val categories: List<DocumentationCategory>) {

    val shortDocumentation
        /**
         * Uses uncategorized content first, then a "Description" category matched
         * case-insensitively, and otherwise the full joined text.
         */
        get () = (categories.firstOrNull { it.name == uncategorized }?.content
                ?: categories.firstOrNull { it.name.equals("Description", ignoreCase = true) }?.content
                ?: toString()).let {
            if (it.length > documentationSizeLimit) {
                // Cuts at the first newline at or after the limit, so the last line stays whole;
                // with no such newline it cuts at exactly 1024 characters.
                val c = it.indexOf('\n', documentationSizeLimit)
                (if (c < 0) it.substring(0, documentationSizeLimit) else it.substring(0, c)) + "\n..."
            } else it
        }

    override fun toString(): String =
            categories.joinToString("\n") { if (it.name == uncategorized) it.content else "# ${it.name}\n${it.content}" }
}

val Named.documentation: Documentation
    get() {
        var currentName = uncategorized
        val current = StringBuilder()
        // The fold shares currentName and current across steps, so the last section is only added
        // in the also block afterwards; blank sections are dropped.
        return Documentation(rawDocumentation.splitToSequence('\n').fold(mutableListOf<DocumentationCategory>()) { list, current1 ->
            if (current1.matches(headerRegex)) {
                if (current.isNotBlank()) list.add(DocumentationCategory(currentName, current.toString().trim()))
                current.clear()
                currentName = current1.trimStart('#', ' ', '\t').trim()
            } else {
                current.append("$current1\n")
            }
            list
        }.also { list -> if (current.isNotBlank()) list.add(DocumentationCategory(currentName, current.toString().trim())) })
    }
