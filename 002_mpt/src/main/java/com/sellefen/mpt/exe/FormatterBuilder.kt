/*
 * Collects formatted pieces in insertion order and wraps them into one composed text with no
 * attribute of its own; build copies the list, so appends made afterwards do not change text that
 * was already built.
 */
package com.sellefen.mpt.exe

class FormatterBuilder {
  private val mutableContent = mutableListOf<FormattedText>()

  /**
   * A read-only view of the live list, so it reflects later appends.
   */
  val content: List<FormattedText>
    get() = mutableContent

  @Suppress("unused")
  fun append(text: String, attribute: TextAttribute = TextAttribute.None) {
    mutableContent += LeafText(text, attribute)
  }

  @Suppress("unused")
  fun appendLine(text: String = "", attribute: TextAttribute = TextAttribute.None) {
    // The newline goes inside the same leaf, so it carries the attribute; with the default empty
    // text this adds a bare "\n".
    mutableContent += LeafText("$text\n", attribute)
  }

  @Suppress("unused")
  fun append(text: FormattedText?) {
    // A null piece is ignored rather than stored.
    if (text != null)
      mutableContent += text
  }

  @Suppress("unused")
  fun appendLine(text: FormattedText) {
    mutableContent += text
    // The line break is a separate unattributed leaf after the piece.
    appendLine()
  }

  fun build(): FormattedText =
    ComposedText(mutableContent.toList(), TextAttribute.None)
}
