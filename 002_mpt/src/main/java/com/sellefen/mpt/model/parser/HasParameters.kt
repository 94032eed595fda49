/*
 * A sealed marker for nodes that expose parameters; implementations must share this module and
 * package.
 */
package com.sellefen.mpt.model.parser

sealed interface HasParameters {
    val parameters: List<FieldOrParameter>
}
