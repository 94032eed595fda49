package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.unresolved

/**
 * A field of a structure or a parameter of an operation.
 */
interface FieldOrParameter : Named, Annotated, Variable {
    /**
     * The written type, or the type of the default when no type is written.
     */
    fun typeWithName(context: MptParserContext): TypeWithName =
        TypeWithName(
            this,
            name.name(),
            context.typeForTypeExpression(type) {
                expression?.let { context.inferTypeForExpression(it) } ?: unresolved
            },
            expression
        )
}
