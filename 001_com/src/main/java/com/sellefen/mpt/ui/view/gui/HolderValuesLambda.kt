/*
 * Suspend function object that supplies the holder's current value as a one-element list, read
 * afresh on each call.
 */
package com.sellefen.mpt.ui.view.gui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.plugin.ValueHolder

internal class HolderValuesLambda(private val holder: ValueHolder) :
    suspend (EvaluationContext) -> List<Value> {

    override suspend operator fun invoke(context: EvaluationContext): List<Value> =
        listOf(holder.value)
}
