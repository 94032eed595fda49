/*
 * Accumulates a parameter while it is parsed, keeping each child in order and annotations in their
 * own list, then builds a Parameter from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ParameterBuilder : Builder, MutableList<Node> by arrayListOf() {
    private val annotationList: MutableList<AnnotationUsage> = arrayListOf()

    var name: Name by property()

    var type: TypeExpression? by optional()

    var expression: Expression? by optional()

    /**
     * A null annotation adds nothing and returns false, so the caller can treat the match as
     * failed.
     */
    fun annotation(annotation: AnnotationUsage?): Boolean {
        if (annotation != null) {
            annotationList.add(annotation)
            add(annotation)
        }
        return annotation != null
    }

    override fun build(): Parameter {
        return Parameter(ArrayList(this), annotationList, name, type, expression)
    }
}
