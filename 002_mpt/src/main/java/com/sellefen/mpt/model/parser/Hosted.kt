/*
 * An operation body that holds child nodes and no other data.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Hosted(override val children: List<Node>): OperationBody
