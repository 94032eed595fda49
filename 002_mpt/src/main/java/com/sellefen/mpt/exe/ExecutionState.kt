/*
 * The three states a run can be in: suspended, handling commands, or running.
 */
package com.sellefen.mpt.exe

enum class ExecutionState {
    Suspended,
    Command,
    Running
}
