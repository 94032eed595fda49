/*
 * Builds an app on a temporary module "inter" that declares one interactive service. The test
 * launches the service, runs its Ping interaction and then its Stop interaction, and checks that
 * the run ends in Success with both log lines. The service's init returns "handle-1", which each
 * interaction action receives as its handle, so both lines name it. Launching and interactions
 * finish asynchronously, so the test polls for each step's effect before taking the next.
 */
package com.sellefen.mpt.ui.model.run

import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.ShippedApp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.newServices
import com.sellefen.mpt.ui.write
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import mui.RunState
import okio.Path.Companion.toOkioPath

/** The Stop interaction of an interactive service runs its stop action, whose log stays in the run's logs. */
class InteractiveStopTest {
    /**
     * The module is written while the instance is built, before any app reads the path.
     */
    private val modules = Files.createTempDirectory("mui-inter").toOkioPath().resolve("modules").also {
        // ${'$'} puts a literal $ into the mpt source, so ${handle} is interpolated by mpt and not
        // by Kotlin.
        write(it, "inter/module.mpt", """
            use mui

            type Counter : {
                n: Int = 0
            }

            operation interOp(source: mui::ServiceSource) -> Counter {
                {: Counter n = 0}
            }

            operation interInit(source: mui::ServiceSource, result: Counter, data: (value: Any?) -> Any?) -> String {
                "handle-1"
            }

            operation interPing(handle: String) {
                mpt::log("ping ${'$'}{handle}")
            }

            operation interStop(handle: String) {
                mpt::log("stop ${'$'}{handle}")
            }

            @mui::InteractiveService<Counter, String, Any?>
            constant inter: mui::InteractiveServiceDescription = {: mui::InteractiveServiceDescription
                source = {: mui::NoSource},
                presentation = {: mui::ServicePresentation label = "Interactive"},
                op = interOp,
                init = interInit,
                stop = {: mui::ServiceInteraction presentation = {: mui::SimplePresentation label = "Stop"}, action = interStop},
                interactions = {{: mui::ServiceInteraction presentation = {: mui::SimplePresentation label = "Ping"}, action = interPing}}
            }

            @mui::ServicesTabContributor
            operation tabs(tabs: List<mui::ServicesTabDescription>) -> List<mui::ServicesTabDescription> {
                tabs + {: mui::ServicesTabDescription name = "Inter", services = {inter}}
            }
        """.trimIndent())
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 s, then returns without failing; the
     * assertions that follow report a timeout.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking {
        repeat(200) { if (condition()) return@runBlocking; delay(50) }
    }

    @Test
    fun `the stop interaction runs the stop action and its log shows in the run`() {
        val shipped = ShippedApp.configuration()
        // The shipped configuration with its mpt paths replaced by this module's folder only.
        val configuration = shipped.copy(mpt = shipped.mpt.copy(paths = listOf(modules)))
        val app = MuiApp(MuiStart(configuration), newServices(configuration))
        // The module's tab contributor adds one tab with one service; single() asserts both.
        val service = runBlocking { app.services.buildServicesTabs(app) }.single().description.services.single()
        app.launchService(service)
        // The interactions need the handle, so the test waits until init's result shows on the
        // run.
        waitFor { (app.serviceRuns.singleOrNull() as? InteractiveServiceRun)?.handle?.toString()?.contains("handle-1") == true }
        val run = app.serviceRuns.single() as InteractiveServiceRun
        runBlocking { run.interaction(run.interactive.interactions.single()) }
        // Waiting for Ping's line keeps the order of the two log lines fixed before Stop runs.
        waitFor { run.status.log.size == 1 }
        runBlocking { run.interaction(run.interactive.stop) }
        // != false also accepts a run that has no job.
        waitFor { run.job?.isCompleted != false }
        assertEquals(RunState.Success, run.status.status)
        // The lines appear in the order in which the interactions ran.
        assertEquals(listOf("ping handle-1", "stop handle-1"), run.status.log.map { it.toString().trim() })
    }
}
