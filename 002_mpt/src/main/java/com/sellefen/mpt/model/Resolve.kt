/*
 * Resolves a reference to the named declaration it points at, using the chain of enclosing tree
 * nodes from the root down to the reference. resolve tries one lookup strategy after another and
 * returns the first hit, or null when none applies, so earlier strategies shadow later ones. The
 * two private helpers serve it: resolveFieldName finds a field inside a resolved type, and
 * resolveInParameters finds a parameter under a given scope.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.ConstrainedType
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.mpt.model.parser.ExternalFile
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.MatchAccess
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.PathReference
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.Use
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StandardResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode
import com.sellefen.utilities.exists
import okio.Path.Companion.toPath

/**
 * Recursive types are unwrapped to their consolidated form and retried. Structured types search
 * all fields and keep only sources that are Named. Operation types search the keys of the
 * context's operationStructureFields. Nodes found here are returned with an empty parent list.
 */
private fun MptParserContext.resolveFieldName(
  resolved: ResolvedType,
  name: String,
): LocatedNode<Named>? = when (resolved) {
  is RecursiveResolvedType -> resolveFieldName(resolved.consolidated, name)
  is StructuredResolvedType -> resolved.allFields.firstOrNull { it.name == name }?.source?.let {
    when (it) {
      is Named -> LocatedNode(it.position, it, emptyList())
      else -> null
    }
  }
  is OperationResolvedType -> operationStructureFields.keys.firstOrNull { it.name.name() == name }?.let {
    LocatedNode(it.position, it, emptyList())
  }
  else -> null
}

private fun MptParserContext.resolveInParameters(
  parameters: List<FieldOrParameter>,
  name: String,
  parent: TreeNode,
  parents: List<TreeNode>,
): LocatedNode<Named>? = parameters.firstOrNull { it.name.name() == name }?.let {
  // Drops trailing parents until the parent itself is last, so [A, B, C] with parent B gives [A,
  // B]. If parent is absent the list becomes empty.
  val list = parents.dropLastWhile { it != parent }
  named(buildFullName(list, it.name.name()))
}

