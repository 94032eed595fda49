/*
 * Wraps a mui presenter so the GUI plugin can render a held value through GuiView with the wrapped
 * presenter's operation.
 */
package com.sellefen.mpt.ui.view.gui

import androidx.compose.runtime.Composable

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.Presenter
import com.sellefen.mpt.ui.plugin.PresenterOptions
import com.sellefen.mpt.ui.plugin.ValueHolder

class GuiPresenter(
    val presenter : mui.Presenter,
) : Presenter {
    @Composable
    override fun View(holder: ValueHolder, options: PresenterOptions, app: MuiApp) {
        // The options parameter is not passed on.
        GuiView(app, holder, presenter._operation)
    }
}
