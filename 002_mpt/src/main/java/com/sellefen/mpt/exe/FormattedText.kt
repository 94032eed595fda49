/*
 * Text for the console. Each styling method wraps only the receiver in a ComposedText carrying one
 * attribute, so calls can be chained to nest styles.
 */
package com.sellefen.mpt.exe

sealed interface FormattedText {
    fun underline() = ComposedText(listOf(this), TextAttribute.Underline)
    fun bold() = ComposedText(listOf(this), TextAttribute.Bold)
    fun italic(text: String) = ComposedText(listOf(this), TextAttribute.Italic)
    fun red(text: String) = ComposedText(listOf(this), TextAttribute.Red)
    fun green(text: String) = ComposedText(listOf(this), TextAttribute.Green)
    fun yellow(text: String) = ComposedText(listOf(this), TextAttribute.Yellow)

    fun toConsoleString(): String
}
