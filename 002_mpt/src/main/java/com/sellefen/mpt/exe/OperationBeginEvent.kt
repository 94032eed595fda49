/*
 * Event raised when an operation call begins; the operation comes from the call context, and
 * position is the call site or the declaration.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

class OperationBeginEvent(
  val calledFrom: TreeNode?,
  val context: CallContext,
  override val depth: Int,
) : OperationEvent {
  override val position: Position
    get() = calledFrom?.position ?: operation.position

  override val operation: OperationDeclaration
    get() = context.operation
}
