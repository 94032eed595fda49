/*
 * Draws the header card for one service run. A dark rounded column holds a row whose tint comes
 * from run.background. The row's left column shows the run title, an active-project badge and a
 * project-changed warning above the status time, and its right end has a details toggle. Whether
 * the run's source matches the project is remembered with rememberSaveable keyed on
 * app.checksum(), so it is recomputed only when that key changes. Clicking the toggle flips
 * run.detailed, which the toggle's label reads back.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.buildFormat
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.RunStatus
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.service.background
import com.sellefen.mpt.ui.model.service.isSourceEquivalentToProject
import com.sellefen.mpt.ui.project.isEquivalent
import com.sellefen.mpt.ui.view.text.Tooltip

/**
 * The run's result header: how it ended, when, and (detailed) how long it took and whether the
 * cache was used.
 */
fun RunStatus.formatResultHeader(detailed: Boolean = false): FormattedText = buildFormat { buildResultHeader(this@formatResultHeader, detailed) }

@Composable
fun ServiceRunHeaderView(run: ServiceRun, app: MuiApp) {
	// Padding comes before background in the modifier chain, so the dark rounded fill is drawn
	// inside a 10dp horizontal and 5dp vertical margin.
	Column(
		Modifier.fillMaxWidth().padding(10.dp, 5.dp)
			.background(app.theme.colors.backgroundDark, RoundedCornerShape(5.dp))
	) {
		// Whether the run's source matches the active project, kept across recomposition per app checksum
		val isEquivalent = rememberSaveable(app.checksum()) { run.isSourceEquivalentToProject(app) }
		// The tint uses the remembered isEquivalent, so it only changes when app.checksum()
		// changes the key.
		Row(
			Modifier.background(run.background(app, isEquivalent)).fillMaxWidth(),
			verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)
		) {
			Column {
				Row(
					verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)
				) {
					ServiceRunTitleView(run, app)
					when {
						// This badge check calls app.project.isEquivalent on each recomposition
						// rather than reading the remembered value.
						app.project.isEquivalent(run.source, app) -> Tooltip("Active project", app) {
							BlueIcon { Icon(Icons.Filled.Verified, "Project is active") }
						}

						else -> Spacer(Modifier.size(20.dp))
					}
					// When sourceChanged is false, a 20dp spacer fills the place of the warning
					// icon, as one does for the badge above.
					if (run.sourceChanged) {
						Tooltip("Project content changed", app) {
							RedIcon { Icon(Icons.Filled.Warning, "Project edited after run.") }
						}
					} else {
						Spacer(Modifier.size(20.dp))
					}
				}
				StatusTimeView(run, app)
			}
			// The weighted spacer takes all leftover width, pushing the toggle to the row's right
			// edge.
			Spacer(Modifier.weight(1f))
			// requiredWidth(IntrinsicSize.Max) keeps the single-line label at its full width even
			// in a narrow row.
			Text(
				modifier = Modifier.requiredWidth(IntrinsicSize.Max).clickable { run.detailed = !run.detailed }
					.padding(4.dp),
				style = app.theme.smallText, maxLines = 1,
				color = app.theme.colors.primary, text = if (run.detailed) "Hide details" else "Show details"
			)
		}
	}
}
