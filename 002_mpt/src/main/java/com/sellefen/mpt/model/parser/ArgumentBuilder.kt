/*
 * Collects an argument's child nodes in parse order, along with an optional name and a value
 * expression. build() then copies the children into a new Argument.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

internal class ArgumentBuilder :
    Builder,
    MutableList<Node> by mutableListOf() {

    var name: Reference? by optional()

    var value: Expression by property()

    override fun build(): Argument {
        return Argument(
            this.toMutableList(),
            name,
            value,
        )
    }

}
