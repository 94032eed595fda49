/*
 * An execution event carrying a topic and message at a source position and nesting depth.
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

class InfoEvent(
  override val position: Position,
  val topic: String,
  val message: String,
  override val depth: Int,
) : ExecutionEvent
