/*
 * Keeps the interpreter's scopes in a deque where index 0 is the innermost context, with a root
 * call context for the main operation at the bottom from the start. Name lookup walks from the
 * innermost context outward and then falls back to the parser's values. Assignment walks outward
 * only as far as the nearest call context, while a declaration goes into the innermost context.
 * Each push inserts at the front and must be undone, in reverse order, by popContext or
 * clearContextUntil.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.type.ParametricResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.parser.ast.TreeNode

class EvaluationStack(val context: EvaluationContext) {
    /**
     * 30 is only the initial capacity. The root context means depth starts at 0.
     */
    val callStack = ArrayDeque<VariableContext>(30).apply {
        add(CallContext(EvaluationContext.rootNode, EvaluationContext.mainOperation, emptyMap()))
    }

    val stack: List<VariableContext> get() = callStack
    val depth: Int get() = callStack.size - 1

    fun clearStack() {
        callStack.clear()
    }

    val currentNode: TreeNode
        get() = stack.firstNotNullOfOrNull { it.source } ?: EvaluationContext.rootNode

    /**
     * Inner names shadow outer ones, even across call contexts, because the loop runs from index 0
     * to the root.
     */
    fun valueForName(reference: Reference): Value {
        for (it in callStack) {
            val value = it.variables[reference.reference]
            if (value != null) return value
        }
        // A value found through the parser is deep-copied, so the returned value is separate from
        // the parser's own.
        return context.parser.valueForReference(reference)?.deepCopy() ?: context.executionFail(
            "Cannot resolve value for '${reference.reference}'",
            reference
        )
    }

    suspend fun setValueForName(
        source: TreeNode,
        name: String,
        value: Value,
        expectedType: ResolvedType?,
        declaration: Boolean
    ) {
        if (expectedType != null) {
            context.checkDynamicAssignableTo(source, value, expectedType)
            // updateValue may return a converted value for the expected type; null keeps the
            // checked value as given.
            val updated = context.updateValue(source, value, expectedType)
            val actualValue = updated ?: value
            unsafeSetValueForName(name, actualValue, declaration)
        } else {
            unsafeSetValueForName(name, value, declaration)
        }
    }

    fun unsafeSetValueForName(name: String, value: Value, declaration: Boolean) {
        if (!declaration) {
            // Assignment only looks through contexts up to the enclosing call
            var set = false
            for (context in callStack) {
                if (context.variables.containsKey(name)) {
                    context.variables[name] = value
                    set = true
                    break
                }
                // Stopping after a call context's own variables hides the caller's locals. If `x`
                // exists only in the caller, assigning to it fails.
                if (context is CallContext) break
            }
            if (!set) {
                context.executionFail("Can't find variable '$name' to assign")
            }
        } else {
            // A declaration always lands in the innermost context, even a block context, and
            // shadows any outer `name`.
            callStack.first().variables[name] = value
        }
    }

    fun pushCallContext(
        source: TreeNode,
        operation: OperationDeclaration,
        argumentTypes: Map<String, ResolvedType>
    ): CallContext {
        // Arguments whose type is parametric are left out of the call context's types.
        val call = CallContext(source, operation, argumentTypes.filterValues { it !is ParametricResolvedType })
        callStack.add(0, call)
        return call
    }

    fun pushBlockContext(statement: ControlStatement): BlockContext {
        val block = BlockContext(statement)
        callStack.add(0, block)
        return block
    }

    fun pushStructureContext(source: TreeNode): StructureContext {
        val block = StructureContext(source)
        callStack.add(0, block)
        return block
    }

    fun popContext(expecting: VariableContext?) {
        val context = callStack.removeAt(0)
        // A mismatch means some push and pop were not paired. Passing null skips this check.
        if (expecting != null && context != expecting) {
            this.context.executionFail("[INTERNAL] Callstack is incorrect, expecting ${expecting::class.simpleName} got ${context.operationName}")
        }
    }

    // Pops contexts up to and including the given limit
    fun clearContextUntil(limit: VariableContext) {
        // `limit` must still be on the stack; every context above it is discarded along with it.
        var actual = callStack.removeAt(0)
        while (actual != limit) {
            actual = callStack.removeAt(0)
        }
    }
}
