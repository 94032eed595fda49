/*
 * Text node joining child fragments under one attribute. Plain output concatenates the children
 * unstyled.
 */
package com.sellefen.mpt.exe

class ComposedText(val children: List<FormattedText>, val attribute: TextAttribute) : FormattedText {

    override fun underline(): ComposedText = super.underline()

    override fun bold(): ComposedText = super.bold()

    override fun italic(text: String): ComposedText = super.italic(text)

    override fun red(text: String): ComposedText = super.red(text)

    override fun green(text: String): ComposedText = super.green(text)

    override fun yellow(text: String): ComposedText = super.yellow(text)

    override fun toString(): String = children.joinToString("")

    /**
     * Renders each child's console form first, then wraps the whole joined string in this node's
     * attribute.
     */
    override fun toConsoleString(): String = attribute.console(children.joinToString("") { it.toConsoleString() })
}
