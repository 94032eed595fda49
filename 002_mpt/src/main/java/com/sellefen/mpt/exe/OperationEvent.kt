/*
 * Common sealed type for execution events that concern one operation.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.model.parser.OperationDeclaration

sealed interface OperationEvent : ExecutionEvent {
  val operation: OperationDeclaration
}
