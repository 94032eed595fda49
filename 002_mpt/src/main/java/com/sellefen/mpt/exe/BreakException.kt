/*
 * Evaluation failure type with the same position, message, cause and stack fields.
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

class BreakException(position: Position, message: String, cause: Throwable?, stack: List<StackTraceElement>) :
    EvaluationException(position, message, cause, stack)
