/*
 * A no-argument callback that opens the editor on its stored path.
 */
package com.sellefen.mpt.ui.view

import com.sellefen.mpt.ui.model.MuiApp
import okio.Path

/** Opens the editor on [file]. */
class OpenEditorAction(private val app: MuiApp, private val file: Path) : () -> Unit {
    override fun invoke() {
        // The editor is opened with null for both remaining arguments.
        app.openEditor(file, null, null)
    }
}
