/*
 * Holds a parsed parameter: its child nodes, annotations, name, optional type and optional default
 * expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.ast.Node

class Parameter(override val children: List<Node>,
                override val annotations: List<AnnotationUsage>,
                override val name: Name,
                override val type: TypeExpression?,
                override val expression: Expression? = null) : FieldOrParameter, Variable, Annotated {

    /**
     * Kotlin requires this override when several supertypes supply typeWithName; the
     * FieldOrParameter version is chosen.
     */
    override fun typeWithName(context: MptParserContext): TypeWithName {
        return super<FieldOrParameter>.typeWithName(context)
    }
}
