/*
 * Gathers a constant declaration's parts in parse order, keeping every received node in its own
 * child list. Annotations and the visibility keyword also go into typed state, and build()
 * assembles a ConstantDeclaration from both.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ConstantDeclarationBuilder(val module: ModuleBuilder<*>) : Builder, MutableList<Node> by arrayListOf() {

    private val annotationList = mutableListOf<AnnotationUsage>()
    private var visibility = Visibility.Protected

    /**
     * A null value is skipped and returns false; otherwise the annotation is kept both as data and
     * as a child node.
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
        // Any keyword other than Public or Private is still added as a child but leaves visibility
        // Protected.
        visibility = when (node.keyword) {
            Mpt.Public -> Visibility.Public
            Mpt.Private -> Visibility.Private
            else -> Visibility.Protected
        }
    }

    var name by property<Name>()
    var type by optional<TypeExpression?>()
    var value by optional<Expression?>()
    var hosted by optional<KeywordNode<Mpt>?>()

    /**
     * The children are copied into a new list, and hosted becomes true only when a keyword node
     * was set.
     */
    override fun build(): ConstantDeclaration = ConstantDeclaration(
        module = module.name,
        children = ArrayList(this),
        annotations = annotationList,
        visibility = visibility,
        name = name,
        type = type,
        expression = value,
        hosted = hosted != null
    )
}
