/*
 * Shortcut constructors for parser AST nodes: each helper lists the children in source order and
 * also passes the same nodes as typed fields, so no builder is needed.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.ReferenceNode
import com.sellefen.parser.ast.TokenNode

import okio.Path.Companion.toPath

// Placeholder position for dependencies that have no source unit.
internal val fakeDependencyPosition = Position("<nounit>".toPath(), 0, 1, 1)

public fun hosted(keyword: KeywordNode<Mpt>) = Hosted(listOf(keyword))

/**
 * The path is both the second child and the typed field.
 */
public fun implementedBy(keyword: KeywordNode<Mpt>, path: Reference) =
    ImplementedBy(listOf<ReferenceNode>(keyword, path), path)

public fun variableAssignmentAssigned(
    assignable: Assignable
) = VariableAssignment(listOf(assignable), assignable)

public fun Expression.binary(operator: Node, right: Expression): BinaryExpression =
    BinaryExpression(listOf(this, operator, right), this, operator, right)

public fun Node.unary(
    expression: Expression
): UnaryExpression = UnaryExpression(listOf(this, expression), this, expression, )

/**
 * Postfix form: the children put the expression before the operator, yet the constructor still
 * takes the operator first, matching the prefix helper above.
 */
public fun Expression.unary(
    operator: Node
): UnaryExpression = UnaryExpression(listOf(this, operator), operator, this, )

public fun Expression.fieldAccess(
    access: TokenNode,
    use: ReferenceUse
): FieldAccess =
    FieldAccess(listOf(this, access, use), this, access, use)

public fun reference(name: IdentifierNode): Reference = NameReference(listOf(name))
