package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import okio.Path
import java.util.UUID

/**
 * The tab shown in the center while no other tab is open: the application icon and its
 * quick-start text.
 */
object AddServicesTab : Tab<MuiApp> {
    override val uuid: UUID = newUuid("AddServicesTab")

    override val verticalState = ScrollState(0)

    override fun name(app: MuiApp): String = app.config.app.name

    override fun icon(app: MuiApp): Path = app.config.actualIconPath()

    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? = null

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        app.centerTabsContent(app)
    }
}
