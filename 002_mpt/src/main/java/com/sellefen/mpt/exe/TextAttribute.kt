package com.sellefen.mpt.exe

/**
 * Text attributes that can be preferred for console text.
 */
enum class TextAttribute(val consoleMode: Int) {
    None(0),
    Bold(1),
    Underline(4),
    Italic(3),
    Red(31),
    Yellow(33),
    Green(32);

    /**
     * Decorate the [text] with the preferred attribute.
     */
    fun console(text: String): String {
        // Other attributes wrap the text in an ANSI code and a reset, e.g. Bold gives
        // ESC[1m...ESC[0m.
        return if (this == None) text
        else "\u001B[${consoleMode}m$text\u001B[0m"
    }
}
