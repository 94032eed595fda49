package com.sellefen.parser.input

import com.sellefen.parser.ast.Position
import okio.Path

/**
 * Source text read from start to end, one character after another.
 */
interface Input {
    /**
     * True once every character has been read.
     */
    val eof: Boolean

    /**
     * Where the next character is.
     */
    val position: Position

    /**
     * The next length characters without reading them, or null when fewer are left.
     */
    fun peek(length: Int): String?

    /**
     * The character index characters ahead, without reading it, or null past the end.
     */
    fun peekAt(index: Int = 0): Char?

    /**
     * Reads the next length characters, or returns null and reads nothing when fewer are left.
     */
    fun skip(length: Int): String?

    /**
     * Reads the next character, or returns null at the end.
     */
    fun skipOne(): Char?

    /**
     * Goes back (or forward) to a position this input returned before.
     */
    fun moveTo(position: Position)
}

/**
 * Input over a text held in memory. line and column give the position of the text's first
 * character, for a text taken from inside a file.
 */
class StringInput(val path: Path, val text: String, line: Int = 1, column: Int = 1) : Input {
    override var position: Position = Position(path, 0, line, column)
        private set

    override val eof: Boolean
        get() = position.character >= text.length

    override fun peek(length: Int): String? {
        val start = position.character
        return if (start + length <= text.length) text.substring(start, start + length) else null
    }

    override fun peekAt(index: Int): Char? = text.getOrNull(position.character + index)

    override fun skip(length: Int): String? = peek(length)?.also { advance(it) }

    override fun skipOne(): Char? = peekAt()?.also { advance(it.toString()) }

    private fun advance(read: String) {
        // The \n of a \r\n read in two steps ends no further line.
        position = if (read.startsWith('\n') && text.getOrNull(position.character - 1) == '\r') {
            Position(path, position.character + 1, position.line, position.column) + read.substring(1)
        } else {
            position + read
        }
    }

    override fun moveTo(position: Position) {
        this.position = position
    }
}
