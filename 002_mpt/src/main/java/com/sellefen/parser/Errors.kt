package com.sellefen.parser

import com.sellefen.parser.ast.Position

/**
 * How serious a diagnostic is, from the mildest.
 */
enum class Severity { Hint, Information, Warning, Severe }

/**
 * A diagnostic on the source between start and end. phase names the step that found it, as
 * "Parsing", "Reference", "Type" or "Analyze", and is read back as category. Two errors are equal
 * when all their fields are.
 */
class ParsingError(
    start: Position,
    end: Position,
    val message: String,
    val severity: Severity = Severity.Severe,
    phase: String = "Parsing"
) {
    val startPosition: Position = start
    val endPosition: Position = end
    val category: String = phase

    override fun equals(other: Any?): Boolean =
        other is ParsingError && startPosition == other.startPosition && endPosition == other.endPosition &&
            message == other.message && severity == other.severity && category == other.category

    override fun hashCode(): Int = listOf(startPosition, endPosition, message, severity, category).hashCode()

    override fun toString(): String =
        "${startPosition.path}:${startPosition.line}:${startPosition.column}: $severity [$category] $message"
}

/**
 * Stops parsing or checking with the error it carries.
 */
class ParsingException(
    start: Position,
    end: Position,
    message: String,
    severity: Severity = Severity.Severe,
    category: String = "Parsing"
) : Exception(message) {
    val error = ParsingError(start, end, message, severity, category)
}

/**
 * A refactoring that can't be done; position and length give the text it concerns.
 */
class RefactoringException(val position: Position, val length: Int, message: String) : Exception(message)
