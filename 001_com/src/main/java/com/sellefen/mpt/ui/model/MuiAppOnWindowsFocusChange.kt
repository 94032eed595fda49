/*
 * Runs every window-focus listener's operation in list order, all with the same values, at the
 * current stack node.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StandardValue
import com.sellefen.mpt.exe.value.Value

import mui.OnWindowFocus

suspend fun MptExecutionContext.runWindowFocusListeners(
    listeners: List<OnWindowFocus>,
    values: List<StandardValue>
): Value {

    // A listener that throws skips those after it.
    listeners.forEach { windowFocus ->

        windowFocus._operation.runWithValues(this, stack.currentNode, values)
    }

    return NullValue
}
