/*
 * Module subclass that passes every constructor argument to Module and reports isRootModule as
 * false, which only this class can change.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Included(children: List<Node>, annotations: List<AnnotationUsage>, name: Name, rawDocumentation: String, uses: List<Use>, elements: List<ModuleElement>)
    : Module(children, annotations, name, rawDocumentation, uses, elements) {
        override var isRootModule: Boolean = false
            private set
}
