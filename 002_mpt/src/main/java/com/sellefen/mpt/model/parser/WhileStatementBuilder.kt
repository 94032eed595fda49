/*
 * Collects a while loop's condition, child nodes and body statements for build to pass to
 * WhileStatement.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

/**
 * Сборщик [WhileStatement].
 */
class WhileStatementBuilder : Builder, MutableList<Node> by mutableListOf() {
    var expression: Expression by property()
    private val loopList = mutableListOf<Statement>()

    /**
     * Null is skipped and yields false; a statement goes to both lists.
     */
    fun loop(value: Statement?) = value.also {
        if (value != null) {
            loopList += value
            this += value
        }
    } != null

    override fun build() = WhileStatement(ArrayList(this), expression, loopList)
}
