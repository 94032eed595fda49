/*
 * AST node for a structure type: its child nodes plus its mixins and fields.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Structure(override val children: List<Node>, val mixins: List<TypeReference>, val fields: List<Field>) :
    TypeExpression
