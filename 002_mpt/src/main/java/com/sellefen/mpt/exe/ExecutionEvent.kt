package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

/**
 * Every event carries the source position and stack depth it was emitted at.
 */
sealed interface ExecutionEvent {
    val position: Position
    val depth: Int

    companion object {
        /**
         * An information event on the level's topic, telling which task failed and why.
         */
        fun fromThrowable(
            throwable: Throwable,
            task: Int,
            source: TreeNode,
            depth: Int,
            level: ExecutionEventLevel
        ): ExecutionEvent = InfoEvent(source.position, level.name, "Task $task failed: $throwable", depth)
    }
}
