/*
 * A no-argument callback that opens the editor on its stored path, passing null for the other two
 * arguments.
 */
package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.MuiApp
import okio.Path

/** Opens the editor on [file]. */
class OpenEditorFromListAction(private val app: MuiApp, private val file: Path) : () -> Unit {
    override fun invoke() {
        app.openEditor(file, null, null)
    }
}
