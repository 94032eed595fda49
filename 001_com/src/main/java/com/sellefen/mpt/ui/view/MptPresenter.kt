/*
 * Presents a held value by handing it, its type, its context's parser and the app theme to
 * ValueView. The options argument is not read.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.runtime.Composable

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.Presenter
import com.sellefen.mpt.ui.plugin.PresenterOptions
import com.sellefen.mpt.ui.plugin.ValueHolder
import com.sellefen.ui.mpt.ValueView

object MptPresenter : Presenter {
    @Composable
    override fun View(
        holder: ValueHolder,
        options: PresenterOptions,
        app: MuiApp
    ) {
        // The cast throws ClassCastException when the holder's parser is not an EvaluationContext.
        ValueView(
            holder.value,
            holder.value.type,
            holder.context.parser as EvaluationContext,
            null,
            app.theme
        )
    }
}
