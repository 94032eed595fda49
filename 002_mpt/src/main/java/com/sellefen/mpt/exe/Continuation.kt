package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

/**
 * Execution event emitted when the execution continues at a position, after a task ended.
 */
class Continuation(
    override val position: Position,
    override val depth: Int
) : ExecutionEvent
