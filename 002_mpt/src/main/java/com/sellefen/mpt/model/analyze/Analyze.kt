/*
 * Runs static checks over a parsed unit and reports each problem by adding a ParsingError to the
 * unit's MptParser. analyzeModule checks the module's use graph for cycles and for test
 * dependencies. analyze is called for each tree node with its ancestor list and dispatches on the
 * node kind to checks for unused or shadowing names, statements with no effect, forbidden
 * assignments, a misplaced break, operation rules, and reference visibility, dependency and
 * annotation warnings. The checks rely on the context lookups dependencies, namedForReference and
 * isNamedUsed for resolved names and usage.
 */
package com.sellefen.mpt.model.analyze

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.MptUnitKind
import com.sellefen.mpt.model.any
import com.sellefen.mpt.model.walk
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.Assignment
import com.sellefen.mpt.model.parser.BreakStatement
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.ExpressionStatement
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.ReplaceStatement
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.parser.VariableDeclaration
import com.sellefen.mpt.model.parser.Visibility
import com.sellefen.mpt.model.parser.WhileStatement
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode

fun MptParserContext.analyzeModule(unit: MptParsedUnit, model: Module) {
	val actualDependencies = dependencies(unit)
	
	// A module found in its own dependency set means a chain of uses leads back to it. The error
	// spans from the first to the last uses clause, or sits at the module position when there are
	// no uses.
	if (unit.name in actualDependencies)
	{
		(unit.parser as MptParser).addError(
			ParsingError(
				start = model.uses.firstOrNull()?.position ?: model.position,
				end = model.uses.lastOrNull()?.endPosition ?: model.position,
				message = "Module contains cyclic use dependencies",
				severity = Severity.Severe,
				phase = "Reference"
			)
		)
	}
	
	// Modules whose names contain "::tests_" may only be depended on by units of kind TestModule.
	if (actualDependencies.any { it.contains("::tests_") } && unit.unit.kind != MptUnitKind.TestModule)
	{
		// Errors go only on direct uses clauses whose module text contains the marker. A
		// dependency matched above that does not appear in model.uses produces no error.
		val uses = model.uses.filter { it.module.shortenText().contains("::tests_") }
		uses.forEach {
			(unit.parser as MptParser).addError(
				ParsingError(
					start = it.position,
					end = it.endPosition,
					message = "Only tests can reference other tests",
					severity = Severity.Severe,
					phase = "Reference"
				)
			)
		}
	}
}

