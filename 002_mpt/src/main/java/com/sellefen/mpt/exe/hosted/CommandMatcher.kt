/*
 * Copies the value paired with one expected run-operation command into a shared reference holder.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.Command
import com.sellefen.mpt.exe.RunOperationCommand
import com.sellefen.mpt.exe.value.Value
import kotlin.jvm.internal.Ref

internal class CommandMatcher(
    private val command: RunOperationCommand,
    private val result: Ref.ObjectRef<Value?>,
) {
    suspend operator fun invoke(received: Command, value: Value?): Boolean {
        if (command == received) {
            result.element = value
            // A match returns false; every other command returns true.
            return false
        }
        return true
    }
}
