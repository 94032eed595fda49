/*
 * Renders one row of a lazy list of file paths for a service run. Clicking the row or the file
 * name each triggers its own editor action for that path. A changed-content icon is added when the
 * run's recorded checksum for the path is missing or differs from the latest checksum in the app's
 * file-info cache. Compose calls invoke once per list index.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.composables.icons.codicons.Codicons
import com.composables.icons.codicons.DiffSingle
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ServiceRun

import okio.Path

class ServiceRunDetailsItemContent(
  private val items: List<Path>,
  private val app: MuiApp,
  private val run: ServiceRun
) {

  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // The index must be within items, or this throws IndexOutOfBoundsException.
    val element = items[index]
    Row(
      modifier = Modifier.fillMaxWidth().onClick(onClick = OpenEditorAction(app, element)),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // The name has its own click handler, separate from the row's OpenEditorAction.
      Text(
        element.name,
        modifier = Modifier.padding(2.dp).onClick(onClick = OpenEditorFromListAction(app, element)),
        textAlign = TextAlign.Left,
        style = app.theme.link,
      )
      val sourceChecksum: Long? = run.sourceChecksums[element]
      val lastComputedChecksum: Long = app.fileInfoCache.lastComputedChecksum(element)
      // For example, a recorded 42 against a computed 42 shows no icon, while a path with no
      // recorded checksum always shows it.
      if (sourceChecksum == null || sourceChecksum != lastComputedChecksum) {
        Icon(Codicons.DiffSingle, "Content changed", Modifier.size(16.dp))
      }
    }
  }
}
