package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.resolveTypeForTypeExpression
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ast.TreeNode
import okio.Path
import java.util.concurrent.ConcurrentHashMap

class MptParserContext : EvaluationContext {

    @Volatile
    private var unitsMap: MutableMap<Path, MptParsedUnit> = ConcurrentHashMap()
    private val referenceCache: MutableMap<Reference, LocatedNode<Named>> = HashMap()
    private val typeCache: MutableMap<TypeExpression, ResolvedType> = HashMap()
    private val namedTypeCache: MutableMap<Named, ResolvedType> = HashMap()
    private val recursiveFields: MutableMap<TypeReference, RecursiveResolvedType> = HashMap()


    /**
     * Returns the units that share a parent directory with a modified unit
     * or depend on one of the modified units.
     */
    private fun concernedUnits(modified: Collection<MptParsedUnit>): List<MptParsedUnit> {
        return unitsMap.values.filter { parsed -> modified.any { it.path.parent == parsed.path.parent } || dependsOnOneOf(parsed, modified) }
    }

    private fun dependsOnOneOf(parsed: MptParsedUnit, modified: Collection<MptParsedUnit>): Boolean {
        return dependencies(parsed).any { dep -> modified.any { it.name == dep } }
    }

    private fun fixPointCount(): Int {
        // This counts cache entries, not values, so replacing an entry's value leaves it
        // unchanged.
        val main = referenceCache.size + namedTypeCache.size + typeCache.size
        // Recursive fields add to the count only once resolved, so resolving one counts as
        // progress.
        val recursive = recursiveFields.values.count { it.resolved != unresolved }
        return main + recursive
    }

    private suspend fun resolveReferenceAndTypes(units: List<MptParsedUnit>) {
        val originalSortedByDependencies = units.sortedByDependencies()
        val sorted = originalSortedByDependencies.toMutableList()

        // Repeat the resolution passes until no cache grows any more
        var fixPoints = fixPointCount()
        // The loop stops once a whole round leaves fixPointCount unchanged; a round that only
        // overwrites existing entries does not count as progress.
        do {
            val current = fixPoints
            // Errors are cleared at the start of every round, so only errors from the last round
            // remain.
            sorted.forEach {
                it.parser.clearErrors("Reference")
                it.parser.clearErrors("Type")
            }
            // Starts with every unit; a unit leaves the set as soon as any of its passes grows the
            // count.
            val noChanges = sorted.toMutableSet()
            sorted.forEach {
                val before = fixPointCount()
                it.resolveReferencesPass()
                if (before != fixPointCount()) noChanges -= it
            }
            sorted.forEach {
                val before = fixPointCount()
                it.resolveTypeExpressionsPass()
                if (before != fixPointCount()) noChanges -= it
            }
            sorted.forEach {
                val before = fixPointCount()
                it.resolveNamedTypesPass()
                if (before != fixPointCount()) noChanges -= it
            }
            resolveRecursiveFields()
            // Only leading units are dropped, so every unit after the first one that still changed
            // is passed over again next round.
            while (sorted.firstOrNull()?.let { it in noChanges } == true) sorted.removeFirst()
            fixPoints = fixPointCount()
        } while (fixPoints != current)

        // After the fixed point, every unit is verified and evaluated once in dependency order,
        // including units dropped from sorted.
        originalSortedByDependencies.forEach {
            it.parser.clearErrors("Analyze", "Evaluation")
            verify(it)
            evaluateDeclarations(it)
        }
    }

    private fun resolveRecursiveFields() {
        // Iterating a filtered copy lets resolution add entries to recursiveFields; those are
        // handled next round.
        val unresolvedFields = recursiveFields.filter { (_, value) -> value.resolved == unresolved }
        unresolvedFields.forEach { (_, recursive) ->
            recursive.resolved = typeForTypeExpression(recursive.referenced as TypeExpression)
        }
    }

    private fun MptParsedUnit.resolveReferencesPass() =
        model?.let { resolveReferencesPass(it, parser) }

    fun resolveReferencesPass(node: TreeNode, lexer: MptParser?) {
        node.walkReferenceWithContext { parents, reference ->
            val owningParents: List<UserTypeDeclaration> =
                parents.filterIsInstance<UserTypeDeclaration>()
                    .sortedWith { d1, d2 ->
                        when {
                            d1 == d2 -> 0
                            // Subtypes sort before their supertypes; unrelated declarations
                            // compare equal, and the stable sort keeps them in walk order.
                            inheritsFrom(d1, d2) -> -1
                            inheritsFrom(d2, d1) -> 1
                            else -> 0
                        }
                    }
                    .toList()

            referenceCache[reference] =
                reference.resolve(owningParents) ?: return@walkReferenceWithContext
            lexer?.clearErrors(phase = "Reference", token = reference.token)
        }
    }

    private fun inheritsFrom(userTypeDeclaration: UserTypeDeclaration, parent: UserTypeDeclaration): Boolean {
        // A declaration is not its own subtype, so the comparator never orders a declaration
        // against itself.
        if (userTypeDeclaration == parent) return false
        if (userTypeDeclaration.superTypes.any { it is TypeReference && it.referenced == parent }) return true
        if (userTypeDeclaration.superTypes.any { superType ->
                superType is TypeReference &&
                    (superType.referenced as? UserTypeDeclaration)?.let { inheritsFrom(it, parent) } == true
            }) return true
        return false
    }

    fun resolveVariable(
        variable: Variable,
        argumentTypes: Map<String, ResolvedType>,
        recursionDetection: List<TypeExpression> = emptyList(),
        inferExpression: Boolean = true,
    ): ResolvedType {
        variable.type?.let {
            // A declared type takes priority; inference is tried only when it resolves to null.
            resolveTypeForTypeExpression(this, it, argumentTypes, recursionDetection)?.let { return it }
        }
        val expression = variable.expression
        return (expression?.let { if (inferExpression) inferTypeForExpression(this, it) else null })
            ?: unresolved
    }

    private fun MptParsedUnit.resolveTypeExpressionsPass() {
        model?.walk(true) { node ->
            if (node is TypeExpression) {
                typeForTypeExpression(node)
            }
        }
    }

    private fun registerTypeForNamed(named: Named, type: ResolvedType) {
        if (named is UserTypeDeclaration && type is StructuredResolvedType) {
            // A structured type is stored as a copy named after the declaration's qualified name.
            namedTypeCache[named] = type.copy(named.qualifiedName)
        } else {
            namedTypeCache[named] = type
        }
    }
}
