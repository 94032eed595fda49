/*
 * Contract for builders that produce a Module subtype and expose its name.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder

interface ModuleBuilder<T : Module> : Builder {
    /**
     * Module name.
     */
    val name: String

    override fun build(): T
}
