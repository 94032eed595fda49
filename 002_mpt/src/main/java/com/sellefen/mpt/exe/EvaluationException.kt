/*
 * Failure raised while evaluating, carrying the source position and an explicit stack list.
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Position
import java.util.concurrent.CancellationException

open class EvaluationException(val position: Position, override val message: String, override val cause: Throwable?, val stack: List<StackTraceElement>) : Exception(message, cause) {

    /**
     * True when the cause is a CancellationException, which marks a cancellation rather than a
     * real error.
     */
    val cancelled: Boolean = this.cause is CancellationException

    /**
     * The resulting severe error starts and ends at the same position.
     */
    fun getError(): ParsingError = ParsingError(position, position, message, Severity.Severe, "Evaluation")
}
