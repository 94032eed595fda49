/*
 * Writes a module whose operation opens a dialog, starts the app with tab dialogs on and runs that
 * operation. It then closes the dialog tab through the tab's close action and checks that the
 * operation returned and that no dialog or dialog tab is left.
 */
package com.sellefen.mpt.ui.view.dialog

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.ShippedApp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.toValue
import com.sellefen.mpt.ui.newServices
import com.sellefen.mpt.ui.write
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath

/** A dialog shown as a tab and closed by the tab's close button ends as the dialog's own close ends it. */
class DialogTabCloseTest {
    @Test
    fun `closing a dialog tab removes the dialog from the app`() {
        val modules = Files.createTempDirectory("mui-dialog").toOkioPath().resolve("modules")
        write(modules, "dlg/module.mpt", """
            use mui
            use gui

            type C : {
                n: Int = 0
            }

            operation present(value: C) -> gui::Node {
                {: gui::Text text = "n"}
            }

            operation ask() -> Any? {
                mui::dialog("D", {: C n = 1}, present)
            }
        """.trimIndent())
        val shipped = ShippedApp.configuration()
        // Only the mpt paths change, so the named lookup of dlg::ask below finds the module just
        // written.
        val configuration = shipped.copy(mpt = shipped.mpt.copy(paths = listOf(modules)))
        val app = MuiApp(MuiStart(configuration), newServices(configuration))
        // Set before the operation is launched, since the test looks for the dialog among the
        // center tabs.
        app.settings = app.settings.copy(developer = app.settings.developer.copy(tabDialogs = true))
        var result: Value? = null
        val ask = (app.services.mpt.named("dlg::ask")!!.node as OperationDeclaration).toValue(app.services.mpt)
        app.launchOperation(ask, { _, value -> result = value })
        // Polls at most 200 times, 50 ms apart (about 10 seconds), and returns quietly on timeout,
        // so the assertions after it report the failure.
        val waitFor = { condition: () -> Boolean -> runBlocking { repeat(200) { if (condition()) return@runBlocking; delay(50) } } }
        waitFor { app.centerTabs.tabs.any { it is DialogTab<*> } }
        val tab = app.centerTabs.tabs.filterIsInstance<DialogTab<*>>().single()
        // close gives a nullable action: assertNotNull fails if there is none, otherwise the
        // action runs on the center tabs as the close button would.
        assertNotNull(tab.close(app)).invoke(app.centerTabs)
        waitFor { result != null }
        assertNotNull(result)
        assertTrue(app.dialogs.isEmpty(), "dialogs left open")
        assertTrue(app.centerTabs.tabs.none { it is DialogTab<*> })
    }
}