fun MptParserContext.resolve(parents: List<TreeNode>, reference: Reference): LocatedNode<Named>? {
  val name = reference.reference
  // Inside a Use the name is looked up directly, with no scope search.
  if (parents.lastOrNull() is Use) return named(name)
  if (reference is PathReference) {
    val parent = reference.position.path.parent
    val referencePath = name.toPath()

    // A path is first taken relative to the referencing file's directory. An already parsed unit
    // wins, then an existing file at that path, then the reference path as written.
    val absolutePath = parent?.resolve(referencePath)
    val parsed = parsedUnits.firstOrNull { it.path == absolutePath }
    val resolvedPath =
      when {
        parsed != null -> parsed.path
        absolutePath != null && absolutePath.exists -> absolutePath
        referencePath.exists -> referencePath
        else -> null
      }
    return when (resolvedPath) {
      null -> null
      else -> {
        // A synthetic ExternalFile node placed in the resolved file stands in as the target.
        val located = Position(resolvedPath, 0, 1, 1)
        val actualName = Name(IdentifierNode(located, "", name))
        val referenced = ExternalFile(listOf(actualName), actualName)
        LocatedNode(located, referenced, parents)
      }
    }
  }
  if (parents.lastOrNull() is Argument) {
    // The nearest enclosing annotation usage or operation call decides where an argument name
    // belongs.
    val last = parents.lastOrNull { it is AnnotationUsage || it is ReferenceUse && it.isOperationCall }
    return when (last) {
      is ReferenceUse -> {
        namedForReference(last.name)?.let {
          // The argument is first tried as a qualified member of the callee, then as a Named
          // source among the operation type's parameters.
          named(it.fullName() + "." + name) ?: when (val type = typeForNamed(it.node as Named)) {
            is OperationResolvedType -> {
              when (val it = type.parameters.firstOrNull { it.name == name }?.source) {
                is Named -> LocatedNode(it.position, it, emptyList())
                else -> null
              }
            }
            else -> null
          }
        }
      }
      is AnnotationUsage -> {
        (namedForReference(last.annotation)?.node as? Named)?.let {
          val type = typeForNamed(it)
          type?.let { resolveFieldName(it, name) }
        }
      }
      else -> null
    }
  }
  // A name containing "::" is already qualified.
  if (name.contains("::")) return named(name)

  // Applies only when the reference is the field name of the innermost FieldAccess. The field is
  // then looked up in the inferred type of the receiver expression.
  parents.filterIsInstance<FieldAccess>().lastOrNull()?.takeIf { reference == it.use.name }?.let {
    val resolved = inferTypeForExpression(it.expression)
    return resolveFieldName(resolved, name)
  }

  // Scopes are walked outward. For parents [M, F, B] this tries the name under [M, F], then under
  // [M].
  for (i in 1 until parents.size) {
    val current = parents.dropLast(i)
    val node = named(buildFullName(current, name))
    if (node != null) {
      when (node.node) {
        is Variable -> {
          // A variable in the same file is only visible after its declaration; a constant is
          // module-level and visible anywhere
          if (node.node is ConstantDeclaration || node.node.position.path != reference.position.path
            || node.node.endPosition.character <= reference.position.character
          ) return node
        }
        else -> return node
      }
    }
  }
  // Control statements that bind a name are checked innermost first. Each pass searches only the
  // parents before the current statement.
  var forIndex = parents.indexOfLast { it is ControlStatement && it is Named }
  while (forIndex >= 0) {
    val forParents = parents.subList(0, forIndex)
    val forElement = parents[forIndex] as Named
    if (forElement.name.name() == name) {
      val node = named(buildInternalName(forParents, forElement))
      if (node != null) {
        return node
      }
    }
    forIndex = forParents.indexOfLast { it is ControlStatement && it is Named }
  }
  parsed(reference.position.path)?.let {
    // The list is reversed, so later implicit dependencies are tried before earlier ones.
    implicitDependencies(it)?.reversed()?.forEach {
      named("$it::$name")?.let { return it }
    }
  }
  named(name)?.let { return it }
  // Uses the outermost TypeReference, trying the name as a member of that type.
  parents.filterIsInstance<TypeReference>().firstOrNull()?.let {
    namedForReference(it.type)?.let {
      named(it.fullName() + "." + name)?.let { return it }
    }
  }
  // Match accesses are tried innermost first. "this" resolves only inside the match filter, either
  // to the declared type or to the inferred Element type argument.
  val matchIndices = parents.mapIndexedNotNull { index, node -> if (node is MatchAccess) index else null }.reversed()
  for (matchIndex in matchIndices) {
    val matchAccess = parents[matchIndex] as MatchAccess
    if (parents.getOrNull(matchIndex + 1) != matchAccess.filter) continue
    if (name != "this") continue
    matchAccess.type?.type?.let { it ->
      val node = namedForReference(it)
      if (node != null) return node
    }
    val argumentType = inferTypeForExpression(matchAccess.expression)
    when (val element = argumentType.argumentTypes["Element"]) {
      is StructuredResolvedType -> element.qualifiedName?.let { val node = named(it); if (node != null) return node }
      is StandardResolvedType -> named(element.type.name.name())?.let { return it }
      else -> {}
    }
  }
  // Within the outermost constrained type, "this" means the constrained type. Any name that is not
  // resolved here is looked up in its parameters, and that result is returned even when it is
  // null.
  parents.filterIsInstance<ConstrainedType>().firstOrNull()?.let {
    if (name == "this") {
      namedForReference(it.type.type)?.let { return it }
    }
    return resolveInParameters(it.parameters, name, it, parents)
  }

  return null
}
