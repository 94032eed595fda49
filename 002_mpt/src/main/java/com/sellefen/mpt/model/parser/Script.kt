/*
 * Describes a script: a Module that also takes parameters and carries a list of top-level
 * statements alongside its elements.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Script(
        children: List<Node>,
        annotations: List<AnnotationUsage>,
        name: Name,
        rawDocumentation: String,
        uses: List<Use>,
        override val parameters: List<FieldOrParameter>,
        elements: List<ModuleElement>,
        val statements: List<Statement>
): Module(
        children,
        annotations,
        name,
        rawDocumentation,
        uses,
        elements
), HasParameters {
    /**
     * A script always reports itself as not being a root module.
     */
    override val isRootModule = false
}
