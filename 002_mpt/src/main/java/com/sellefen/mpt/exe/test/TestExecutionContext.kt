/*
 * Runs one test description through an execution context and turns the outcome into an ignored,
 * failed or passed result. Before a run, runTest loads the test's forced hosted results, and the
 * callback consults them ahead of internal operations and the hosted callback. postEvent keeps the
 * latest operation end event, and runTest reads its duration for the time limits. The finally
 * block resets the forced results, the execution state and the stack, so one context can run
 * several tests in turn.
 */
package com.sellefen.mpt.exe.test

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.ExecutionState
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.OperationEndEvent
import com.sellefen.mpt.exe.failingCallback
import com.sellefen.mpt.exe.cache.CacheHandler
import com.sellefen.mpt.exe.cache.NoCacheHandler
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import kotlinx.coroutines.CoroutineScope

class TestExecutionContext(
    scope: CoroutineScope,
    parser: MptParserContext,
    logger: Logger = Logger.Default,
    deleteTmpPaths: Boolean = true,
    cacheHandler: CacheHandler = NoCacheHandler,
    eventConsumer: suspend (
        EventFlag,
        eventBuilder: () -> ExecutionEvent,
    ) -> Unit = { _, _ -> },
    hostedCallback: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = failingCallback,
    @Suppress("MemberVisibilityCanBePrivate")
    val testedSet: Set<String>? = setOf("unit"),
) : MptExecutionContext(
    scope,
    parser,
    logger,
    deleteTmpPaths,
    cacheHandler,
    eventConsumer,
    hostedCallback,
) {
    // Computed once at construction and matched against each test's platforms.
    val currentPlatform = currentPlatform()

    // Written by postEvent. runTest reads whatever was stored last once runWithArguments returns.
    private var lastEndEvent: OperationEndEvent? = null

    // Keyed by qualified name so it matches the callback's lookup. A null value falls through the
    // elvis chain, so it forces nothing.
    private var currentForcedHostedResults: Map<String, Value?> = emptyMap()

    // Forced results first, then internal operations, then the hosted callback
    override val callback: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
        { context, source, operation, arguments ->
            currentForcedHostedResults[operation.qualifiedName] ?:
                internalOperations[operation.qualifiedName]?.invoke(this@TestExecutionContext, source, operation, arguments)
                ?: hostedCallback(context, source, operation, arguments)
        }

    override suspend fun postEvent(
        flag: EventFlag,
        eventBuilder: () -> ExecutionEvent
    ) {
        // Runs the base handling first, so the consumer still sees every event.
        super.postEvent(flag, eventBuilder)
        if (flag == EventFlag.Operation) {
            // For Operation events the builder is called again here, apart from any call made by
            // the base method.
            val event = eventBuilder()
            if (event is OperationEndEvent) {
                lastEndEvent = event
            }
        }
    }

    // The skip checks run in order and the first match gives the reason. force bypasses all three,
    // and a null testedSet accepts every set.
    suspend fun runTest(test: TestDescription, force: Boolean = false): TestResult {
        if (test.ignore && !force) {
            return IgnoredTest(test, "ignored")
        }
        if (testedSet != null && test.set !in testedSet && !force) {
            return IgnoredTest(test, "not in selected sets")
        }
        if (!test.platforms.contains(currentPlatform) && !force) {
            return IgnoredTest(test, "not for $currentPlatform")
        }
        try {
            currentForcedHostedResults = test.forcedHosted.mapKeys { it.key.qualifiedName }
            runWithArguments(
                stack.currentNode,
                test.operation,
                emptyList()
            )
            // If no end event was stored, this throws, and the catch below reports it as a failed
            // test.
            val endLog = lastEndEvent!!
            val milliseconds = endLog.duration.inWholeMilliseconds
            // Bounds are exclusive. With a maximum of 500, a run of 620 ms fails and one of
            // exactly 500 ms passes.
            if (test.maximumTime != null && milliseconds > test.maximumTime) {
                return FailedTest(test, createEvaluationException(
                    "Test time ($milliseconds ms) exceeded maximum (${test.maximumTime} ms)",
                    test.operation
                ))
            }
            if (test.minimumTime != null && milliseconds < test.minimumTime) {
                return FailedTest(test, createEvaluationException(
                    "Test time ($milliseconds ms) under minimum (${test.minimumTime} ms)",
                    test.operation
                ))
            }
            return PassedTest(test, endLog)
        } catch (t: Throwable) {
            // Any Throwable from the run or the time checks becomes a FailedTest instead of
            // propagating.
            return FailedTest(test, t)
        } finally {
            currentForcedHostedResults = emptyMap()
            executionState = ExecutionState.Running
            stack.clearStack()
        }
    }
}
