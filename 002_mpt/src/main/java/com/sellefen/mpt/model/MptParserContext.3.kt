package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Field
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ast.Node
import com.sellefen.utilities.exists
import com.sellefen.utilities.readText
import com.sellefen.utilities.startsWith
import okio.Path
import okio.Path.Companion.toPath

class MptParserContext() : EvaluationContext {

    @Volatile
    var unitsMap: Map<Path, MptParsedUnit> = emptyMap()
    private val modifiedUnitSinceLastCheck: MutableSet<MptParsedUnit> = mutableSetOf()
    val namedCache: MutableMap<String, LocatedNode<Named>> = mutableMapOf()
    val referenceCache: MutableMap<Reference, LocatedNode<Named>> = mutableMapOf()
    val typeCache: MutableMap<TypeExpression, ResolvedType> = mutableMapOf()

    private val emptyStructuredLiteralCache: MutableMap<StructuredLiteral, ResolvedType> = mutableMapOf()
    val resolvedArgumentTypes: MutableMap<ReferenceUse, Map<String, ResolvedType>> = mutableMapOf()
    val namedTypeCache: MutableMap<Named, ResolvedType> = mutableMapOf()

    val declarationValueCache: MutableMap<Declaration, Value> = mutableMapOf()
    val annotationValueCache: MutableMap<AnnotationUsage, Pair<AnnotationDeclaration, StructureValue>> = mutableMapOf()

    val usedNamedCache: MutableSet<Named> = mutableSetOf()
    val fieldReferenceCache: MutableMap<FieldLiteral, FieldOrParameter> = mutableMapOf()
    private val dependenciesCache: MutableMap<MptParsedUnit, Set<String>> = mutableMapOf()
    private val implicitDependenciesCache: MutableMap<MptParsedUnit, Set<String>> = mutableMapOf()
    private val recursiveFields: MutableMap<TypeReference, RecursiveResolvedType> = mutableMapOf()

    fun typeForNamed(named: Named?): ResolvedType? {
        return named?.let { namedTypeCache[it] }
    }

    fun namedForReference(reference: Reference?): LocatedNode<Named>? {
        return reference?.let { referenceCache[it] }
    }

    fun registerFieldSource(literal: FieldLiteral, source: FieldOrParameter) {
        fieldReferenceCache[literal] = source
    }

    fun getFieldSource(literal: FieldLiteral): FieldOrParameter? {
        return fieldReferenceCache[literal]
    }

    fun referencesForDeclaration(identifier: Named): List<Reference> {
        // Linear scan over all resolved references.
        return referenceCache.filterValues { it.node == identifier }.keys.toList()
    }

    fun isNamedUsed(named: Named) = named in usedNamedCache

    fun registerRecursiveField(type: TypeReference, argumentTypes: Map<String, ResolvedType>): RecursiveResolvedType {
        // One instance per TypeReference. argumentTypes from later calls are ignored.
        return recursiveFields.getOrPut(type) {
            RecursiveResolvedType(type, type.nullable, argumentTypes)
        }
    }

    // Units handling
    fun addFile(path: Path): MptParsedUnit {
        return addUnit(mptUnit(path, path.readText()))
    }

    fun addUnit(unit: MptUnit): MptParsedUnit {
        var existing = parsed(unit.path)
        // Unchanged content reuses the parsed unit, and it is not marked modified.
        return if (unit.content != existing?.unit?.content) {
            // Stale cache entries and included units of the old version are removed before the new
            // content is parsed.
            if (existing != null) removeUnit(unit.path)
            existing = unit.parse()
            // unitsMap is replaced by a new map rather than mutated, so readers of the volatile
            // field see either the old or the new map.
            unitsMap += existing.path to existing
            modifiedUnitSinceLastCheck.add(existing)
            registerNames(existing)
            existing.includes.forEach {
                // Missing include files are skipped silently.
                if (it.exists) {
                    addUnit(mptUnit(it, it.readText()))
                }
            }

            existing
        } else existing!!
    }

    private fun <N : Node> Map<*, LocatedNode<N>>.clearCacheForValue(path: Path) {
        // Keys are collected first so entries are not removed while the map is being iterated.
        val keys = filter { it.value.node.position.path == path }.keys
        // namedCache is keyed by plain name, so entries are matched on the position of the stored
        // node.
        keys.forEach { (this as MutableMap<Any?, LocatedNode<N>>).remove(it) }
    }

    private fun <N : Node> MutableMap<N, *>.clearCacheForKey(path: Path) {
        val keys = this.keys.filter { it.position.path == path }
        keys.forEach { remove(it) }
    }

    fun removeUnit(path: Path) {
        val existing = unitsMap[path]
        // Dropping the path from unitsMap before recursing into includes ends include cycles,
        // because a revisited path is no longer found.
        if (existing != null) unitsMap -= path
        existing?.model?.includes?.forEach {
            val includePath = it.path.reference.toPath()
            // Include paths are resolved against the including unit's folder, or used as given
            // when the unit has no parent.
            val path = existing.path.parent?.resolve(includePath) ?: includePath
            removeUnit(path)
        }
        // A removed unit is still recorded as modified, so the next refresh re-resolves the units
        // that depended on it.
        if (existing != null) modifiedUnitSinceLastCheck.add(existing)
        namedCache.clearCacheForValue(path)
        referenceCache.clearCacheForKey(path)
        typeCache.clearCacheForKey(path)
        namedTypeCache.clearCacheForKey(path)
        emptyStructuredLiteralCache.clearCacheForKey(path)
        declarationValueCache.clearCacheForKey(path)
        annotationValueCache.clearCacheForKey(path)
        usedNamedCache.filter { it.position.path == path }.forEach { usedNamedCache.remove(it) }
        fieldReferenceCache.clearCacheForKey(path)
    }