fun MptParserContext.analyze(unit: MptParsedUnit, parents: List<TreeNode>, node: TreeNode) {
	if (node is Declaration && node.visibility == Visibility.Private && !isNamedUsed(node))
	{
		(unit.parser as MptParser).addError(
			ParsingError(
				start = node.name.position,
				end = node.name.endPosition,
				message = "Declaration '${node.name.name()}' is never used",
				severity = Severity.Warning,
				phase = "Analyze"
			)
		)
	}
	
	when (node) {
		is ExpressionStatement -> {
			// The code uses lastOrNull to pick the nearest enclosing operation and block, which
			// treats parents as ordered from the root down to the direct parent.
			val operation = parents.filterIsInstance<OperationDeclaration>().lastOrNull()
			val block = parents.filterIsInstance<Statements>().lastOrNull()
			// The last statement of a loop, or of a block whose value is used, is not required to have an effect
			val checkEffect = (parents.filterIsInstance<ForExpression>().lastOrNull()?.loop?.lastOrNull() == node).not()
					&& parents.filterIsInstance<ReplaceStatement>().lastOrNull()?.loop?.lastOrNull() != node
					&& block?.let {
				// Every statement except the last is checked. The last is checked only when its
				// block is the body of an operation returning Nothing, since otherwise its value
				// is the block's result. With no enclosing Statements, block is null and the check
				// runs.
				val isLastExpression = node == it.statements.lastOrNull()
				val onOperationThatReturnsNothings = operation?.body == it && operation.operationReturnsNothing
				isLastExpression && onOperationThatReturnsNothings || !isLastExpression
			} ?: true
			
			
			if (checkEffect)
			{
				// The whole expression tree is searched, so `a + b` alone warns while `f(a) + b`
				// does not, because of the operation call.
				val doesSomething = node.expression.any {
					it is ControlStatement || (it is ReferenceUse && it.isOperationCall)
				}
				if (!doesSomething)
				{
					(unit.parser as MptParser).addError(
						ParsingError(
							start = node.position,
							end = node.endPosition,
							message = "The statement has no effect",
							severity = Severity.Warning,
							phase = "Analyze"
						)
					)
				}
			}
		}
		
		is Assignment -> {
			// Field and index accesses are stripped down to the root name, so `p.x[0] = 1` is
			// checked against the declaration of p.
			val use = searchRootReference(node.assigned.assignable)
			if (use != null)
			{
				// An unresolved name or any other kind of declaration produces no error here.
				when (namedForReference(use.name)?.node)
				{
					is ConstantDeclaration -> {
						(unit.parser as MptParser).addError(
							ParsingError(
								start = node.position,
								end = node.endPosition,
								message = "Modifying a constant is forbidden",
								severity = Severity.Severe,
								phase = "Analyze"
							)
						)
					}
					
					is FieldOrParameter -> {
						// Only direct reassignment such as `p = 1` is rejected. `p.x = 1` passes
						// because its assignable is a FieldAccess, not a ReferenceUse.
						if (node.assigned.assignable is ReferenceUse)
						{
							(unit.parser as MptParser).addError(
								ParsingError(
									start = node.position,
									end = node.endPosition,
									message = "Modifying a parameter is forbidden",
									severity = Severity.Severe,
									phase = "Analyze"
								)
							)
						}
					}
					
					else -> Unit
				}
			}
		}
		
		is OperationDeclaration -> analyzeOperationDeclaration(node, unit)
		
		is VariableDeclaration -> {
			if (!isNamedUsed(node))
			{
				(unit.parser as MptParser).addError(
					ParsingError(
						start = node.name.position,
						end = node.name.endPosition,
						message = "Variable '${node.name.name()}' is never used",
						severity = Severity.Warning,
						phase = "Analyze"
					)
				)
			}
			
			// The shadowing check compares only against declarations visible through enclosing
			// loops and blocks; see shadowingDeclaration.
			if (shadowingDeclaration(parents, node))
			{
				(unit.parser as MptParser).errors.add(
					ParsingError(
						start = node.name.position,
						end = node.name.endPosition,
						message = "Variable '${node.name.name()}' shadows an other declaration",
						severity = Severity.Warning,
						phase = "Analyze"
					)
				)
			}
		}
		
		is ForExpression -> {
			// The loop variable of a for expression is checked against outer declarations in the
			// same way as a variable declaration.
			if (shadowingDeclaration(parents, node))
			{
				(unit.parser as MptParser).errors.add(
					ParsingError(
						start = node.name.position,
						end = node.name.endPosition,
						message = "Variable '${node.name.name()}' shadows an other declaration",
						severity = Severity.Warning,
						phase = "Analyze"
					)
				)
			}
		}
		
		is Reference -> {
			// Only resolved references are checked; a reference that resolves to nothing produces
			// nothing here.
			val referenced = namedForReference(node)
			if (referenced != null)
			{
				checkVisibility(node, referenced, unit)
				checkDependency(node, referenced, unit)
				checkExperimentalAndDeprecated(node, referenced, unit)
			}
		}
		
		is BreakStatement -> {
			// Any ForExpression or WhileStatement among all ancestors counts, however far up it
			// is. ReplaceStatement is not counted as a loop.
			val insideLoop = parents.count { it is ForExpression || it is WhileStatement } > 0
			if (!insideLoop)
			{
				(unit.parser as MptParser).addError(
					ParsingError(
						start = node.position,
						end = node.endPosition,
						message = "Break is outside of a loop",
						severity = Severity.Severe,
						phase = "Analyze"
					)
				)
			}
		}
		
		else -> Unit
	}
}

