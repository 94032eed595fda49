/*
 * Event recording that a command was consumed at a position and call depth.
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

class CommandEvent(override val position: Position, val command: Command, override val depth: Int) : ExecutionEvent {

    override fun toString(): String {
        // Indents with one dash per depth level, so depth 2 gives "-- <position>: Consumed event
        // <label>".
        return buildString {
            for (i in 0 until depth) {
                append("-")
            }
            append(" ${position.label}: Consumed event ${command.label}")
        }
    }
}
