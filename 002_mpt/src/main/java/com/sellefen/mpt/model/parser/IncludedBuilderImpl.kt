/*
 * Builds an Included from the collected children, annotations, documentation, uses and elements,
 * naming it with an IdentifierNode at fakeDependencyPosition.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode

class IncludedBuilderImpl(name: String) : AbstractModuleBuilder<Included>(name, "") {
    override fun build(): Included {
        return Included(
            ArrayList(this),
            annotationList,
            Name(IdentifierNode(fakeDependencyPosition, "", name)),
            documentation,
            useList,
            elementList
        )
    }
}
