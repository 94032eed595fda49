/*
 * Holds one stack trace element as plain stored values: a name, a position, an optional source
 * position and variable labels.
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

class ExternalStackTraceElement(
    override val operationName: String,
    override val position: Position,
    override val sourcePosition: Position?,
    override val variableLabels: Map<String, String>
) : StackTraceElement
