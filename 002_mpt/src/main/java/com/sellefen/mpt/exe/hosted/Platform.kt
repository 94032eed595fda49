/*
 * Exposes process facts to scripts: an environment variable looked up by name, the current
 * platform and the current time. Each result is wrapped into a Value with getValue.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

import kotlin.time.Clock

suspend fun EvaluationContext.mptGetEnvVariable(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    return Env.get(arguments.asString("name")).getValue()
}

suspend fun EvaluationContext.mptGetPlatform(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    return currentPlatform().getValue()
}

suspend fun EvaluationContext.mptGetEpochSeconds(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    // epochSeconds counts whole seconds since the Unix epoch, so two calls within the same second
    // return the same number.
    return Clock.System.now().epochSeconds.getValue()
}
