/*
 * Executes parsed operations and statements of the language against an EvaluationStack of nested
 * contexts. runWithArguments and runWithValues feed runResolved, which pushes a call context,
 * binds parameters (falling back to defaults) and hands off to runOperation. runOperation runs the
 * body statements through execute, or delegates hosted and implemented-by bodies to the
 * implementer, then pops the context and coerces the result to the declared return type with
 * updateValue. updateValue recursively fills missing structure fields from defaults and retypes
 * lists and maps, while checkDynamicAssignableTo evaluates a type's constraints with the value
 * bound as "this". Block, call and structure contexts are pushed and popped in matching pairs
 * around the code that needs them.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.CollectionValue
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.nullableAnyListResolvedType
import com.sellefen.mpt.model.nullableAnyMapResolvedType
import com.sellefen.mpt.model.resolve
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.Assignment
import com.sellefen.mpt.model.parser.BreakStatement
import com.sellefen.mpt.model.parser.ExpressionStatement
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationDeclarationBuilder
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.ReplaceStatement
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.parser.Statement
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.VariableDeclaration
import com.sellefen.mpt.model.parser.WhileStatement
import com.sellefen.mpt.model.parser.reference
import com.sellefen.mpt.model.type.FullyResolvedConstrain
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

import kotlin.time.TimeSource

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

interface EvaluationContext {
    /**
     * Searches parsed units linearly by unit name; an unknown name throws an EvaluationException
     * located at source, which defaults to the node currently executing.
     */
    public fun getModule(name: String, source: TreeNode = stack.currentNode): MptParsedUnit {
        return parser.parsedUnits.find { it.unit.name == name }
            ?: executionFail("Module '$name' doesn't exist", source)
    }

    val parser: MptParserContext
    val stack: EvaluationStack
    val binPaths: List<Path>
    /**
     * Defaults to okio's system temporary directory; implementations may override it.
     */
    val tmpPath: Path get() = FileSystem.SYSTEM_TEMPORARY_DIRECTORY
    /**
     * The event is passed as a builder lambda, so the implementation decides whether and when it
     * is actually constructed.
     */
    suspend fun postEvent(flag: EventFlag, eventBuilder: () -> ExecutionEvent)

    /**
     * Builds an InfoEvent from the current node's position, the flag's name as topic and the
     * current stack depth; the message lambda runs only if the event builder runs.
     */
    suspend fun infoEvent(topic: EventFlag, message: () -> String) {
        postEvent(topic) {
            InfoEvent(
                stack.currentNode.position,
                topic.name,
                message(),
                stack.depth
            )
        }
    }

    fun createEvaluationException(message: String, source: TreeNode = stack.currentNode): EvaluationException {
        // The stack frames are copied with toList, so later pushes and pops do not change the
        // frames recorded in the exception.
        return EvaluationException(source.position, message, null, stack.stack.toList())
    }

    /**
     * Declared as returning Nothing so it can end an elvis chain, as in getModule.
     */
    fun executionFail(message: String, source: TreeNode = stack.currentNode): Nothing {
        throw createEvaluationException(message, source)
    }

    /**
     * Tries each stack context in iteration order, resolving against that context's parents; the
     * first match wins, and the global lookup is the last resort.
     */
    private fun resolveUsingContext(reference: Reference): LocatedNode<Named>? {
        for (context in stack.stack) {
            val node = parser.resolve(context.parentsFor(parser), reference)
            if (node != null) return node
        }
        return parser.namedForReference(reference)
    }

    fun resolve(reference: Reference): LocatedNode<Named>? {
        // The direct lookup is tried first; the context walk runs only when it finds nothing.
        return parser.namedForReference(reference) ?: resolveUsingContext(reference)
    }

    /**
     * Only call frames are searched, in stack iteration order; `?: continue` skips frames without
     * the name. Example: if the first call frame lacks "T" but the next maps T to Int, the result
     * is Int.
     */
    fun argumentType(name: String): ResolvedType? {
        val call = stack.stack.filterIsInstance<CallContext>()
        for (type in call) {
            return type.argumentTypes[name] ?: continue
        }
        return null
    }

    suspend fun runWithArguments(source: TreeNode, operation: OperationDeclaration, arguments: List<Argument>): Value {
        // Parameter values are produced from unevaluated argument expressions.
        return runResolved(source, operation) { operationArguments(this, operation, arguments) }
    }

    suspend fun runWithValues(source: TreeNode, operation: OperationDeclaration, arguments: List<Value>): Value {
        // Same as runWithArguments, but the arguments are already evaluated values.
        return runResolved(source, operation) { operationValues(this, operation, arguments) }
    }

    suspend fun runResolved(
        source: TreeNode,
        operation: OperationDeclaration,
        valueBuilder: suspend () -> Map<TypeWithName, Value?>,
    ): Value {
        // Type arguments are known only when the call site is a ReferenceUse; any other source
        // gets an empty map.
        val arguments = (source as? ReferenceUse)?.let { parser.argumentTypesFor(it) } ?: emptyMap()
        // The context is pushed before valueBuilder runs, so argument and default evaluation
        // happen with the new call frame already on the stack.
        val callContext = stack.pushCallContext(source, operation, arguments)
        for ((parameter, value) in valueBuilder()) {
            // Order of fallback: the supplied value, then the parameter's default expression, then
            // NullValue. Parameters are bound one by one, so a default is evaluated after earlier
            // parameters are already set.
            val resolvedValue = value ?: parameter.default?.let { evaluate(it) } ?: NullValue
            // The declared parameter type has its parametric types substituted using the call's
            // type arguments before the value is stored.
            stack.setValueForName(source, parameter.name, resolvedValue, parameter.type.resolveParametricTypes(arguments), true)
        }
        return runOperation(source, operation, callContext)
    }

    suspend fun runOperation(source: TreeNode, operation: OperationDeclaration, callContext: CallContext): Value {
        // Monotonic mark used to report the operation's duration in the end event.
        val start = TimeSource.Monotonic.markNow()
        postEvent(EventFlag.Operation) { OperationBeginEvent(source, callContext, stack.depth) }
        try {
            val retValue = when (val op = operation.body) {
                is Statements -> {
                    // The value of the last statement becomes the result; an empty body yields
                    // NullValue.
                    var returnValue: Value = NullValue
                    for (statement in op.statements) {
                        returnValue = execute(statement)
                    }
                    returnValue
                }

                is Hosted -> runHosted(source, operation, callContext.variables)
                is ImplementedBy -> runImplementedBy(source, operation, op, callContext.variables)
            }
            postEvent(EventFlag.Operation) { OperationEndEvent(source, operation, start.elapsedNow(), stack.depth) }
            // Pops the call context pushed by runResolved; this happens only on the normal path,
            // since throwables go straight to the catch below.
            stack.popContext(null)
            // Operations that return nothing always yield NullValue, whatever their last statement
            // produced.
            return if (operation.operationReturnsNothing) {
                NullValue
            } else {
                // Otherwise the result is coerced to the declared return type, which is cast to
                // TypeExpression here.
                val type = parser.typeForTypeExpression(operation.returnType as TypeExpression)
                updateValue(source, retValue, type)
            }
        } catch (it: Throwable) {
            // Every throwable from the body, the events or the coercion is converted with
            // toExecutionException and rethrown.
            throw toExecutionException(source, it)
        }
    }

    /**
     * Returns the value of expression statements, assignments and declarations; every other
     * statement kind ends with NullValue.
     */
    suspend fun execute(statement: Statement): Value {
        when (statement) {
            is ExpressionStatement -> return evaluate(statement.expression)
            is WhileStatement -> {
                // The first check uses asBoolean, later checks require a BooleanValue result.
                var condition = evaluate(statement.expression).asBoolean
                // Each iteration pushes a fresh block context, so variables declared in the body
                // do not carry over between iterations.
                lateinit var context: BlockContext
                try {
                    while (condition) {
                        context = stack.pushBlockContext(statement)
                        for (blockStatement in statement.loop) {
                            execute(blockStatement)
                        }
                        stack.popContext(context)
                        condition = evaluateAs<BooleanValue>(statement.expression).value
                    }
                } catch (e: BreakException) {
                    // A break thrown anywhere in the body unwinds the stack down to the current
                    // iteration's block context and ends the loop.
                    stack.clearContextUntil(context)
                }
            }

            is ReplaceStatement -> {
                val access = evaluate(statement.source)
                // A null source makes the replace statement do nothing.
                if (access != NullValue) {
                    val name = statement.name.name()
                    when (val query = statement.query) {
                        is SearchAccess -> {
                            // Falls back to the unresolved type when the statement has no known
                            // type.
                            val statementValueType = parser.typeForNamed(statement) ?: unresolved
                            val replacement = searchReplacement(statement, name)
                            replaceSearch(query, access, statementValueType, query.filter, replacement)
                        }

                        is FilterAccess -> {
                            val statementValueType = parser.typeForNamed(statement) ?: unresolved
                            val replacement = filterReplacement(statement, name)
                            replaceFilter(query, access, statementValueType, query.filter, replacement)
                        }
                    }
                }
            }

            is BreakStatement -> throw BreakException(statement.position, "Break", null, stack.stack)
            is Assignment -> {
                // The right-hand side is evaluated before the assignment target's expression.
                val value = evaluateBinaryExpression(statement)
                when (val assigned = statement.assigned.assignable) {
                    is FieldAccess -> {
                        val access = evaluateAs<StructureValue>(assigned.expression)
                        // Field assignment goes through the structure value using the field's
                        // reference name.
                        access.assignField(assigned.use.name.reference, value)
                        return value
                    }

                    is IndexAccess -> {
                        val access = evaluateAs<CollectionValue>(assigned.expression)
                        when (access) {
                            is ListValue -> {
                                val index = evaluateAs<IntValue>(assigned.index)
                                access.value[index.value] = value
                                return value
                            }

                            is MapValue -> {
                                // Map assignment requires a string key; list assignment requires
                                // an int index.
                                val key = evaluateAs<StringValue>(assigned.index)
                                access.value[key.value] = value
                                return value
                            }
                        }
                    }

                    is ReferenceUse -> {
                        val node = parser.namedForReference(assigned.name)
                        // The target's declared type comes from its named node, falling back to
                        // nothingResolvedType.
                        val nodeType = parser.typeForNamed(node?.node) ?: nothingResolvedType
                        stack.setValueForName(
                            statement.assigned as TreeNode,
                            assigned.name.reference,
                            value,
                            nodeType,
                            false
                        )
                        return value
                    }
                }
            }

            is VariableDeclaration -> {
                // Missing type information falls back to nothingResolvedType.
                val variableType = parser.typeForNamed(statement) ?: nothingResolvedType
                val value = evaluate(statement.expression)
                stack.setValueForName(statement, statement.name.name(), value, variableType, true)
                return value
            }
        }
        return NullValue
    }

    /**
     * Receives the call context's variables as arguments.
     */
    suspend fun runHosted(
        source: TreeNode,
        operation: OperationDeclaration,
        arguments: Map<String, Value>
    ): Value

    suspend fun runImplementedBy(
        source: TreeNode,
        operation: OperationDeclaration,
        body: ImplementedBy,
        arguments: Map<String, Value>
    ): Value

    /**
     * Returns (index in allFields, value) pairs for fields absent from fields, in declaration
     * order. Example: declared a, b, c with a and c given and b defaulted gives [(1, b)].
     */
    suspend fun missingFields(
        source: TreeNode,
        fields: List<FieldValue>,
        type: StructuredResolvedType
    ): List<Pair<Int, FieldValue>> {
        // A structure context holds the given field values so default expressions can refer to
        // them; each computed default is added too, so later defaults see earlier ones.
        val context = stack.pushStructureContext(source)
        for (field in fields) {
            context.variables[field.name] = field.value
        }
        val missingFields = mutableListOf<Pair<Int, FieldValue>>()
        for ((index, field) in type.allFields.withIndex()) {
            val value = fields.find { field.name == it.name }
            if (value == null) {
                val default = field.default ?: run {
                    // The error points at the field's own source when it has one.
                    val source = field.source ?: source
                    executionFail("Missing value and default value for field '${field.name}'", source)
                }
                val fieldValue = evaluate(default).also { context.variables[field.name] = it }
                missingFields += index to FieldValue(field.name, fieldValue)
            }
        }
        stack.popContext(context)
        return missingFields
    }

    suspend fun updateValue(source: TreeNode, value: Value, type: ResolvedType): Value {
        when (value) {
            is StructureValue -> if (type is StructuredResolvedType) {
                // Values already up to date for this exact type are returned unchanged.
                if (value.upToDate && value.type == type) return value
                value.markUpdated()
                val typeName = value.qualifiedName
                // The type named in the value's qualified name is preferred when
                // realType.isMixin(type) holds; otherwise the requested type is used.
                val realType = typeName?.let { name ->
                    parser.typeForNamed(parser.named(name)?.node)
                } as? StructuredResolvedType
                val realStructure = realType?.let {
                    if (realType.isMixin(type)) {
                        realType
                    } else {
                        type
                    }
                } ?: type
                val missing = missingFields(source, value.fields, realStructure)
                // Retypes when defaults were added, or when the value had no qualified type name
                // and the target has one.
                if (missing.isNotEmpty() || realStructure.qualifiedName != null && value.type.qualifiedName == null) {
                    value.type = realStructure
                }
                if (missing.isNotEmpty()) {
                    val values = value.fields.toMutableList()
                    // Inserts in ascending index order. Example: given [a, c] with missing (1, b)
                    // and (3, d), the list becomes [a, b, c] and then [a, b, c, d].
                    for ((index, field) in missing) {
                        values.add(index, field)
                    }
                    value.fields = values
                }
                // Each field whose name the structure type knows is coerced recursively to that
                // field's type; other fields stay as they are.
                for (field in value.fields) {
                    realStructure.atName(field.name)?.let { fieldType ->
                        field.value = updateValue(source, field.value, fieldType)
                    }
                }
                return value
            }

            is ListValue -> if (type.assignableTo(nullableAnyListResolvedType)) {
                // Without an "Element" type argument the list is returned unchanged and keeps its
                // type.
                val collectionElement = type.argumentTypes["Element"] ?: return value
                val elements = value.value
                for (index in elements.indices) {
                    elements[index] = updateValue(source, elements[index], collectionElement)
                }
                value.type = type
                return value
            }

            is MapValue -> if (type.assignableTo(nullableAnyMapResolvedType)) {
                val collectionElement = type.argumentTypes["Element"] ?: return value
                val entries = value.value
                for (key in entries.keys) {
                    // Entries holding null are replaced with NullValue while being coerced.
                    entries[key] = updateValue(source, entries[key] ?: NullValue, collectionElement)
                }
                value.type = type
                return value
            }

            else -> {}
        }

        // Scalars, and collections or structures not matching the branches above, are assigned to
        // the most specialized of the target type and the value's type.
        val selected = type.mostSpecialized(value.type)
        return value.assignedTo(selected)
    }

    suspend fun checkDynamicAssignableTo(
        source: TreeNode,
        value: Value,
        type: ResolvedType
    ): Boolean {
        // NullValue skips all constraint checks.
        if (value != NullValue) {
            val constrains = type.constrains.filterIsInstance<FullyResolvedConstrain>()
            for (constrain in constrains) {
                // Each constraint runs in its own call context for a dummy operation, with
                // parameters bound from argument expressions, then defaults, then NullValue.
                val context = stack.pushCallContext(source, constrain.constrainDummyOperation, emptyMap())
                for ((parameter, argument) in constrain.parameters) {
                    val parameterSource = parameter.source ?: source
                    val parameterValue = (argument?.expression ?: parameter.default)?.let { evaluate(it) } ?: NullValue
                    stack.setValueForName(parameterSource, parameter.name, parameterValue, parameter.type, true)
                }
                stack.unsafeSetValueForName("this", value, true)
                val constraintValue = evaluate(constrain.constrain)
                // Only a BooleanValue false fails; results of any other kind pass.
                if (constraintValue is BooleanValue && constraintValue.value.not()) {
                    // A message expression on the constraint takes precedence over the generated
                    // label-based text.
                    val message = constrain.message?.let { evaluate(it).asStringOrNull }
                    executionFail(
                        message ?: "Constrain '${constrain.label}' violated by '${value.label()}'",
                        source
                    )
                }
                stack.popContext(context)
            }
        }
        // Returns true or throws; the context is popped only after a passing check.
        return true
    }

    companion object {
        /**
         * Synthetic position and identifier under the "<main>" path, from which the root reference
         * and the main operation are built.
         */
        private val position = Position("<main>".toPath(), 0, 0, 0)
        private val identifier: IdentifierNode = IdentifierNode(position, "", "<main>")
        public val rootNode: Reference = reference(identifier)
        /**
         * Hosted operation with no return type and an empty hosted list, built in a module named
         * "<main>".
         */
        public val mainOperation = OperationDeclarationBuilder(ModuleBuilderImpl("<main>", "")).apply {
            name = Name(identifier)
            returnType = null
            body = Hosted(emptyList())
        }.build()
    }
}
