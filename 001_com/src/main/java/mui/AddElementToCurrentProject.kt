/*
 * Calls the model-defined operation mui::addElementToCurrentProject from Kotlin. Each call looks
 * up and types the declaration through the parser. The element and the parent project are then
 * converted to runtime values and passed to the operation in that order.
 */
package mui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val addElementToCurrentProjectQualifiedName = "mui::addElementToCurrentProject"
context(_mptContext_: MptParserContext)
fun addElementToCurrentProjectOperation(): OperationDeclarationValue {
	// Throws IllegalArgumentException when the name is unknown or names something other than an
	// operation declaration; a declaration whose type is not an OperationResolvedType fails the
	// same way.
	val op = (_mptContext_.parser.named(addElementToCurrentProjectQualifiedName)?.node as? OperationDeclaration) ?: throw IllegalArgumentException("Can't find operation '$addElementToCurrentProjectQualifiedName'")
	return OperationDeclarationValue(null, op, ((_mptContext_.parser.typeForNamed(op)) as? OperationResolvedType) ?: throw IllegalArgumentException("Can't type operation '$addElementToCurrentProjectQualifiedName'"))
}
suspend fun addElementToCurrentProject(_executionContext_: MptExecutionContext, element: Element, parent: Project) {
	// The operation lookup needs the parser as its context
	val op = with(_executionContext_.parser) { addElementToCurrentProjectOperation() }
	// The call runs at the stack's current node, with the execution context cast to
	// EvaluationContext; the list keeps element before parent.
	op.runWithValues(_executionContext_ as EvaluationContext, _executionContext_.stack.currentNode, listOf(element.toMpt(_executionContext_.parser), parent.toMpt(_executionContext_.parser)))
}