/**
 * Scans the ancestors innermost first. An enclosing for expression shadows through its own loop
 * variable or a variable declared directly in its loop body. While loops and blocks shadow only
 * through their direct VariableDeclaration children. A candidate must not be node itself and must
 * have a smaller position.character than node. Declarations inside nested sibling blocks are never
 * considered.
 */
private fun shadowingDeclaration(parents: List<TreeNode>, node: Variable): Boolean {
	val name = node.name.name()
	return parents.reversed().any {
		when (it) {
			is ForExpression -> (it != node && it.name.name() == name)
					|| it.loop.filterIsInstance<VariableDeclaration>().any { declaration ->
				val currentName = declaration.name.name()
				declaration != node && currentName == name && declaration.position.character < node.position.character
			}
			is WhileStatement -> it.loop.filterIsInstance<VariableDeclaration>().any { declaration ->
				val currentName = declaration.name.name()
				declaration != node && currentName == name && declaration.position.character < node.position.character
			}
			is Statements -> it.statements.filterIsInstance<VariableDeclaration>().any { declaration ->
				val currentName = declaration.name.name()
				declaration != node && currentName == name && declaration.position.character < node.position.character
			}
			else -> false
		}
	}
}

/**
 * Returns null for any other expression, such as a call result, so assignments to those get no
 * constant or parameter check.
 */
private fun searchRootReference(expression: Expression): ReferenceUse? {
	return when (expression)
	{
		is ReferenceUse -> expression
		is FieldAccess -> searchRootReference(expression.expression)
		is IndexAccess -> searchRootReference(expression.expression)
		else -> null
	}
}

private fun MptParserContext.analyzeOperationDeclaration(node: OperationDeclaration, unit: MptParsedUnit) {
	val returnType = node.returnType
	// This is an Information hint, not an error. It spans from just after the closing parenthesis,
	// or from the type's start when that parenthesis is absent, to the end of the declared return
	// type.
	if (node.operationReturnsNothing && returnType != null)
	{
		(unit.parser as MptParser).addError(
			ParsingError(
				start = node.endParenthesis?.endPosition ?: returnType.position,
				end = returnType.endPosition,
				message = "Operation '${node.name.name()}' returns Nothing, the declaration is optional",
				severity = Severity.Information,
				phase = "Analyze"
			)
		)
	}
	
	// Documentation made only of whitespace counts as missing.
	if (node.visibility == Visibility.Public && node.rawDocumentation.isBlank())
	{
		(unit.parser as MptParser).addError(
			ParsingError(
				start = node.name.position,
				end = node.name.endPosition,
				message = "Operation '${node.name.name()}' is public but doesn't have documentation",
				severity = Severity.Warning,
				phase = "Analyze"
			)
		)
	}
	
	// Only the first @Initialization annotation is used, and every error below is placed on it.
	val initializeOnly = node.findAnnotations(this, "mpt::Initialization").firstOrNull()
	if (initializeOnly != null)
	{
		when (val body = node.body) {
			is ImplementedBy -> {
				(unit.parser as MptParser).addError(
					ParsingError(
						start = initializeOnly.position,
						end = initializeOnly.endPosition,
						message = "Initialization annotation isn't allowed for implemented by operations",
						severity = Severity.Severe,
						phase = "Analyze"
					)
				)
			}
			
			is Statements -> {
				// Every operation call at any depth in the body must resolve to an
				// OperationDeclaration that itself carries @Initialization. Each offending call
				// adds its own error at the same annotation span, so identical errors can repeat.
				// A call that resolves to nothing or to a non-operation gets the "simple operation
				// calls" error.
				body.statements.forEach {
					it.walk { child ->
						if (child is ReferenceUse && child.isOperationCall)
						{
							val operation = namedForReference(child.name)?.node
							if (operation is OperationDeclaration)
							{
								if (operation.findAnnotations(this, "mpt::Initialization").isEmpty())
								{
									(unit.parser as MptParser).addError(
										ParsingError(
											start = initializeOnly.position,
											end = initializeOnly.endPosition,
											message = "Only @Initialization operation calls are compatible with @Initialization",
											severity = Severity.Severe,
											phase = "Analyze"
										)
									)
								}
							}
							else
							{
								(unit.parser as MptParser).addError(
									ParsingError(
										start = initializeOnly.position,
										end = initializeOnly.endPosition,
										message = "Only simple operation calls are compatible with @Initialization",
										severity = Severity.Severe,
										phase = "Analyze"
									)
								)
							}
						}
					}
				}
			}
			
			else -> Unit
		}
	}
}

