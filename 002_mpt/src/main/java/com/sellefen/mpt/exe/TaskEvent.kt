package com.sellefen.mpt.exe

/**
 * Describes an event executed in a task coroutine.
 */
sealed interface TaskEvent: ExecutionEvent {
    /**
     * Source task.
     */
    val task: Int
}
