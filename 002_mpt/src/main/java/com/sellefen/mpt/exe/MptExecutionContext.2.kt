/*
 * Runs parsed MPT scripts and coordinates the work around them: an evaluation stack, operation
 * dispatch, background tasks, a command queue and registered resources. A call to an operation
 * first looks for a runtime-provided implementation by qualified name and falls back to the hosted
 * callback. Construction fails if the mpt module declares hosted operations the runtime lacks.
 * Commands posted from any coroutine wait in a bounded channel until consumeCommands drains them,
 * runs each one, reports it as an event and passes it with its result to the registered listeners.
 * Tasks run on the Default dispatcher, are tracked under a mutex, and signal their end with a
 * command sent back into that same queue.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.cache.CacheHandler
import com.sellefen.mpt.exe.cache.NoCacheHandler
import com.sellefen.mpt.exe.hosted.executionHostedOperations
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Script
import com.sellefen.parser.ast.TreeNode
import java.io.PrintWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path

/**
 * MPT Execution context
 */
open class MptExecutionContext(
    override val scope: CoroutineScope,
    override val parser: MptParserContext,
    logger : Logger = Logger.Default,
    override val deleteTmpPaths: Boolean = true,
    override val cacheHandler: CacheHandler = NoCacheHandler,
    val eventConsumer : suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
    val hostedCallback : suspend (
        context: ExecutionContext,
        source: TreeNode,
        operation: OperationDeclaration,
        param: Map<String, Value>,
    ) -> Value = failingCallback
) : ExecutionContext, Logger by logger {

    companion object {

        /**
         * Builds a parser context from the given paths, then a context that uses the default
         * logger, cache handler, event consumer and hosted callback.
         */
        suspend fun new(scope: CoroutineScope, mptPaths: List<Path> = emptyList()): MptExecutionContext {
            val context = MptParserContext.new(mptPaths)
            return MptExecutionContext(scope, context)
        }

    }

    override val stack: EvaluationStack = EvaluationStack(this)

    // Keyed by qualified operation name. The callback looks operations up here before the hosted
    // callback, and checksHostedOperation compares these keys with the mpt module's hosted
    // declarations.
    protected val internalOperations = executionHostedOperations()

    // Runtime-provided operations take precedence over the hosted callback
    override val callback: suspend (
        context: ExecutionContext,
        source: TreeNode,
        operation: OperationDeclaration,
        param: Map<String, Value>
    ) -> Value = {
            context: ExecutionContext, s: TreeNode, o: OperationDeclaration, m: Map<String, Value>
        ->

        internalOperations[o.qualifiedName]?.invoke(this@MptExecutionContext, s, o, m)
            ?: hostedCallback.invoke(context, s, o, m)

    }

    override val externalCache = mutableMapOf<String, Any>()

    // Buffer size for both channels; once 25 items are waiting, send suspends until some are
    // received.
    private val defaultChannelSize = 25

    internal val commandChannel = Channel<Command>(defaultChannelSize)

    override suspend fun postEvent(flag : EventFlag, eventBuilder : ()-> ExecutionEvent) {
        eventConsumer(flag,eventBuilder)
    }

    // Holds command listeners. Each one is taken out when a command is processed and put back only
    // if it returns true, so a listener that returns false runs once.
    private val callbackChannel =
        Channel<suspend (Command, Value) -> Boolean>(defaultChannelSize)

    // consumeCommands returns at once in the Command state and keeps polling for commands while
    // the state is Suspended.
    override var executionState: ExecutionState = ExecutionState.Running

    override var allowInteraction: Boolean = false

    internal val tasksMutex = Mutex()

    internal val tasks = mutableListOf<Task>()

    // Read and incremented under tasksMutex, so task ids are 1, 2, 3 and so on, each used once.
    private var taskIdSeed = 1

    // Must stay below internalOperations: Kotlin runs initializers from top to bottom, so an
    // earlier check would see that map unset.
    init {
        checksHostedOperation()
    }

    override val binPaths: List<Path>
        get() = parser.binPaths
    override val tmpPath: Path
        get() = parser.tmpPath

    override suspend fun postCommand(command: Command) {
        commandChannel.send(command)
    }

    override suspend fun onCommand(callback: suspend (Command, Value) -> Boolean) {
        callbackChannel.send(callback)
    }

    // Takes everything currently buffered without suspending. With three listeners queued, it
    // returns those three and leaves the channel empty.
    private fun <T> available(channel: Channel<T>): List<T> {
        val commands = mutableListOf<T>()
        var command: T? = channel.tryReceive().getOrNull()

        while (command != null) {
            commands.add(command)
            command = channel.tryReceive().getOrNull()
        }

        return commands
    }

    // Works through the queue until it is empty. While the state is Suspended, it keeps polling
    // every 10 ms even with no commands. A command whose available check is false is set aside and
    // posted again only after the loop, so one call never retries it.
    override suspend fun consumeCommands() {
        if (executionState == ExecutionState.Command)
            return

        val requeue = mutableListOf<Command>()
        var command: Command? = commandChannel.tryReceive().getOrNull()

        while (command != null || executionState == ExecutionState.Suspended) {
            when(val actualCommand = command) {
                null -> {
                    delay(10)
                }
                else -> {
                    if (!actualCommand.available(this)) {
                        requeue.add(actualCommand)
                    }
                    else {
                        // A command that yields null is reported to listeners as NullValue.
                        val result = actualCommand.process(this) ?: NullValue

                        val onCommand = available(callbackChannel)

                        postEvent(EventFlag.Commands) {
                            CommandEvent(stack.currentNode.position, actualCommand, stack.depth)
                        }

                        for (callback in onCommand) {
                            val repost = callback.invoke(actualCommand, result)
                            if (repost)
                                callbackChannel.send(callback)
                        }
                    }
                }
            }
            command = commandChannel.tryReceive().getOrNull()
        }

        // Commands set aside earlier go back to the end of the queue for a later call.
        for (command in requeue)
            postCommand(command)

    }

    // Linear search under the mutex; an unknown id gives null.
    override suspend fun getTask(id: Int): Task? = tasksMutex.withLock {
        tasks.firstOrNull { it.id == id }
    }

    // The task gets its id, is announced and is registered before its coroutine starts.
    // MptExecutionException and MptValueException are only stored on the task, so the coroutine
    // still ends normally. Any other throwable is also reported as an error event and then
    // rethrown in a wrapped form.
    override suspend fun startTask(
        source: TreeNode,
        block: suspend CoroutineScope.(Task) -> Unit
    ): Task {
        val taskId = tasksMutex.withLock { taskIdSeed++ }

        val task = Task(taskId, source)

        postEvent(EventFlag.Task) {
            TaskBeginEvent(taskId,source,stack.depth)
        }

        tasksMutex.withLock {
            tasks.add(task)
        }

        task.job = scope.launch(Dispatchers.Default) {
            try {
                block(this, task)
            }
            catch (exception : Throwable) {

                task.exception = exception

                if (exception !is MptExecutionException
                    && exception !is MptValueException) {

                    postEvent(EventFlag.Task) {
                        ExecutionEvent.fromThrowable(exception, taskId, source, stack.depth, ExecutionEventLevel.Error)
                    }

                    // Its printStackTrace writes the original exception's text followed by at most
                    // five indented frames. The first line of stackTraceToString is dropped
                    // because it repeats that text.
                    val fakeException = object : Throwable() {

                        override fun printStackTrace(s: PrintWriter) {
                            s.println(exception.toString())
                            exception.stackTraceToString().lineSequence()
                                .drop(1)
                                .take(5)
                                .forEach { s.println(" $it") }
                        }

                    }

                    throw fakeException
                }


            }
            finally {
                // This runs on success, failure and cancellation alike, so every TaskBeginEvent
                // gets a matching end and continuation, and waits on the task are told it ended.
                postEvent(EventFlag.Task) {
                    TaskEndEvent(taskId, source, stack.depth)
                }
                postEvent(EventFlag.Task) {
                    Continuation(source.position,stack.depth)
                }
                // Sends the end of the task back through the command queue, so it is handled when
                // consumeCommands runs.
                postCommand(TaskEndedCommand(task))
            }
        }

        return task
    }

    private val closeHandlers = mutableListOf<suspend () -> Unit>()

    override fun registerCloseHandler(handler: suspend () -> Unit) {
        closeHandlers.add(handler)
    }

    // Tasks are cancelled before the close handlers run. The handlers run from a copy of the list.
    suspend fun close() {
        infoEvent(EventFlag.Process) { "Shutting down MPT context" }

        stopTasks()

        for (handler in closeHandlers.toList()) {
            handler()
        }
    }

    // Cancels every task while holding the mutex; the tasks stay in the list.
    suspend fun stopTasks() = tasksMutex.withLock {
        for (task in tasks.toList()) {
            task.cancel()
        }
    }

    // A resource's id is its index. Cleared entries become null rather than being removed, so ids
    // stay stable. For example, registering a and b gives 0 and 1; after clearing 0,
    // getResource(0) is null and the next registration returns 2.
    private val resourceMap = mutableListOf<Any?>()

    override suspend fun registerResource(resource: Any): Int {
        val id = synchronized(resourceMap) {
            resourceMap.add(resource)
            resourceMap.size - 1
        }
        infoEvent(EventFlag.Resource) { "Registering resource $id to '$resource'" }
        return id
    }

    override fun getResource(id: Int): Any? = synchronized(resourceMap) {
        // Any id outside the list gives null instead of throwing.
        return if (id < 0 || id >= resourceMap.size)
            null
        else
            resourceMap[id]
    }

    override suspend fun clearResource(id: Int) {
        infoEvent(EventFlag.Resource) { "Clearing resource $id" }
        // Unlike getResource, an id outside the list makes this assignment throw
        // IndexOutOfBoundsException.
        synchronized(resourceMap) { resourceMap[id] = null }
    }

    /**
     * Runs a script: its parameters are bound to their default values (null without one), then its
     * statements run in order. The result is the value of the last statement.
     */
    suspend fun runScript(script: Script): Value {
        for (parameter in script.parameters) {
            val value = parameter.expression?.let { evaluate(it) } ?: NullValue
            stack.setValueForName(parameter, parameter.name.name(), value, parser.typeForNamed(parameter), true)
        }
        // A script with no statements returns NullValue.
        var result: Value = NullValue
        for (statement in script.statements) {
            result = execute(statement)
        }
        return result
    }

    // Collects the qualified names of hosted operation declarations in the mpt module and fails if
    // any has no runtime implementation. Extra runtime operations are allowed, and the check is
    // skipped when the module has not been parsed.
    fun checksHostedOperation() {
        val mpt = parser.parsedModule(mptModuleName) ?: return

        val signatures = parser.fullModules(mpt)
            .filterIsInstance<OperationDeclaration>()
            .filter { it.body is Hosted }
            .map { it.qualifiedName }
            .toSet()

        val internal = internalOperations.keys

        val missing = signatures - internal

        if (missing.isNotEmpty()) {
            executionFail("Internal Error: mpt module hosted operations '${missing.joinToString()}' aren't provided by runtime")
        }
    }

}
