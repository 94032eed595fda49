/*
 * Collects an operation declaration while it is parsed and then builds an OperationDeclaration.
 * The builder is itself the node list: each adder appends its node there in parse order and also
 * records it in a typed list. That node list becomes the declaration's children.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class OperationDeclarationBuilder(val module: ModuleBuilder<*>) : Builder, MutableList<Node> by mutableListOf() {
    private val annotationList: MutableList<AnnotationUsage> = mutableListOf()
    /**
     * Stays Protected unless a visibility keyword is seen.
     */
    private var visibility: Visibility = Visibility.Protected
    var name: Name by property()
    private val typeParameterList: MutableList<TypeParameter> = mutableListOf()
    private val inParameterList: MutableList<FieldOrParameter> = mutableListOf()
    var endParenthesis: TokenNode? by optional()
    var returnType: TypeReference? by optional()
    var body: OperationBody by property()

    /**
     * Null input is ignored, and the result tells the caller whether anything was added;
     * typeParameter and inParameter work the same way.
     */
    fun annotation(value: AnnotationUsage?): Boolean {
        if (value != null) {
            annotationList += value
            add(value)
        }
        return value != null
    }

    fun visibility(node: KeywordNode<Mpt>) {
        add(node)
        // Any keyword other than Public or Private maps to Protected.
        visibility = when (node.keyword) {
            Mpt.Public -> Visibility.Public
            Mpt.Private -> Visibility.Private
            else -> Visibility.Protected
        }
    }

    fun typeParameter(value: TypeParameter?): Boolean {
        if (value != null) {
            typeParameterList += value
            add(value)
        }
        return value != null
    }

    fun inParameter(value: FieldOrParameter?): Boolean {
        if (value != null) {
            inParameterList += value
            add(value)
        }
        return value != null
    }

    /**
     * The node list is copied, so later adds do not change the declaration's children. The typed
     * lists are passed on without copying.
     */
    override fun build(): OperationDeclaration = OperationDeclaration(
        module.name,
        ArrayList(this),
        annotationList,
        visibility,
        name,
        typeParameterList,
        inParameterList,
        endParenthesis,
        returnType,
        body
    )
}
