/*
 * Holds a parsed operation declaration as both its ordered child nodes and its typed parts, and
 * can render its header text from those nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.nothingStandardType
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class OperationDeclaration(
    override val module: String,
    override val children: List<Node>,
    override val annotations: List<AnnotationUsage>,
    override val visibility: Visibility,
    override val name: Name,
    override val typeParameters: List<TypeParameter>,
    override val parameters: List<FieldOrParameter>,
    val endParenthesis: TokenNode?,
    val returnType: TypeReference?,
    val body: OperationBody
) : ParametricDeclaration, HasParameters {

    // Text of the declaration without its body
    override fun shortenText(root: Boolean): String {
        val builder = StringBuilder()
        // Filtering uses equality, so only the body node is dropped; the flag passed to textTo is
        // false for the first remaining node and true for every later one.
        children.filter { it != body }.forEachIndexed { index, node ->
            node.textTo(builder, index > 0)
        }
        return builder.toString()
    }

    /**
     * True when there is no return type or its rendered text matches the standard nothing type's
     * text, so the comparison works on text rather than identity.
     */
    val operationReturnsNothing: Boolean
        get() = returnType == null || returnType.shortenText() == nothingStandardType.shortenText()
}
