/*
 * Open Reference node that only stores its child nodes, for subclassing.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

open class NameReference(override val children: List<Node>) : Reference
