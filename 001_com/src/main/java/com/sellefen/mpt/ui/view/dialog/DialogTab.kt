/*
 * Presents a Dialog as a tab whose name is the dialog title and whose view renders the dialog with
 * the tab's own scroll state. Both the view's close callback and the tab's close action call
 * app.closeDialog, while actualClose removes the tab and unlocks endMutex.
 */
package com.sellefen.mpt.ui.view.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import kotlinx.coroutines.sync.Mutex
import okio.Path

data class DialogTab<T>(val dialog: Dialog<T>, val endMutex: Mutex) : Tab<MuiApp> {

    override val uuid = newUuid(dialog.toString())

    override fun name(app: MuiApp) = dialog.title(app)

    override fun icon(app: MuiApp): Path? = null

    override val verticalState = ScrollState(0)

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) = dialog.show(
        verticalState = verticalState,
        app = app,
        close = { app.closeDialog(dialog) }
    )

    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { app.closeDialog(dialog) }

    fun actualClose(tabs: MutableTabs<MuiApp>){
        tabs.close(this)
        // Release whoever is waiting for the dialog to end
        if (endMutex.isLocked){
            // The check avoids the exception that unlock throws when the mutex is not held.
            endMutex.unlock()
        }
    }

}
