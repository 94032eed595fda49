package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * Execution event emitted when a task context ends.
 */
class TaskEndEvent(
    override val task: Int,
    val calledFrom: TreeNode,
    override val depth: Int
): TaskEvent {
    /**
     * Uses the same call-site position as the matching begin event.
     */
    override val position: Position
        get() = calledFrom.position
}
