/*
 * Picks the app's GUI presenter first, then the first plugin factory that accepts the value, and
 * falls back to MptPresenter.
 */
package com.sellefen.mpt.ui.plugin

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.view.MptPresenter

interface PresenterFactory {

    fun accept(source: Value): Presenter?

    companion object {

        fun getFor(source: Value, app: MuiApp): Presenter {
            return app.services.guiPresenter.accept(source) ?: app.services.plugins.presenterFactories
                .firstNotNullOfOrNull {
                    it.accept(source)
                } ?: MptPresenter
        }
    }
}
