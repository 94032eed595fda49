/*
 * Collects a field's parsed parts and turns them into a Field. The builder is itself the child
 * node list, backed by an ArrayList. annotation() records each annotation separately and also
 * appends it to that list, so annotations keep their place among the other children.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

/**
 * Keeps track of the annotationList of a field.
 */
class FieldBuilder : Builder, MutableList<Node> by ArrayList() {
    private val annotationList = mutableListOf<AnnotationUsage>()

    var recursive: KeywordNode<Mpt>? by optional()
    var name: Name by property()
    var type: TypeExpression? by optional()
    var expression: Expression? by optional()

    /**
     * Adds the [value] to the list of annotationList.
     */
    fun annotation(value: AnnotationUsage?): Boolean {
        if (value != null) {
            annotationList += value
            add(value)
        }

        // A null value changes nothing and returns false.
        return value != null
    }

    /**
     * Children are copied at build time, so later changes to the builder don't reach the built
     * Field.
     */
    override fun build(): Field = Field(
        children = ArrayList(this),
        annotations = annotationList,
        recursive = recursive,
        name = name,
        type = type,
        expression = expression
    )
}
