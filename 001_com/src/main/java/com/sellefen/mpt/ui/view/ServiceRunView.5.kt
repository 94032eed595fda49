/*
 * Shows one service action once its state loads, keeping one run per action, then on completion
 * pushes its extra outputs into the project or an editor and, for follow-ups, records output and
 * log.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.sellefen.mpt.exe.buildFormat
import com.sellefen.mpt.exe.safeFileName
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.createRun
import com.sellefen.mpt.ui.model.extra
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.utilities.readText
import com.sellefen.widget.tool.loadable
import mui.ActionDescription
import mui.ContentElement
import mui.ServiceFollowUp
import mui.addElementToCurrentProject

// Displays a service action: loads its state, then runs its extra inputs and follow-up when triggered.
@Suppress("FunctionName")
@Composable
fun ServiceActionView(action: ActionDescription, run: ServiceRun, app: MuiApp) {
	val loadedState by loadable("Gets action set", app, app.checksum()) {
		run.getActionState(action)
	}
	// Nothing is drawn until the state has loaded; a null state returns early.
	val state = loadedState ?: return

	// getOrPut keeps the run stored for this action, so recompositions reuse it rather than
	// creating another.
	val actionRun = run.actionRuns.getOrPut(action) {
		createRun(action, state, run, app)
	}

	ActionView(action, state, actionRun, app) { inputs, output ->
		action.extra.zip(state.extra).forEach { (extra, path) ->
			if (extra.addToProject || extra.openEditor) {
				val element = ContentElement(name = run.service.presentation.label + "_" + run.source.name.safeFileName() + extra.extension, content = path.readText())
				if (extra.addToProject) {
					addElementToCurrentProject(run.context, element, app.project)
				}
				if (extra.openEditor) {
					app.openEditor(path, null, null)
				}
			}
		}
		if (action is ServiceFollowUp) {
			run.result = output
			// Status is replaced by a copy whose log has one more entry.
			run.status = run.status.copy(log = run.status.log + buildFormat { append("Follow up ${action.presentation.label} was executed.") })
		}
	}
}