    fun addFolder(path: Path) {
        // Only module.mpt is loaded. Other files come in through its includes.
        val moduleFile = path.resolve("module.mpt")
        if (moduleFile.exists) {
            addFile(moduleFile)
        }
    }

    fun removeFolder(path: Path) {
        // Iterates a filtered copy, so removeUnit replacing unitsMap does not disturb the loop.
        unitsMap
            .filterKeys { it.startsWith(path) }
            .forEach { (it, _) -> removeUnit(it) }
    }

    private fun registerNames(unit: MptParsedUnit) {
        unit.model?.walkNamedWithContext { parents: List<Any>, named: Named ->
            val parent = with(parents) {
                last().let {
                    when (it) {
                        is Operation -> parents.subList(0, parents.size - 1).last { parent -> parent is StructuredLiteral }
                        is StructureOperation -> parents.subList(0, parents.size - 1).last { parent -> parent is StructuredLiteral }
                        is HiddenField -> null
                        else -> it
                    }
                }
            }

            when {
                parent is ArgumentDefinition -> {
                    val tree = parents.asSequence()
                        .dropWhile { it === parent }
                        .drop(1)
                        .mapNotNull {
                            when (it) {
                                is Member -> it.name
                                is AnyReference -> it
                                else -> null
                            }
                        }
                        .toList()
                        .takeLastWhile {
                            // Keeps the trailing entries up to the last Named that has no type
                            // annotation.
                            it !is Named || it.node.getFirstTypeAnnotation() != null
                        }
                    unit.namedPerFileCache[named.node] =
                        ArgumentDefinitionPerFileCache(parent, unit.path, tree)
                }
                named is FieldOrParameter && named.value is StandardType -> {
                    namedCache[named.name.image] = named.node.position.nodeOf(named)
                    unit.namedPerFileCache[named.node] = TypeDeclarationPerFileCache((named.value as StandardType).node)
                }
                named is TypeDeclaration -> {
                    namedCache[named.name?.image ?: run {
                        operationForNamed(this, unit, parents as List<Any?>, named)?.name?.image
                    } ?: return@walkNamedWithContext] = named.node.position.nodeOf(named)
                    unit.namedPerFileCache[named.node] = TypeDeclarationPerFileCache(named.node)
                }
                named is Named -> {
                    var name: String = named.name.image
                    var parents = parents
                    // Fields of the model's own type get a "_member" suffix so they don't
                    // overwrite a top-level name in namedCache.
                    if (parents.isNotEmpty() && parents.last() is Field && parents.contains(unit.model!!.type)) {
                        name = "${name}_member"
                        parents = parents.split { parent -> parent == unit.model!!.type }.first()
                    }

                    // namedCache is keyed by name only, so a later name replaces an earlier one.
                    namedCache[name] = named.node.position.nodeOf(named)
                    val dOp = deployOperationForNamed(this, unit, parents, named)
                    val op = operationForNamed(this, unit, parents, named)
                    unit.namedPerFileCache[named.node] = NamedPerFileCache(parent, unit.path, dOp?.node ?: op?.node)
                }
            }
        }
    }

    suspend fun refreshReferencesAndTypes() {
        // prepare for reference resolution
        val concernedList = concernedUnits(modifiedUnitSinceLastCheck)

        // resolve references
        clearCaches(concernedList)
        resolveReferenceAndTypes(concernedList)
        // Cleared only after resolution completes. If resolution throws, the same units are
        // retried next time.
        modifiedUnitSinceLastCheck.clear()
    }

    suspend fun forceRefreshAllReferencesAndTypes() {
        // prepare for reference resolution
        referenceCache.clear()
        typeCache.clear()
        emptyStructuredLiteralCache.clear()
        resolvedArgumentTypes.clear()
        namedTypeCache.clear()
        // Standard types and operation structure fields are not tied to any unit, so they are put
        // back after the clear.
        mptStandardTypes.forEach { (type, resolved) ->
            namedTypeCache[type] = resolved
        }

        operationStructureFields.forEach { (field, resolved) ->
            namedTypeCache[field] = resolved
        }
        declarationValueCache.clear()
        annotationValueCache.clear()
        usedNamedCache.clear()
        fieldReferenceCache.clear()
        dependenciesCache.clear()
        implicitDependenciesCache.clear()
        // resolve references
        resolveReferenceAndTypes(parsedUnits)
        modifiedUnitSinceLastCheck.clear()
    }

    private fun clearCaches(units: Collection<MptParsedUnit>) {
        units.forEach {
            val path = it.unit.path
            referenceCache.clearCacheForKey(path)
            typeCache.clearCacheForKey(path)
            emptyStructuredLiteralCache.clearCacheForKey(path)
            resolvedArgumentTypes.clearCacheForKey(path)
            namedTypeCache.clearCacheForKey(path)
            declarationValueCache.clearCacheForKey(path)
            annotationValueCache.clearCacheForKey(path)
            usedNamedCache.removeAll { named -> named.position.path == path }
            fieldReferenceCache.clearCacheForKey(path)
            // Dependency caches are keyed by unit, not by path.
            dependenciesCache.remove(it)
            implicitDependenciesCache.remove(it)
        }
    }
}
