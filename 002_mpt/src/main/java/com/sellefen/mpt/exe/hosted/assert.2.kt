/*
 * Assertion operations for interpreted programs, all sharing one handler signature: the context,
 * the caller node, the declaration and a map of named arguments. Each handler pulls its arguments
 * by name through mptRequiredArgument and checks them. On failure it passes a message and the
 * caller node to context.error, which never returns normally, so the call ends there. A passing
 * assertion yields NullValue.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun mptAssertTrue(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val value = operation.mptRequiredArgument(context, callerNode, arguments, "value")
    // Because context.error never returns, the compiler smart-casts value to BooleanValue after
    // this check, which is what lets the next test read value.value.
    if (value !is BooleanValue) {
        context.error("Expected boolean for assertTrue", callerNode)
    }
    if (!value.value) {
        context.error("Assertion failed: assertTrue", callerNode)
    }
    return NullValue
}

internal suspend fun mptAssertFalse(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val value = operation.mptRequiredArgument(context, callerNode, arguments, "value")
    if (value !is BooleanValue) {
        context.error("Expected boolean for assertFalse", callerNode)
    }
    if (value.value) {
        context.error("Assertion failed: assertFalse", callerNode)
    }
    return NullValue
}

internal suspend fun mptAssertEquals(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val actual = operation.mptRequiredArgument(context, callerNode, arguments, "actual")
    val expected = operation.mptRequiredArgument(context, callerNode, arguments, "expected")
    // Uses the equals of the Value types, so the result depends on each type's own equality; the
    // failure detail prints both sides through toString.
    if (actual != expected) {
        context.error("Assertion failed: assertEquals", callerNode, "Expected $expected, found $actual")
    }
    return NullValue
}

internal suspend fun mptAssertTextEquals(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val actual = operation.mptRequiredArgument(context, callerNode, arguments, "actual")
    val expected = operation.mptRequiredArgument(context, callerNode, arguments, "expected")
    // Only the string forms are compared, so two values of different types pass whenever toString
    // renders them identically.
    if (actual.toString() != expected.toString()) {
        context.error("Assertion failed: assertTextEquals", callerNode, "Expected $expected, found $actual")
    }
    return NullValue
}

internal suspend fun mptAssertNotEquals(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val actual = operation.mptRequiredArgument(context, callerNode, arguments, "actual")
    val expected = operation.mptRequiredArgument(context, callerNode, arguments, "expected")
    // Fails exactly when equals holds, the inverse of assertEquals; the detail shows only actual,
    // since both sides are equal here.
    if (actual == expected) {
        context.error("Assertion failed: assertNotEquals", callerNode, "Values must differ: $actual")
    }
    return NullValue
}

internal suspend fun mptAssertNull(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val value = operation.mptRequiredArgument(context, callerNode, arguments, "value")
    // Only the NullValue object passes; every other Value fails and is printed in the failure
    // detail.
    if (value !is NullValue) {
        context.error("Assertion failed: assertNull", callerNode, "Expected null, found $value")
    }
    return NullValue
}

internal suspend fun mptAssertNotNull(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val value = operation.mptRequiredArgument(context, callerNode, arguments, "value")
    if (value is NullValue) {
        context.error("Assertion failed: assertNotNull", callerNode)
    }
    return NullValue
}

internal suspend fun mptAssertFails(
    context: ExecutionContext,
    callerNode: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val block = operation.mptRequiredArgument(context, callerNode, arguments, "block")
    // The block must be an MPTLambda, and it is invoked with an empty argument list.
    if (block !is MPTLambda) {
        context.error("Expected block for assertFails", callerNode)
    }

    // Only an MppError counts as the expected failure; any other exception thrown by the block is
    // not caught and propagates out of this assertion.
    try {
        context.callLambda(block, emptyList(), callerNode)
    } catch (expected: MppError) {
        // An error raised by the block is the outcome being asserted.
        return NullValue
    }
    // Reached only when the block returned normally, so the missing error is itself the failure.
    context.error("Assertion failed: assertFails", callerNode, "Expected an error")
}
