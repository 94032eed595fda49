/*
 * One run of text with a single attribute, used as a leaf piece of formatted output.
 */
package com.sellefen.mpt.exe

class LeafText(
  val text: String,
  val attribute: TextAttribute = TextAttribute.None,
) : FormattedText {
  override fun toString() = text
  /**
   * Plain toString omits the attribute; only the console form applies it.
   */
  override fun toConsoleString() = attribute.console(text)
}
