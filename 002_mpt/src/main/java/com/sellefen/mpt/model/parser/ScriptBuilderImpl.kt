/*
 * Builds a Script on top of the shared module builder, which supplies the annotations, uses and
 * elements. Each parameter or statement is stored in its own typed list and also in the ordered
 * child list, so the children keep source order.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode

class ScriptBuilderImpl(
        name: String
):
        AbstractModuleBuilder<Script>(name, "")
{
    private val parameterList: MutableList<FieldOrParameter> = mutableListOf()
    private val statementsList: MutableList<Statement> = mutableListOf()

    @Suppress("unused")
    fun parameter(value: FieldOrParameter?): Boolean {
        value?.let {
            parameterList.add(value)
            add(value)
        }
        return value != null
    }

    /**
     * A null statement adds nothing and yields false.
     */
    fun statement(value: Statement?): Boolean {
        value?.let {
            statementsList.add(value)
            add(value)
        }
        return value != null
    }

    /**
     * The plain name string becomes a Name through an IdentifierNode at fakeDependencyPosition,
     * and the raw documentation passed on is empty.
     */
    override fun build() = Script(
            ArrayList(this),
            annotationList,
            Name(IdentifierNode(
                    fakeDependencyPosition,
                    "",
                    name
            )),
            "",
            useList,
            parameterList,
            elementList,
            statementsList
    )
}
