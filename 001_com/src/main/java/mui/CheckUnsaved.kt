/*
 * Looks up the MPT operation registered under checkUnsavedQualifiedName, resolves its type through
 * the parser and runs it from Kotlin with no arguments, giving back its result as a Boolean.
 * checkUnsaved calls checkUnsavedOperation afresh on every invocation, so each run repeats the
 * lookup and typing before executing the operation against the current stack node.
 */
package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val checkUnsavedQualifiedName = "mui::checkUnsaved"
fun checkUnsavedOperation(_mptContext_: MptParserContext): OperationDeclarationValue {
    // Throws IllegalArgumentException when the name is unknown or names something that is not an
    // operation declaration.
    val operation = (_mptContext_.parser.named(checkUnsavedQualifiedName)?.node as? OperationDeclaration)
        ?: throw IllegalArgumentException("Can't find operation '$checkUnsavedQualifiedName'")
    // The resolved type must be an OperationResolvedType; any other type also throws.
    val operationType = (_mptContext_.parser.typeForNamed(operation) as? OperationResolvedType)
        ?: throw IllegalArgumentException("Can't type operation '$checkUnsavedQualifiedName'")
    return OperationDeclarationValue(source = null, operation = operation, type = operationType)
}

suspend fun checkUnsaved(_executionContext_: MptExecutionContext): Boolean {
    val value = checkUnsavedOperation(_executionContext_.parser).let { operation ->
        val _parameterValues_ = listOf<Value>()
        // The execution context is cast to EvaluationContext, and an empty value list is passed,
        // so the operation receives no arguments.
        operation.runWithValues(
            context = _executionContext_ as EvaluationContext,
            source = _executionContext_.stack.currentNode,
            values = _parameterValues_
        )
    }
    
    // Whatever value the operation returns is converted with asBoolean.
    return value.asBoolean
}
