package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.ReferenceNode
import com.sellefen.parser.ast.TokenNode

import okio.Path.Companion.toPath

// Placeholder position for dependencies that have no source unit.
private val fakeDependencyPosition = Position("<nounit>".toPath(), 0, 1, 1)

public fun hosted(keyword: KeywordNode<Mpt>) = Hosted(listOf(keyword))

/**
 * The path is both a child node and a separate field.
 */
public fun implementedBy(keyword: KeywordNode<Mpt>, path: Reference) =
    ImplementedBy(listOf<ReferenceNode>(keyword, path), path)

public fun variableAssignmentAssigned(
    assignable: Assignable
) = VariableAssignment(listOf(assignable), assignable)

/**
 * Children list mirrors source order; left, operator and right are also kept as direct fields.
 */
public fun binary(left: Expression, operator: Node, right: Expression): BinaryExpression =
    BinaryExpression(listOf(left, operator, right), left, operator, right)

public fun unary(
    operator: Node,
    expression: Expression
): UnaryExpression = UnaryExpression(listOf(operator, expression), operator, expression, )

/**
 * Postfix form: children keep source order (operand first), while the constructor still takes
 * operator before operand, matching the prefix overload.
 */
public fun unary(
    expression: Expression,
    operator: Node
): UnaryExpression = UnaryExpression(listOf(expression, operator), operator, expression, )

public fun fieldAccess(
    expression: Expression,
    access: TokenNode,
    use: ReferenceUse
): FieldAccess =
    FieldAccess(listOf(expression, access, use), expression, access, use)

public fun reference(name: IdentifierNode): Reference = NameReference(listOf(name))
