/*
 * Operation body node that points to its implementation through a Reference path.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ImplementedBy(override val children: List<Node>, val path: Reference): OperationBody
