/*
 * Defines output channels for normal messages, warnings and values, with a default implementation
 * that writes to standard output.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value

interface Logger {
  fun log(content: FormattedText, newLine: Boolean = true)
  fun log(message: String = "", newLine: Boolean = true)

  fun warn(content: FormattedText, newLine: Boolean = true)
  fun warn(message: String, newLine: Boolean = true)

  /**
   * Logs the value's label with no trailing newline.
   */
  fun data(content: Value) {
    log(content.label(), newLine = false)
  }

  object Default : Logger {
    override fun log(content: FormattedText, newLine: Boolean) {
      // Uses toString, so attributes are not applied to this output.
      log(content.toString(), newLine)
    }

    override fun log(message: String, newLine: Boolean) {
      if (newLine)
        println(message)
      else
        print(message)
    }

    override fun warn(content: FormattedText, newLine: Boolean) {
      warn(content.toString(), newLine)
    }

    /**
     * Warnings are not distinguished from normal output here.
     */
    override fun warn(message: String, newLine: Boolean) = log(message, newLine)
  }
}
