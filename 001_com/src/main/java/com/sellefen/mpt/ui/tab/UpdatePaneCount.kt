/*
 * Sets two split panes while a script run is present, and one pane when the run is null.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.State

import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.widget.split.SplitLayoutState

internal fun updateScriptPaneCount(state: SplitLayoutState, scriptRun: State<ScriptRun?>) {
    state.setPaneCount(if (scriptRun.value != null) 2 else 1)
}
