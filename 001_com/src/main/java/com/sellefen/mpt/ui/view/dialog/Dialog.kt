/*
 * Describes a dialog that yields a value, takes its title from the app, and renders itself with a
 * close callback.
 */
package com.sellefen.mpt.ui.view.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import com.sellefen.mpt.ui.model.MuiApp

interface Dialog<out T> {

    val value: T

    fun title(app: MuiApp): String

    @Composable
    fun show(
        verticalState: ScrollState,
        app: MuiApp,
        close: () -> Unit
    )

}
