package com.sellefen.mpt.model.parser

/**
 * A named item of a module.
 */
sealed interface Declaration : Named, Annotated, ModuleElement {
    /**
     * The name of the module that declares it.
     */
    val module: String

    val visibility: Visibility

    val qualifiedName: String
        get() = "$module::${name.name()}"

    /**
     * The name of the file it is written in.
     */
    val file: String
        get() = position.path.name
}
