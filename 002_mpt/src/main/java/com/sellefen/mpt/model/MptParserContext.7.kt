package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import java.util.concurrent.CancellationException

// region valuating

class MptParserContext(
    // Supplies the value of a constant declared without an expression.
    private val constantCallback: (constant: ConstantDeclaration) -> Value
) : EvaluationContext {

    internal val declarationValueCache: MutableMap<Declaration, Value> = HashMap()

    internal suspend fun evaluateDeclarations(unit: MptParsedUnit) {
        // A unit with no model evaluates nothing and adds no errors.
        for (decl in unit.model?.declarations ?: emptyList()) {
            when (decl) {
                is ConstantDeclaration -> {
                    // Falls back to unresolved so a missing type doesn't stop the constant from
                    // being evaluated.
                    val type = typeForNamed(decl) ?: unresolved
                    val value = try {
                        val expression = decl.expression
                        val value = if (expression != null) {
                            evaluate(expression)
                        } else {
                            constantCallback(decl)
                        }
                        updateValue(decl, value, type)
                    } catch (ex: ParsingException) {
                        (unit.parser as MptParser).addError(ex.error)
                        NullValue
                    } catch (ex: EvaluationException) {
                        (unit.parser as MptParser).addError(ex.error)
                        NullValue
                    } catch (ex: CancellationException) {
                        // Cancellation must be rethrown before the Throwable catch below, or a
                        // cancelled coroutine would be logged as an evaluation error and the loop
                        // would keep going.
                        throw ex
                    } catch (ex: Throwable) {
                        (unit.parser as MptParser).addError(
                            ParsingError(
                                decl.name.position,
                                decl.name.endPosition,
                                "Evaluation failed: ${ex.message ?: ex::class.simpleName}",
                                field = "Analyze"
                            ))
                        NullValue
                    }
                    // Every constant gets a cache entry, including NullValue when evaluation
                    // failed, so one bad constant doesn't stop the rest of the unit from being
                    // evaluated.
                    declarationValueCache[decl] = value
                }
                is OperationDeclaration -> {
                    val type = typeForNamed(decl)
                    // Only operations whose type resolved to an operation type are cached; other
                    // operations get no entry, but their parameter annotations are still
                    // evaluated.
                    if (type is OperationResolvedType) {
                        declarationValueCache[decl] = OperationDeclarationValue(stack.currentNode,
                            decl,
                            type,
                            null)
                    }
                    for (param in decl.parameters) {
                        evaluateAnnotationUsages(unit, param)
                    }
                }
                is UserTypeDeclaration -> {
                    // check if user type declares a structure to valuate them for its annotations.
                    val type = decl.type
                    if (type is Structure) {
                        for (field in type.fields) {
                            evaluateAnnotationUsages(unit, field)
                        }
                    }
                }
                else -> {}
            }
            // Runs for every declaration kind, after any value for the declaration has been
            // cached.
            evaluateAnnotationUsages(unit, decl)
        }
        unit.model?.let {
            evaluateAnnotationUsages(unit, it)
        }
    }
}

// endregion
