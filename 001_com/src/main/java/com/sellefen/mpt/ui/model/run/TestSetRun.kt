/*
 * Runs a set of tests module by module through a TestExecutionContext and publishes progress as
 * Compose state that a UI can observe. start walks the tests map in order and sets current and
 * status for each test. It stores passing results in results, and stores every outcome with its
 * final status in resultStatus. A stop flag set by stop ends the loop before the next test. A
 * cancellation ends the loop at once, marks the status Cancelled and is rethrown. close passes the
 * collected results, status and stop flag to the app's notification.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.TestDescription
import com.sellefen.mpt.exe.test.TestExecutionContext
import com.sellefen.mpt.exe.test.TestResult
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ast.TreeNode
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import mui.RunState

class TestSetRun(
    override val app: MuiApp,
    val tests: Map<String, List<TestDescription>>,
    val sets: Set<String>? = null
) : MptRun {
    override var parent: MptRun? = null
        private set
    override val mptTimestamp = app.services.timestamp
    /**
     * For example, sets = {"a"} gives "[a] tests". Without a single set, one module key "m" gives
     * "m tests", and anything else gives "Tests".
     */
    override val label = if (sets != null && sets.size == 1) "[${sets.first()}] tests"
    else if (tests.size == 1) "${tests.keys.first()} tests" else "Tests"

    override val context = TestExecutionContext(
        app.newScope(),
        app.services.mpt,
        this,
        hostedCallback = app.api.callback as suspend (
            context: ExecutionContext,
            source: TreeNode,
            operation: OperationDeclaration,
            arguments: Map<String, Value>
        ) -> Value,
        eventConsumer = eventConsumer(),
        cacheHandler = app.services.cache,
        testedSet = sets
    )

    override var job: Job? by mutableStateOf(null)
    override val arguments: List<Value> = emptyList()

    override var status: RunStatus by mutableStateOf(RunStatus(RunState.Idle))
    override var result: Nothing? = null
        private set

    /**
     * Holds results per module for tests that returned without throwing. Compose state maps let
     * observers react to each change.
     */
    val results = mutableStateMapOf<String, List<TestResult>>()
    val resultStatus = mutableStateMapOf<TestResult, RunStatus>()
    var current: TestDescription? by mutableStateOf(null)
    var stopped: Boolean by mutableStateOf(false)

    //region TestExecution

    override val exceptions: List<Throwable> get() = super.exceptions
    override val running: Boolean get() = super.running
    override fun log(content: FormattedText, newLine: Boolean) = super.log(content, newLine)
    override fun log(message: String, newLine: Boolean) = super.log(message, newLine)
    override fun warn(content: FormattedText, newLine: Boolean) = super.warn(content, newLine)
    override fun warn(message: String, newLine: Boolean) = super.warn(message, newLine)
    override fun data(content: Value) = super.data(content)

    //endregion

    //region Notifications

    override val notificationLevel get() = super.notificationLevel

    //endregion

    //region Main

    override suspend fun prepare() = super.prepare()
    override suspend fun dispose() = super.dispose()

    override suspend fun start(): Value {
        // single is true only when exactly one module holds exactly one test, and it is passed on
        // to runTest.
        val single = tests.size == 1 && tests.values.first().size == 1
        var cause: CancellationException? = null
        val time = TimeSource.Monotonic.markNow()
        outer@ for ((module, moduleTests) in tests) {
            for (test in moduleTests) {
                // This check runs only before each test, so setting stopped ends the loop once the
                // current test returns.
                if (stopped) break@outer
                current = test
                // Each test starts from a Running status with an empty log, and the status is
                // reset to Idle once the outcome is stored.
                status = status.copy(
                    status = RunState.Running,
                    timeStamp = Clock.System.now(),
                    log = emptyList()
                )
                val result: TestResult = try {
                    val testResult = context.runTest(test, single)

                    // Results are appended per module key, so each module's list keeps the order
                    // in which its tests ran.
                    results[module] = (results[module] ?: emptyList()) + testResult
                    status = status.copy(status = RunState.Success)
                    testResult
                } catch (e: CancellationException) {
                    // The cancellation is kept instead of rethrown here, so the status and context
                    // can be finalised after leaving both loops.
                    cause = e
                    break@outer
                } catch (e: Throwable) {
                    // A failing test is recorded as a failed result and the run goes on
                    status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
                    FailedTest(test, e)
                }
                // Keys include FailedTest entries, so a failed test's Error status and exception
                // are kept here even though it is absent from results.
                resultStatus[result] = status
                status = RunStatus(RunState.Idle)
            }
        }
        if (cause != null) {
            status = status.copy(status = RunState.Cancelled)
            context.close()
            throw cause
        }
        val duration = time.elapsedNow()
        current = null
        // The status was reset to Idle after the last test, so the final status adds only the
        // elapsed time of the whole run.
        status = status.copy(duration = duration)
        context.close()
        return NullValue
    }

    override suspend fun close() {
        // super.close replaces this run in its notification by the status, which is then replaced
        // by the results. The error flag follows the state of the final status.
        super.close()
        app.notificationUpdateData(status, TestSetsResult(results, status, stopped), status.status == RunState.Error)
    }

    suspend fun restart() {
        // Clears all collected state and the stop flag before calling start again.
        results.clear()
        resultStatus.clear()
        current = null
        stopped = false
        start()
    }

    override suspend fun stop() {
        stopped = true
        current = null
        super.stop()
    }

    //endregion
}
