/*
 * Looks up event and debug flags by any alias, ignoring case, so "OP" gives Operation. If nothing
 * matches, it throws IllegalArgumentException listing each entry's lowercased name.
 */
package com.sellefen.mpt.exe

fun parseEventFlag(source: String): EventFlag {
    return EventFlag.entries.firstOrNull { source.lowercase() in it.names }
        ?: throw IllegalArgumentException("'$source' isn't a valid event flag (${EventFlag.entries.joinToString { it.name.lowercase() }})")
}

fun parseDebugFlag(source: String): DebugFlag {
    return DebugFlag.entries.firstOrNull { source.lowercase() in it.names }
        ?: throw IllegalArgumentException("'$source' isn't a valid debug flag (${DebugFlag.entries.joinToString { it.name.lowercase() }})")
}
