package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.mptModuleName
import com.sellefen.parser.ast.Node

/**
 * Module AST node.
 */
open class Module(
    override val children: List<Node>,
    override val annotations: List<AnnotationUsage>,
    override val name: Name,
    override val rawDocumentation: String,
    val uses: List<Use>,
    val elements: List<ModuleElement>
) : Named, Annotated {
    /**
     * Only the module short name.
     * For example, if module name is `foo::bar::baz`, the short name is `baz`
     */
    val shortName: String = name.name().split("::").last()

    /**
     * Is this module the base root module
     */
    open val isRootModule = true

    /**
     * The list of implicit dependencies for a given module.
     */
    val implicitDependencies: Set<String> = buildSet {
        add("<std>")
        val actualName = name.name()
        // Every module except the mpt module itself implicitly depends on it.
        if (actualName != mptModuleName) {
            add(mptModuleName)
        }
        val fragments = actualName.split("::")
        // Adds each proper prefix of the name: `foo::bar::baz` yields `foo` and `foo::bar`. A
        // single-fragment name adds none.
        for (i in 0..fragments.size - 2) {
            add(fragments.take(i + 1).joinToString("::"))
        }
        // Implicit uses also appear in declaredDependencies, which keeps every use.
        uses.filter { it.implicit }.forEach { add(it.module.shortenText()) }
    }

    /**
     * The list of all manually declared dependencies.
     */
    val declaredDependencies: Set<String> = uses.map {
        it.module.shortenText()
    }.toSet()

    val includes: List<Include> = elements.filterIsInstance<Include>()

    val declarations: List<Declaration> = elements.filterIsInstance<Declaration>()
}
