/*
 * Operation event carrying a duration and depth; position is the calling node's, or the
 * operation's own when no caller node exists.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode
import kotlin.time.Duration

class OperationCacheEvent(
  val calledFrom: TreeNode?,
  override val operation: OperationDeclaration,
  val duration: Duration,
  override val depth: Int,
) : OperationEvent {
  override val position: Position
    get() = calledFrom?.position ?: operation.position
}
