package com.sellefen.mpt.exe

import com.sellefen.parser.ast.TreeNode
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Command emitter representing a task: its source and a mutable coroutine job instance.
 */
class Task(
    override val id: Int,
    val source: TreeNode,
): CommandEmitter {
    /**
     * Current coroutine job of the task.
     */
    var job: Job? = null

    /**
     * What ended the task's coroutine with a failure, if anything did.
     */
    var exception: Throwable? = null

    /**
     * Cancels the execution of the coroutine.
     */
    suspend fun cancel() {
        // Does nothing while no job is assigned; otherwise suspends until the cancelled job
        // completes.
        job?.cancelAndJoin()
    }

    override val label: String
        get() = "<task($id) ${source.position.label}>"
}