/**
 * A private declaration is visible only from the module path of its declaration, which is its path
 * without the last segment. Example: a declaration at [a, b, f] gives modulePath [a, b]. A
 * reference at [a, b, g, x] is allowed; one at [a, c] is rejected.
 */
fun checkVisibility(reference: Reference, referenced: LocatedNode<Named>, unit: MptParsedUnit) {
	val referencedNode = referenced.node
	if (referencedNode is Declaration && referencedNode.visibility == Visibility.Private)
	{
		val modulePath = referenced.path.segments.dropLast(1)
		val correlated = modulePath == reference.position.path.segments.take(modulePath.size)
		
		if (!correlated)
		{
			(unit.parser as MptParser).addError(
				ParsingError(
					start = reference.position,
					end = reference.endPosition,
					message = "Cannot access to '${reference.reference}' it is private",
					severity = Severity.Severe,
					phase = "Reference"
				)
			)
		}
	}
}

fun MptParserContext.checkDependency(reference: Reference, referenced: LocatedNode<Named>, unit: MptParsedUnit) {
	// The innermost Module ancestor of the referenced node decides the owning module. Named nodes
	// with no enclosing Module are never checked.
	val referencedModule = referenced.parents.filterIsInstance<Module>().lastOrNull()
	if (referencedModule != null)
	{
		val referencedModuleName = referencedModule.name.name()
		// References into the unit's own module, or into any module in its dependency set, are
		// accepted.
		if (referencedModuleName != unit.name && !dependencies(unit).contains(referencedModuleName))
		{
			(unit.parser as MptParser).addError(
				ParsingError(
					start = reference.position,
					end = reference.endPosition,
					message = "Reference to '${reference.reference}' isn't declared in uses",
					severity = Severity.Severe,
					phase = "Reference"
				)
			)
		}
	}
}

fun MptParserContext.checkExperimentalAndDeprecated(
	reference: Reference,
	referenced: LocatedNode<Named>,
	unit: MptParsedUnit
) {
	val referencedNode = referenced.node
	if (referencedNode is Annotated)
	{
		// Each matching annotation is evaluated separately, so a node carrying both annotations
		// can report twice for one reference.
		referencedNode.findAnnotations(this, "mpt::Experimental", "mpt::Deprecated").forEach {
			val values = valueForAnnotation(it)?.second as StructureValue?
			val message = values?.valueAt("message")?.asStringOrNull
			// The severity string must match a Severity entry name exactly. For example, "Severe"
			// gives Severity.Severe, while "severe" or a missing value falls back to Warning.
			val severity = values?.valueAt("severity")?.asStringOrNull?.let { v ->
				Severity.entries.firstOrNull { it.name == v }
			} ?: Severity.Warning
			
			// An annotation without a message string reports nothing.
			if (message != null)
			{
				(unit.parser as MptParser).addError(
					ParsingError(
						start = reference.position,
						end = reference.endPosition,
						message = message,
						severity = severity,
						phase = "Analyze"
					)
				)
			}
		}
	}
}
