package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

/**
 * Describes an element in the stack trace, also uses for variable context.
 */
sealed interface StackTraceElement {

    /**
     * For functions or task, name of the entry point. For structure, node's snippet.
     */
    val operationName: String

    /**
     * Point of operator call or structure initialized from.
     */
    val position: Position

    /**
     * Where the element is declared or executed.
     */
    val sourcePosition: Position?

    /**
     * Local variables label at the moment of the call.
     */
    val variableLabels: Map<String, String>
}
