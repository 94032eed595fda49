/*
 * Defines a singleton settings tab that gathers every prepared state description carrying a
 * settings annotation and shows each one as its own sub-tab inside a classic tab strip. The
 * filtered list is cached with remember keyed on app.settings. The sub-tab collection is cached
 * keyed on that list, so each is rebuilt only when its key changes. When no description carries
 * settings, a header text appears in place of the tabs.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.tab.ClassicTabs
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.mutableTabs

import java.util.UUID

import okio.Path
import okio.Path.Companion.toPath

object SettingsTab : Tab<MuiApp> {
    override fun name(app: MuiApp): String = "Settings"

    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/Cogs".toPath()

    override val uuid: UUID = newUuid("SettingsTab")

    /**
     * Closing removes this same singleton from the tab set, whatever app is passed.
     */
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { tabs -> tabs.close(SettingsTab) }
    /**
     * The singleton holds one scroll state starting at offset 0, which every view of this tab
     * shares.
     */
    override val verticalState: ScrollableState = ScrollState(0)

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        val settings = app.settings
        // Keyed on app.settings rather than on preparedState, so a change to the prepared states
        // alone does not re-run the filter.
        val settings1 = remember(settings) {
            app.api.preparedState.filter { desc ->
                desc.annotation.settings != null
            }
        }
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A thin, full-width dark strip drawn above either the sub-tabs or the empty message.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(app.theme.colors.backgroundDark)
            )
            if (settings1.isNotEmpty()) {
                val tabs1 = remember(settings1) {
                    // The !! relies on the earlier filter, which keeps only entries whose settings
                    // annotation is non-null.
                    settings1
                        .map { stateDesc -> SettingsSubTab(stateDesc, stateDesc.annotation.settings!!) }.mutableTabs()
                }
                ClassicTabs(app, tabs1)
            } else {
                Text(
                    "There are no settings",
                    Modifier.padding(8.dp),
                    style = app.theme.textHeader
                )
            }
        }
    }
}
