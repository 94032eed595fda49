/*
 * Accumulates a user type declaration from parser callbacks. Annotations, the visibility keyword
 * and type parameters go into the child list and into typed fields, and build combines them with
 * the owning module's name.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class UserTypeDeclarationBuilder(val module: ModuleBuilder<*>): Builder, MutableList<Node> by mutableListOf() {

    private val annotationList = mutableListOf<AnnotationUsage>()
    /**
     * Stays Protected unless a Private or Public keyword is seen.
     */
    private var visibility = Visibility.Protected
    var name by property<Name>()
    private val typeParameterList = mutableListOf<TypeParameter>()
    var type by property<TypeExpression>()

    /**
     * The Boolean reports whether anything was added; null adds nothing.
     */
    fun annotation(value: AnnotationUsage?): Boolean {
        if(value != null) {
            annotationList.add(value)
            add(value)
        }
        return value != null
    }

    fun visibility(node: KeywordNode<Mpt>) {
        add(node)
        // Keywords other than Private and Public fall back to Protected.
        visibility = when(node.keyword) {
            Mpt.Private -> Visibility.Private
            Mpt.Public -> Visibility.Public
            else -> Visibility.Protected
        }
    }

    fun typeParameter(value: TypeParameter?): Boolean {
        if(value != null) {
            typeParameterList.add(value)
            add(value)
        }
        return value != null
    }


    /**
     * toMutableList copies the children; the other two lists are handed over uncopied.
     */
    override fun build(): UserTypeDeclaration {
        return UserTypeDeclaration(
            this.module.name,
            this.toMutableList(),
            annotationList,
            visibility,
            name,
            typeParameterList,
            type
        )
    }
}
