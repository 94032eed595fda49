package com.sellefen.mpt.ui.model

import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.project.isEquivalent
import com.sellefen.mpt.ui.tab.ServiceRunTab
import com.sellefen.widget.App

open class MuiApp : App, UriHandler {

    // brings the tab that shows the run to the front
    fun presentRun(mptRun: MptRun) {
        val serviceRunTabs = tabs.filterIsInstance<ServiceRunTab>()

        val tab = when (mptRun) {
            // service
            is ServiceRun -> serviceRunTabs.firstOrNull { it.model.service == mptRun.service }

            // test set
            is TestSetRun -> serviceRunTabs.firstOrNull { isEquivalent(project, it.model.source, this@MuiApp) }
        }

        // When no open tab matches, the active tab stays as it was and no new tab is opened.
        if (tab != null) activeTab = tab
    }

}
