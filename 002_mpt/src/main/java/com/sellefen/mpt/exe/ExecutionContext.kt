package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.cache.CacheHandler
import com.sellefen.mpt.exe.script.evaluateExternal
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.ast.TreeNode
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope

/**
 * Evaluation context of a run: it adds tasks, commands, resources, logging and the hosted
 * operations of the runtime. Calls of @mpt::Cacheable operations go through [cacheHandler].
 */
interface ExecutionContext : EvaluationContext, Logger {
    val scope: CoroutineScope
    val deleteTmpPaths: Boolean
    val cacheHandler: CacheHandler

    /**
     * Runs a hosted operation, given its arguments by parameter name.
     */
    val callback: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value

    /**
     * Free storage for hosted operations that keep state during the run.
     */
    val externalCache: MutableMap<String, Any>

    var executionState: ExecutionState
    var allowInteraction: Boolean

    suspend fun postCommand(command: Command)
    suspend fun onCommand(callback: suspend (Command, Value) -> Boolean)
    suspend fun consumeCommands()

    suspend fun getTask(id: Int): Task?
    suspend fun startTask(source: TreeNode, block: suspend CoroutineScope.(Task) -> Unit): Task

    fun registerCloseHandler(handler: suspend () -> Unit)

    suspend fun registerResource(resource: Any): Int
    fun getResource(id: Int): Any?
    suspend fun clearResource(id: Int)

    override suspend fun runHosted(
        source: TreeNode,
        operation: OperationDeclaration,
        arguments: Map<String, Value>
    ): Value = cached(source, operation, arguments) { callback(this, source, operation, arguments) }

    /**
     * The body's path is resolved against the declaring file, and the file is evaluated by the
     * script engine of its extension.
     */
    override suspend fun runImplementedBy(
        source: TreeNode,
        operation: OperationDeclaration,
        body: ImplementedBy,
        arguments: Map<String, Value>
    ): Value {
        val path = parser.namedForReference(body.path)?.path
            ?: executionFail("Can't find '${body.path.reference}' implementing '${operation.qualifiedName}'", body)
        return cached(source, operation, arguments) {
            evaluateExternal(this, path, operation, arguments) ?: NullValue
        }
    }

    /**
     * Hosted and implementedBy bodies are cached in runHosted and runImplementedBy; a cacheable
     * operation with statements is cached here. A cached result skips the body, so the call
     * context pushed for the call is popped here.
     */
    override suspend fun runOperation(source: TreeNode, operation: OperationDeclaration, callContext: CallContext): Value {
        if (operation.body !is Statements) return super.runOperation(source, operation, callContext)
        val values = cacheValues(operation, callContext.variables)
        val reference = cacheHandler.cacheReference(this, operation, values)
            ?: return super.runOperation(source, operation, callContext)
        retrieveCached(source, operation, reference, values)?.let {
            stack.popContext(callContext)
            return it
        }
        return super.runOperation(source, operation, callContext).also {
            cacheHandler.saveResult(this, reference, values, it)
        }
    }

    /**
     * An operation without a cache reference (not @mpt::Cacheable, or no cache at all) is
     * always computed.
     */
    private suspend fun cached(
        source: TreeNode,
        operation: OperationDeclaration,
        arguments: Map<String, Value>,
        compute: suspend () -> Value
    ): Value {
        val values = cacheValues(operation, arguments)
        val reference = cacheHandler.cacheReference(this, operation, values) ?: return compute()
        retrieveCached(source, operation, reference, values)?.let { return it }
        return compute().also { cacheHandler.saveResult(this, reference, values, it) }
    }

    private fun cacheValues(operation: OperationDeclaration, arguments: Map<String, Value>): Map<TypeWithName, Value> =
        operation.parameters.map { it.typeWithName(parser) }
            .mapNotNull { parameter -> arguments[parameter.name]?.let { parameter to it } }
            .toMap()

    private suspend fun retrieveCached(
        source: TreeNode,
        operation: OperationDeclaration,
        reference: String,
        values: Map<TypeWithName, Value>
    ): Value? {
        val start = TimeSource.Monotonic.markNow()
        val result = cacheHandler.retrieveCache(this, reference, values) ?: return null
        postEvent(EventFlag.Cache) { OperationCacheEvent(source, operation, start.elapsedNow(), stack.depth) }
        return result
    }
}

/**
 * A missing resource and a resource of the wrong type each throw IllegalArgumentException.
 */
inline fun <reified T> ExecutionContext.getResourceAs(id: Int): T {
    when (val resource = getResource(id)) {
        is T -> return resource
        null -> throw IllegalArgumentException("Resource $id doesn't exist")
        else -> throw IllegalArgumentException("Resource $id isn't ${T::class.simpleName}")
    }
}
