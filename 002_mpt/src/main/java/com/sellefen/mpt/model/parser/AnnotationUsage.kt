/*
 * Holds one parsed annotation use: child nodes, optional scope, referenced annotation, type
 * arguments and arguments.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class AnnotationUsage(
  override val children: List<Node>,
  val scope: TokenNode?,
  val annotation: Reference,
  val typeArguments: List<TypeReference>,
  val arguments: List<Argument>
) : Documented
