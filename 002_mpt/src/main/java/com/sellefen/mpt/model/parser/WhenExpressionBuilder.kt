/*
 * Gathers child nodes in order, keeping cases also in their own list, for build to turn into a
 * WhenExpression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

/**
 * Сборщик [WhenExpression].
 *
 * @see WhenExpression
 */
class WhenExpressionBuilder : Builder, MutableList<Node> by mutableListOf() {
    private val caseList = mutableListOf<WhenCase>()

    /**
     * Returns false and adds nothing on null.
     */
    fun case(value: WhenCase?) = value.also {
        if (value != null) {
            caseList += value
            this += value
        }
    } != null

    override fun build() = WhenExpression(ArrayList(this), caseList)
}
