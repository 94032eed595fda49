/*
 * Holds a constraint expression together with the parameters it refers to, each paired with an
 * optional supplied argument. The label renders the expression with those parameters substituted.
 * That label then names a synthetic boolean-returning operation, built once at construction, which
 * wraps the constraint as an operation declaration.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.booleanStandardType
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationDeclarationBuilder
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.TypeReferenceBuilder
import com.sellefen.mpt.model.parser.reference
import com.sellefen.parser.ast.IdentifierNode

data class FullyResolvedConstrain(
    val parameters: List<Pair<TypeWithName, Argument?>>,
    override val constrain: Expression,
    override val message: Expression?
) : ResolvedConstrain {
    val constrainDummyOperation: OperationDeclaration = let {
        val builder = ModuleBuilderImpl("<constrain>", "")

        // Wrapping the rendered label in backticks makes that text the operation's name, and the
        // position is taken from the constraint expression.
        val nameIdentifier = IdentifierNode(constrain.position, "", "`$label`")
        val name = Name(nameIdentifier)

        val operationBuilder = OperationDeclarationBuilder(builder).apply {
            this.name = name
            returnType = TypeReferenceBuilder().apply {
                type = reference(booleanStandardType.name.identifier)
            }.build()
            body = Hosted(emptyList())
        }
        operationBuilder.build()
    }

    // Renders the constraint with each parameter reference replaced by its argument or default value
    override val label: String
        get() = buildString {
            constrain.textTo(this, false) { _, it ->
                if (it is Reference) {
                    val refText = it.shortenText()
                    // Parameters are matched by name against the reference's shortened text, and
                    // the first match wins. A supplied argument expression takes precedence over
                    // the parameter's default.
                    val parameter = parameters.find { it.first.name == refText }?.let { (type, value) ->
                        (value?.expression ?: type.default)
                    }
                    // If no parameter matches, or it has neither an argument nor a default, the
                    // original reference is kept.
                    parameter ?: it
                } else it
            }
        }
}
