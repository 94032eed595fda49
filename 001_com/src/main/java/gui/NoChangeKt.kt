/*
 * Finds the gui::noChange operation declaration in the parser and runs it on a state and an
 * operation value. noChangeOperation resolves the declaration and its operation type on every
 * call, and noChange then executes it against the current stack node.
 */
package gui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val noChangeQualifiedName = "gui::noChange"
fun noChangeOperation(
	_mptContext_: MptParserContext,
): OperationDeclarationValue {
	// Both safe casts turn a missing or wrongly kinded declaration into null, so each of those
	// cases ends in the IllegalArgumentException.
	val named = (_mptContext_.parser.named(noChangeQualifiedName)?.node as? Named) as? OperationDeclaration
		?: throw IllegalArgumentException("Can't find operation '$noChangeQualifiedName'")
	val type = (_mptContext_.parser.typeForNamed(named) as? OperationResolvedType)
		?: throw IllegalArgumentException("Can't type operation '$noChangeQualifiedName'")
	return OperationDeclarationValue(null, named, type)
}
suspend fun noChange(
	_executionContext_: MptExecutionContext,
	state: Value,
	op: OperationValue,
): Value {
	// The context's own parser is used for the lookup, and the cast to EvaluationContext throws if
	// the context is not one.
	val noChangeOp = noChangeOperation(_executionContext_.parser)
	return noChangeOp.runWithValues(
		_executionContext_ as EvaluationContext,
		_executionContext_.stack.currentNode,
		listOf(state, op)
	)
}
