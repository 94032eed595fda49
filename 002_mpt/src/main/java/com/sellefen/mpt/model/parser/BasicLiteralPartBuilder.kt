/*
 * Collects child nodes and the text, then builds a BasicLiteralPart; build throws if value was
 * never set.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

internal class BasicLiteralPartBuilder : Builder, MutableList<Node> by ArrayList() {
    lateinit var value: String
    override fun build(): BasicLiteralPart = BasicLiteralPart(ArrayList(this), value)
}
