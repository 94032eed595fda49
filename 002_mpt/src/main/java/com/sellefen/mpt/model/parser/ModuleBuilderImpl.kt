/*
 * Turns the name, documentation, annotations, uses and elements gathered by the abstract builder
 * into a plain Module.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode

/**
 * Builds a [Module].
 *
 * @param name Fully qualified name of the module.
 */
open class ModuleBuilderImpl(
    name: String,
    documentation: String
) : AbstractModuleBuilder<Module>(name, documentation) {
    /**
     * The name string becomes a synthetic identifier at fakeDependencyPosition with no leading
     * space.
     */
    override fun build() = Module(
        children = ArrayList(this),
        annotations = annotationList,
        name = Name(
            IdentifierNode(
                position = fakeDependencyPosition,
                previousSpace = "",
                text = name
            )
        ),
        rawDocumentation = documentation,
        uses = useList,
        elements = elementList
    )
}
