/*
 * Pairs a Task with the process id it runs under.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.Task

data class RunningProcess(val task: Task, val pid: Int) {
}
