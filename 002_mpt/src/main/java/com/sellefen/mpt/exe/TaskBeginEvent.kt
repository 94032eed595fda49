package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * Execution event emitted when a task context begins.
 */
class TaskBeginEvent(
    override val task: Int,
    val calledFrom: TreeNode,
    override val depth: Int
): TaskEvent {
    /**
     * Reported at the call site of the task, not its body.
     */
    override val position: Position
        get() = calledFrom.position
}
