/*
 * Loads MPT source files into parsed units, resolves their references and types, and evaluates
 * their top-level declarations, while acting as the evaluation context for that initialization.
 * Units enter through addFile or addUnit, which parse them, register their named nodes and mark
 * them modified. A later refreshReferencesAndTypes picks the affected units, empties their cache
 * entries and repeats reference, type-expression and named-type passes until no cache grows. Only
 * then are those units verified and their constants, operations and annotations evaluated into
 * value caches. All units share the node-keyed caches, which are purged by file path when a unit
 * is removed or re-parsed, so adding or removing units must be followed by a refresh before the
 * caches answer for them.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.EvaluationStack
import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.exe.hosted.hostedConstants as internalHostedConstants
import com.sellefen.mpt.exe.hosted.initializationHostedOperations
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asStringListOrNull
import com.sellefen.mpt.exe.value.structure
import com.sellefen.mpt.model.analyze.analyzeModule
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Field
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.Include
import com.sellefen.mpt.model.parser.Included
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.ModuleElement
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.ReplaceStatement
import com.sellefen.mpt.model.parser.Script
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.UnresolvedType
import com.sellefen.mpt.model.type.checkTypeParameters
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.resolveAnnotationType
import com.sellefen.mpt.model.type.resolveOperationType
import com.sellefen.mpt.model.type.resolveTypeForTypeExpression
import com.sellefen.mpt.model.type.typeForVariable
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.walkWithContext
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.readText
import com.sellefen.utilities.startsWith
import kotlin.coroutines.cancellation.CancellationException
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Holds every parsed unit and all resolution caches for a set of source directories. paths is
 * scanned for module folders, binPaths and tmpPath are exposed through EvaluationContext, and
 * hostedConstants supplies values for constants declared without an expression. The companion's
 * new function builds an instance and loads the sources.
 */
class MptParserContext(
    val paths: List<Path> = emptyList(),
    override val binPaths: List<Path> = emptyList(),
    override val tmpPath: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
    val eventConsumer: suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
    val hostedConstants: Map<String, Value> = mapOf(),
) : EvaluationContext {
    // The stack receives this context, so evaluations started here look up references, values and
    // hosted operations through the methods of this class.
    override val stack = EvaluationStack(this)

    // The builder is passed on without being called, so the event object is only built if the
    // consumer invokes it; the default consumer ignores both arguments.
    override suspend fun postEvent(flag: EventFlag, eventBuilder: () -> ExecutionEvent) {
        eventConsumer(flag, eventBuilder)
    }

    // Computed once at construction: every child entry of each given directory gets "module.mpt"
    // appended and only existing files are kept, so a module folder created later is not seen
    // here. toSet().toList() drops duplicates and keeps first-seen order. resolveModulePath and
    // initializeProvided read this list.
    private val initialModulesPaths = paths
        .filter { it.isDirectory }
        .flatMap { FS.list(it) }
        .map { it.resolve("module.mpt") }
        .filter { FS.exists(it) }
        .toSet()
        .toList()

    /**
     * MPT units parsed so far, indexed by their file path.
     *
     * The map is replaced as a whole rather than modified in place.
     */
    // The map is replaced as a whole rather than mutated, so @Volatile lets other threads see the
    // newest snapshot.
    @Volatile
    private var unitsMap: Map<Path, MptParsedUnit> = emptyMap()

    // Units added, re-parsed or removed since the last refreshReferencesAndTypes; that call uses
    // them to choose the units to re-resolve and then empties the set.
    private val modifiedUnitSinceLastCheck = mutableSetOf<MptParsedUnit>()

    /** Named declarations indexed by their internal name. */
    private val namedCache = mutableMapOf<String, LocatedNode<Named>>()
        .apply {
            // Seeded with the standard types and the operation structure fields, the latter under
            // an "op_" prefix, all attributed to mptStandardUnit; a user declaration whose built
            // internal name equals one of these keys is reported as a duplicate by registerName.
            mptStandardTypes.forEach { (t, _) -> this[t.name.name()] = LocatedNode(mptStandardUnit, t, emptyList()) }
            operationStructureFields.forEach { (f, _) -> this["op_${f.name.name()}"] = LocatedNode(mptStandardUnit, f, emptyList()) }
        }

    // Maps each reference node to the declaration it resolved to. resolveReference only handles
    // references absent from this map, so entries must be purged by clearCaches, removeUnit or a
    // forced refresh before a changed reference can resolve anew.
    private val referenceCache = mutableMapOf<Reference, LocatedNode<Named>>()
    /** Explicit type expressions resolved to model types, indexed by expression. */
    private val typeCache = mutableMapOf<TypeExpression, ResolvedType>()
    /** Types inferred for anonymous structured literals, indexed by literal. */
    private val emptyStructuredLiteralCache = mutableMapOf<StructuredLiteral, ResolvedType>()
    /** Concrete argument types for generic operation calls, indexed by call. */
    private val resolvedArgumentTypes = mutableMapOf<ReferenceUse, Map<String, ResolvedType>>()
    // Resolved type per named node. The standard entries seeded here are put back by
    // forceRefreshAllReferencesAndTypes after it clears the map; all other entries come from
    // registerTypeForNamed during the named-type pass.
    private val namedTypeCache = mutableMapOf<Named, ResolvedType>()
        .apply {
            mptStandardTypes.forEach { (n, t) -> this[n] = t }
            operationStructureFields.forEach { (n, t) -> this[n] = t }
        }
    // Value of each evaluated declaration, filled by evaluateDeclarations; a constant whose
    // evaluation failed is stored as NullValue rather than left out.
    private val declarationValueCache = mutableMapOf<Declaration, Value>()
    // Evaluated annotation usages: the annotation declaration paired with the structure built from
    // its arguments and defaults.
    private val annotationValueCache = mutableMapOf<AnnotationUsage, Pair<AnnotationDeclaration, StructureValue>>()
    // Dependency names read from an operation's mpt::Cacheable annotation, exposed through
    // cacheableStatus.
    private val cacheableAnnotationCache = mutableMapOf<OperationDeclaration, List<String>>()
    // Declarations that at least one reference resolved to; isNamedUsed reads it.
    private val usedNamedCache = mutableSetOf<Named>()
    // Field or parameter recorded for a field literal through registerFieldSource.
    private val fieldReferenceCache = mutableMapOf<FieldLiteral, FieldOrParameter>()
    // Transitive dependency names per unit, memoised by dependencies; the next map holds the
    // implicit-only variant. clearCaches drops both per unit.
    private val dependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()
    private val implicitDependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()
    // One RecursiveResolvedType per type reference, so every use of the same recursive reference
    // shares the object that resolveRecursiveFields later completes.
    private val recursiveFields = mutableMapOf<TypeReference, RecursiveResolvedType>()
    // Included files that verify found not listed by their module, keyed by path and queried
    // through isNotIncluded.
    private val nonIncludedUnit = mutableMapOf<Path, MptParsedUnit>()

    // Built-in constant values keyed by qualified name; constantValue checks them before the
    // caller's hostedConstants.
    private val internalConstants: Map<String, Value> = internalHostedConstants()

    // Internal constants first, then the caller's hosted constants (see constantValue).
    private val constantCallback: (ConstantDeclaration) -> Value = { constant ->
        constantValue(constant)
    }

    // Hosted operations available while modules initialize, keyed by qualified operation name;
    // operationCallback fails for any operation missing from this map.
    private val internalOperations: Map<String, suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value?> =
        initializationHostedOperations()

    // Only hosted operations can be run while modules are being initialized.
    private val operationCallback: suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
        { _, source, operation, arguments ->
            internalOperations[operation.qualifiedName]?.invoke(this, source, operation, arguments)
                ?: executionFail("Can't run operation '${operation.qualifiedName}' at initialization time", source)
        }

    // Each of these getters copies the current map snapshot into a new list, so callers can
    // iterate while units are added or removed.
    val unitIds: List<Path>
        get() = unitsMap.keys.toList()

    val parsedUnits: List<MptParsedUnit>
        get() = unitsMap.values.toList()

    // Same units ordered by sortedByDependencies, recomputed on every access.
    val sortedParsedUnits: List<MptParsedUnit>
        get() = unitsMap.values.toList().sortedByDependencies()

    val named: List<LocatedNode<Named>>
        get() = namedCache.values.toList()

    // True when the last verify of that included file found it not listed by its module.
    fun isNotIncluded(path: Path) = nonIncludedUnit.contains(path)
    // Reverse lookup over namedTypeCache: every user type declaration whose registered type equals
    // the given one, found by a linear scan of the whole cache.
    fun namedTypesFor(resolved: ResolvedType): List<UserTypeDeclaration> =
        namedTypeCache
            .filter { it.value == resolved }
            .keys.mapNotNull { it as? UserTypeDeclaration }

    /** Orders these units by their number of dependencies, then by their kind. */
    fun List<MptParsedUnit>.sortedByDependencies(): List<MptParsedUnit> {
        // Root module of each module name, taken from all loaded units rather than only the
        // receiver, so an included file can find its position in its module's include list.
        val modules = unitsMap.values
            .filter { it.unit.kind == MptUnitKind.Module }
            .groupBy { it.unit.name }
            .mapValues { it.value.first() }
        // Lower scores come first. Example: for a module with 2 dependencies the module scores
        // 1999, its included files 2000, 2001 and so on by position in the include list, a test
        // module with 2 dependencies 2100 and a script 2500. A module therefore precedes its
        // included files, and units with fewer dependencies precede the rest. Included units share
        // their module's dependency set through collectDependencies. sortedBy is stable, so equal
        // scores keep input order.
        return this
            .map { unit ->
                val score =
                    dependencies(unit).size * 1000 + // weight for number of dependencies
                            when (unit.unit.kind) {
                                MptUnitKind.Module -> -1
                                MptUnitKind.TestModule -> 100
                                // indexOfFirst yields -1 when the path is not in the module's
                                // include list, which ranks such a file level with the module
                                // itself; a file whose module is not loaded gets 100.
                                MptUnitKind.Included -> modules[unit.unit.name]?.includes?.indexOfFirst { it == unit.path } ?: 100
                                MptUnitKind.Script -> 500
                                MptUnitKind.NotMpt -> 0
                            }
                unit to score
            }
            .sortedBy { it.second }
            .map { it.first }
    }

    // Scans every registered named node of type T and keeps those whose cached type is assignable
    // to the given type; nodes without a cached type are skipped. Because the function is inline
    // with a reified T, filterIsInstance can check T at run time.
    inline fun <reified T : Named> allAssignableTo(type: ResolvedType): List<T> {
        return named
            .asSequence()
            .map { it.node }
            .filterIsInstance<T>()
            .filter { typeForNamed(it)?.assignableTo(type) == true }
            .toList()
    }

    // Directories holding a root module file, one per loaded Module-kind unit that has a parent
    // directory.
    fun allModulePaths(): List<Path> {
        return parsedUnits.filter { it.unit.kind == MptUnitKind.Module }
            .mapNotNull { it.unit.path.parent }
    }

    /**
     * Returns one module's complete declaration body with top-level includes expanded.
     *
     * The source order is preserved and every imported declaration is placed where the
     * corresponding `Include` command appears.
     */
    fun fullModules(module: Module): List<Declaration> {
        // Included files of this module keyed by bare file name; an include reference is looked up
        // by that name. verify reports include paths containing '/' or '\\'.
        val modules = filterParsed { it.unit.kind == MptUnitKind.Included && it.unit.name == module.name.name() }
            .associateBy { it.unit.path.name }
        val declarations = mutableListOf<Declaration>()
        // An include whose file is not loaded or has no model contributes nothing, and element
        // kinds other than declarations and includes are skipped.
        module.elements.forEach { declaration ->
            when (declaration) {
                is Declaration -> declarations.add(declaration)
                is Include -> declarations.addAll((modules[declaration.path.reference]?.model as Module?)?.declarations ?: emptyList())
                else -> {}
            }
        }
        return declarations
    }

    fun fullModules(element: MptParsedUnit): List<Declaration> {
        // A non-root unit, such as an included file, is replaced by the Module-kind unit of the
        // same name, falling back to the unit itself. The final cast requires that unit's model to
        // be a non-null Module and throws otherwise.
        val module = if ((element.model as Module?)?.isRootModule == true) {
            element
        } else {
            findParsed { it.unit.kind == MptUnitKind.Module && it.unit.name == element.unit.name } ?: element
        }
        return fullModules(module.model!! as Module)
    }

    /**
     * Returns a parsed unit for the supplied path.
     *
     * @param path Path of the requested unit.
     * @return The matching result, or `null` when it does not exist.
     */
    fun parsed(path: Path): MptParsedUnit? = unitsMap[path]

    /**
     * Finds the first parsed unit matching a predicate.
     *
     * @param predicate Selection condition.
     * @return The first matching result, or `null` when none matches.
     */
    fun findParsed(predicate: (MptParsedUnit) -> Boolean): MptParsedUnit? = parsedUnits.firstOrNull(predicate)

    /**
     * Returns all parsed units matching a predicate.
     *
     * @param predicate Selection condition.
     * @return The matching values, or an empty list.
     */
    fun filterParsed(predicate: (MptParsedUnit) -> Boolean): List<MptParsedUnit> = sortedParsedUnits.filter(predicate)

    /**
     * Finds a parsed MPT module by its name.
     *
     * @param name Module name being searched for.
     * @return The requested unit, or `null` when absent.
     */
    fun parsedModule(name: String): MptParsedUnit? =
        findParsed { (it.model as? Module)?.name?.name() == name }

    /**
     * Finds a parsed MPT test script by its name.
     *
     * @param name Script name being searched for.
     * @return The requested unit, or `null` when absent.
     */
    fun parsedScript(name: String): MptParsedUnit? =
        findParsed { (it.model as? Script)?.name?.name() == name }

    /**
     * Returns the named declaration registered under an internal name.
     *
     * @param internalName Internal declaration name.
     * @return The matching result, or `null` when it does not exist.
     */
    fun named(internalName: String): LocatedNode<Named>? = namedCache[internalName]

    /**
     * Converts an explicit type expression to its resolved model type.
     *
     * @param expression Type expression.
     * @param defaultValue Value used when resolution is unavailable.
     * @return The computed value.
     */
    fun typeForTypeExpression(expression: TypeExpression?, defaultValue: () -> ResolvedType = { unresolved }): ResolvedType =
        expression?.let { typeCache[it] } ?: defaultValue()

    /**
     * Records the concrete type inferred for an anonymous structured literal.
     *
     * @param literal Literal node receiving the type.
     * @param type Type inferred for the literal.
     */
    internal fun registerTypeForEmptyStructuredLiteral(literal: StructuredLiteral, type: ResolvedType) {
        // Written during type inference; isEmptyStructureLiteralRegistered lets callers check for
        // an entry before inferring again.
        emptyStructuredLiteralCache[literal] = type
    }

    internal fun isEmptyStructureLiteralRegistered(literal: StructuredLiteral): Boolean =
        emptyStructuredLiteralCache.containsKey(literal)

    /**
     * Returns the concrete type inferred for an empty structured literal.
     *
     * @param emptyStructuredLiteral Empty literal node.
     * @return The computed value, or `null` when it cannot be determined.
     */
    fun typeForEmptyStructuredLiteral(emptyStructuredLiteral: StructuredLiteral): ResolvedType? =
        emptyStructuredLiteralCache[emptyStructuredLiteral] ?:
            // fall back to a literal registered at the same position
            emptyStructuredLiteralCache.filterKeys { it.position == emptyStructuredLiteral.position }.values.firstOrNull()

    /**
     * Records the resolved argument types for a generic operation call.
     *
     * @param call Referenced operation call.
     * @param argumentTypes Argument types for the referenced call.
     */
    internal fun registerArgumentTypes(call: ReferenceUse, argumentTypes: Map<String, ResolvedType>) {
        // Read back through argumentTypesFor, which answers an empty map for calls never
        // registered; entries are dropped per file in clearCaches and all at once in a forced
        // refresh.
        resolvedArgumentTypes[call] = argumentTypes
    }

    /**
     * Returns the resolved arguments for a generic operation call.
     *
     * @param call Referenced operation call.
     * @return The registered argument types, or an empty map.
     */
    fun argumentTypesFor(call: ReferenceUse): Map<String, ResolvedType> = resolvedArgumentTypes.getOrDefault(call, emptyMap())

    /**
     * Resolves the semantic type of a named declaration through the context cache.
     *
     * @param internalName Internal declaration name.
     * @return The requested value, or `null` when unavailable.
     */
    fun typeForNamed(internalName: String): ResolvedType? = named(internalName)?.let { typeForNamed(it.node) }

    // Only reads the cache: a null argument, or a node the named-type pass could not resolve,
    // gives null.
    fun typeForNamed(named: Named?): ResolvedType? {
        return named?.let { namedTypeCache[it] }
    }

    // Filled by the reference pass, so a reference is null here before a refresh or when it could
    // not be found.
    fun namedForReference(reference: Reference?): LocatedNode<Named>? {
        return reference?.let { referenceCache[it] }
    }

    fun registerFieldSource(literal: FieldLiteral, source: FieldOrParameter) {
        fieldReferenceCache[literal] = source
    }

    fun getFieldSource(literal: FieldLiteral): FieldOrParameter? {
        return fieldReferenceCache[literal]
    }

    // Linear scan of the reference cache collecting every reference resolved to this declaration.
    fun referencesForDeclaration(identifier: Named): List<Reference> {
        return referenceCache.filterValues { it.node == identifier }.keys.toList()
    }

    fun isNamedUsed(named: Named) = named in usedNamedCache

    // getOrPut keeps the first RecursiveResolvedType created for a reference, so a later call with
    // different argumentTypes gets the existing object and its arguments are not applied.
    fun registerRecursiveField(type: TypeReference, argumentTypes: Map<String, ResolvedType>): RecursiveResolvedType {
        return recursiveFields.getOrPut(type) {
            RecursiveResolvedType(type, type.nullable, argumentTypes)
        }
    }

    // Units handling
    fun addFile(path: Path): MptParsedUnit {
        // Reads the file and goes through addUnit, so a file whose text has not changed returns
        // its existing parsed unit.
        return addUnit(mptUnit(path, path.readText()))
    }

    // Parses again only when the content differs; identical content returns the stored unit
    // without touching any cache. A changed unit is first removed together with its includes and
    // cache entries, then parsed, stored, marked modified and its names registered. References and
    // types stay stale until refreshReferencesAndTypes runs.
    fun addUnit(unit: MptUnit): MptParsedUnit {
        var existing = parsed(unit.path)
        return if (unit.content != existing?.unit?.content) {
            if (existing != null) removeUnit(unit.path)
            existing = unit.parse()
            unitsMap += existing.path to existing
            modifiedUnitSinceLastCheck.add(existing)
            registerNames(existing)
            // Include files listed by the parsed unit are added recursively; a missing include
            // file is skipped here without an error.
            existing.includes.forEach {
                if (it.exists) {
                    addUnit(mptUnit(it, it.readText()))
                }
            }

            existing
        } else existing!!
    }

    // Removes the entries whose value node was parsed from the given file; the cast is needed
    // because the receiver is typed as a read-only Map.
    private fun <N : Node> Map<*, LocatedNode<N>>.clearCacheForValue(path: Path) {
        val keys = filter { it.value.node.position.path == path }.keys
        keys.forEach { (this as MutableMap<Any?, LocatedNode<N>>).remove(it) }
    }

    // Removes the entries whose key node comes from the given file; keys are collected into a list
    // first, so the map is not changed while being filtered.
    private fun <N : Node> MutableMap<N, *>.clearCacheForKey(path: Path) {
        val keys = this.keys.filter { it.position.path == path }
        keys.forEach { remove(it) }
    }

    // Drops the unit, then recursively its include files resolved against the unit's directory,
    // and purges every cache entry tied to nodes from this path. The removal is recorded as a
    // modification, so the next refresh re-resolves the units that shared its directory or
    // depended on it.
    fun removeUnit(path: Path) {
        val existing = unitsMap[path]
        if (existing != null) unitsMap -= path
        existing?.model?.includes?.forEach {
            val includePath = it.path.reference.toPath()
            // A unit path without a parent directory uses the include reference as written.
            val path = existing.path.parent?.resolve(includePath) ?: includePath
            removeUnit(path)
        }
        if (existing != null) modifiedUnitSinceLastCheck.add(existing)
        namedCache.clearCacheForValue(path)
        referenceCache.clearCacheForKey(path)
        typeCache.clearCacheForKey(path)
        namedTypeCache.clearCacheForKey(path)
        emptyStructuredLiteralCache.clearCacheForKey(path)
        declarationValueCache.clearCacheForKey(path)
        annotationValueCache.clearCacheForKey(path)
        // A plain set has no key-based helper, so matching named nodes are collected first and
        // then removed one by one.
        usedNamedCache.filter { it.position.path == path }.forEach { usedNamedCache.remove(it) }
        fieldReferenceCache.clearCacheForKey(path)
    }

    // Loads only the folder's module.mpt; its included files follow through addUnit.
    fun addFolder(path: Path) {
        val moduleFile = path.resolve("module.mpt")
        if (moduleFile.exists) {
            addFile(moduleFile)
        }
    }

    // Removes every loaded unit whose path lies under the folder; filterKeys takes a copy first,
    // so removeUnit replacing unitsMap does not affect the iteration.
    fun removeFolder(path: Path) {
        unitsMap
            .filterKeys { it.startsWith(path) }
            .forEach { (it, _) -> removeUnit(it) }
    }

    // registerName keeps the first node for each internal name and reports later ones, so
    // re-adding a file relies on removeUnit having purged its earlier names from namedCache.
    private fun registerNames(unit: MptParsedUnit) {
        // Every named node is registered under its internal name, built from its parents.
        unit.model?.walkNamedWithContext { parents: List<TreeNode>, named: Named ->
            registerName(unit, parents, named)
        }
    }

    // Incremental refresh: only units in the same directory as a modified unit, or depending on
    // one, are cleared and resolved again; all other units keep their cached references, types and
    // values.
    suspend fun refreshReferencesAndTypes() {
        // prepare for reference resolution
        val concernedList = concernedUnits(modifiedUnitSinceLastCheck)

        // resolve references
        clearCaches(concernedList)
        // Besides resolving, this verifies and re-evaluates the concerned units once resolution
        // has settled.
        resolveReferenceAndTypes(concernedList)
        modifiedUnitSinceLastCheck.clear()
    }

    // Rebuilds every resolution cache for all loaded units. namedCache, recursiveFields and
    // cacheableAnnotationCache are not cleared; names stay valid because they are registered when
    // units are added, not during resolution.
    suspend fun forceRefreshAllReferencesAndTypes() {
        // prepare for reference resolution
        referenceCache.clear()
        typeCache.clear()
        emptyStructuredLiteralCache.clear()
        resolvedArgumentTypes.clear()
        namedTypeCache.clear()
        // Clearing namedTypeCache also removed the seeded standard types, so they are put back
        // before resolving.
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

    // Purges each unit's entries from the node-keyed caches by file path, plus its memoised
    // dependency sets, so the next resolution recomputes them.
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
            dependenciesCache.remove(it)
            implicitDependenciesCache.remove(it)
        }
    }

    /**
     * Returns the units that share a parent directory with a modified unit
     * or depend on one of the modified units.
     */
    private fun concernedUnits(modified: Collection<MptParsedUnit>): List<MptParsedUnit> {
        // Example: after a file in folder m is edited, every unit in m is concerned, as is any
        // unit whose dependency names contain the edited unit's name.
        return unitsMap.values.filter { parsed -> modified.any { it.path.parent == parsed.path.parent } || dependsOnOneOf(parsed, modified) }
    }

    private fun dependsOnOneOf(parsed: MptParsedUnit, modified: Collection<MptParsedUnit>): Boolean {
        // Uses the memoised dependency set and matches dependency names against the names of the
        // modified units.
        return dependencies(parsed).any { dep -> modified.any { it.name == dep } }
    }

    // Progress count for the resolution loop: sizes of the reference, named-type and
    // type-expression caches plus the recursive fields resolved so far. A pass that only
    // overwrites existing entries leaves the sum unchanged.
    private fun fixPointCount(): Int {
        val main = referenceCache.size + namedTypeCache.size + typeCache.size
        val recursive = recursiveFields.values.count { it.resolved != unresolved }
        return main + recursive
    }

    private suspend fun resolveReferenceAndTypes(units: List<MptParsedUnit>) {
        // The untrimmed order is kept for the final verify and evaluate step, while sorted shrinks
        // during the loop.
        val originalSortedByDependencies = units.sortedByDependencies()
        val sorted = originalSortedByDependencies.toMutableList()

        // Repeat the resolution passes until no cache grows any more
        var fixPoints = fixPointCount()
        do {
            val current = fixPoints
            sorted.forEach {
                // Reference and type errors are cleared before each iteration, so every unit keeps
                // only the errors of the last iteration it took part in.
                it.parser.clearErrors("Reference")
                it.parser.clearErrors("Type")
            }
            // Units start as unchanged and leave this set as soon as one of their passes grows the
            // count.
            val noChanges = sorted.toMutableSet()
            sorted.forEach {
                val before = fixPointCount()
                // Units run in dependency order, so each pass sees the entries written by the
                // units before it in this iteration.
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
            // Leading units whose passes changed nothing are dropped from later iterations; the
            // first unit that changed stops the trimming, so stable units behind it are revisited.
            // Example: with order A, B, C where only B changed, A is dropped and B and C run
            // again.
            while (sorted.firstOrNull()?.let { it in noChanges } == true) sorted.removeFirst()
            // The loop stops after the first iteration in which no cache grew.
            fixPoints = fixPointCount()
        } while (fixPoints != current)

        // Verification and evaluation run once per unit after resolution has settled, in
        // dependency order, after clearing the unit's earlier analysis and evaluation errors.
        originalSortedByDependencies.forEach {
            it.parser.clearErrors("Analyze", "Evaluation")
            verify(it)
            evaluateDeclarations(it)
        }
    }

    // Each still-unresolved recursive field takes the type now cached for its referenced
    // expression; if none is cached yet it stays unresolved and is retried in the next iteration.
    private fun resolveRecursiveFields() {
        val unresolvedFields = recursiveFields.filter { (_, value) -> value.resolved == unresolved }
        unresolvedFields.forEach { (_, recursive) ->
            recursive.resolved = typeForTypeExpression(recursive.referenced as TypeExpression)
        }
    }

    private fun MptParsedUnit.resolveReferencesPass() =
        model?.let { resolveReferencesPass(it, parser) }

    // Walks every reference below the node together with its parent chain and resolves those not
    // cached yet; errors go to the given parser when one is supplied.
    fun resolveReferencesPass(node: TreeNode, lexer: MptParser?) {
        node.walkReferenceWithContext { parents, reference ->
            resolveReference(lexer, parents, reference)
        }
    }

    // The declared type wins when resolveTypeForTypeExpression gives a non-null result; otherwise,
    // if inferExpression is set, the type inferred from the initializer is used, with unresolved
    // as the final fallback. recursionDetection is handed on to the type resolution.
    fun resolveVariable(
        variable: Variable,
        argumentTypes: Map<String, ResolvedType>,
        recursionDetection: List<TypeExpression> = emptyList(),
        inferExpression: Boolean = true,
    ): ResolvedType {
        variable.type?.let {
            resolveTypeForTypeExpression(it, argumentTypes, recursionDetection)?.let { return it }
        }
        val expression = variable.expression
        return (expression?.let { if (inferExpression) inferTypeForExpression(it) else null })
            ?: unresolved
    }

    private fun MptParsedUnit.resolveTypeExpressionsPass() {
        model?.walk(true) { node ->
            if (node is TypeExpression) {
                // A failure, such as a recursive type reference, is reported once on the unit.
                try {
                    resolveTypeExpression(node)
                } catch (e: ParsingException) {
                    if (!parser.errors.contains(e.error)) parser.addError(e.error)
                }
            }
        }
    }

    // A structured type registered for a user type declaration is stored as a copy built with the
    // declaration's qualified name; any other type is stored as given.
    private fun registerTypeForNamed(named: Named, type: ResolvedType) {
        if (named is UserTypeDeclaration && type is StructuredResolvedType) {
            namedTypeCache[named] = type.copy(named.qualifiedName)
        } else {
            namedTypeCache[named] = type
        }
    }

    // Walks the unit's model and registers the resolved type of each named node.
    private suspend fun MptParsedUnit.resolveNamedTypesPass() {
        val types = this
        // A when picks the first matching branch, so a node matching several of these node types
        // takes the earliest one. Each branch registers a type only when it is resolved, except
        // operations and annotations, which are registered in every case.
        types.model?.walkWithContext { parents, node ->
            when (node) {
                is UserTypeDeclaration -> {
                    val resolved = typeForTypeExpression(node.type)
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is ConstantDeclaration -> {
                    // One candidate per annotation that resolves to an AnnotationDeclaration with
                    // a constant constraint: the constraint's cached type with the annotation's
                    // type arguments substituted.
                    val annotationConstrainedTypes = node.annotations.mapNotNull { annotationUsage ->
                        val declaration = this@MptParserContext.namedForReference(
                            annotationUsage.annotation
                        )?.node as? AnnotationDeclaration ?: return@mapNotNull null
                        val typeArguments = this@MptParserContext.checkTypeParameters(
                            declaration,
                            annotationUsage.typeArguments,
                            node,
                            types.parser
                        )
                        declaration.constantConstrain?.let { constant ->
                            typeForTypeExpression(constant)
                                .resolveParametricTypes(typeArguments)
                        }
                    }
                    val declaredType = node.type?.let { typeForTypeExpression(it) }
                    // Precedence: explicit type, then the first annotation constraint, then the
                    // type inferred from the initializer. An explicit type whose expression is not
                    // cached yet still wins; it yields unresolved, so the constant stays
                    // unregistered until a later iteration.
                    val resolved = declaredType
                        ?: annotationConstrainedTypes.firstOrNull()
                        ?: node.expression?.let { this@MptParserContext.inferTypeForExpression(it) }
                        ?: unresolved
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is ForExpression -> {
                    // A ranged loop variable is registered as intResolvedType; otherwise the
                    // element type is the "Element" argument of the list type, built by
                    // listResolvedType from a declared type or inferred from the iterated
                    // expression.
                    if (node.range != null) {
                        this@MptParserContext.registerTypeForNamed(node, intResolvedType)
                    } else {
                        val listType = node.type?.let { typeForTypeExpression(it) }
                        val iterationListType = (listType?.let { listResolvedType(it) })
                            ?: this@MptParserContext.inferTypeForExpression(node.expression)
                        if (iterationListType !is UnresolvedType) {
                            val resolved = iterationListType.argumentTypes["Element"] ?: unresolved
                            this@MptParserContext.registerTypeForNamed(node, resolved)
                        }
                    }
                }

                is ReplaceStatement -> {
                    // Same element-type rule as a non-ranged for loop; a list type without an
                    // "Element" argument registers unresolved.
                    val declaredListType = node.type?.let { typeForTypeExpression(it) }
                    val iterationListType = (declaredListType?.let { listResolvedType(it) })
                        ?: this@MptParserContext.inferTypeForExpression(node.expression)
                    if (iterationListType !is UnresolvedType) {
                        val resolved = iterationListType.argumentTypes["Element"] ?: unresolved
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is FieldLiteral -> {
                    // Innermost enclosing variable whose initializer contains this literal and
                    // whose type is already cached. Example: for a variable p of a structured type
                    // Point initialized with a structured literal that sets x, the field literal x
                    // gets the type of Point's field x.
                    val enclosingVariableType = parents
                        .filterIsInstance<Variable>()
                        .filter { it.expression?.let { expr -> parents.contains(expr) } ?: false }
                        .mapNotNull { this@MptParserContext.typeForNamed(it) }
                        .lastOrNull()
                    val fieldName = node.name.name()
                    if (enclosingVariableType is StructuredResolvedType && enclosingVariableType.allFields.any { it.name == fieldName }) {
                        val type = enclosingVariableType.allFields.firstOrNull { it.name == fieldName }
                        if (type != null) {
                            this@MptParserContext.registerTypeForNamed(node, type.type)
                        }
                    } else {
                        // Without such a variable, a field literal placed directly in a structured
                        // literal takes its type from that literal's inferred structure; one
                        // placed anywhere else falls back to typeForVariable.
                        val parent = parents.lastOrNull()
                        val structure = parent as? StructuredLiteral
                        if (structure != null) {
                            val parentExpressionType = this@MptParserContext.inferTypeForExpression(structure)
                            if (parentExpressionType is StructuredResolvedType) {
                                val fieldType = parentExpressionType.allFields.firstOrNull { it.name == fieldName }
                                if (fieldType != null) {
                                    this@MptParserContext.registerTypeForNamed(node, fieldType.type)
                                }
                            }
                        } else {
                            val resolved = this@MptParserContext.typeForVariable(node)
                            if (resolved !is UnresolvedType) {
                                this@MptParserContext.registerTypeForNamed(node, resolved)
                            }
                        }
                    }
                }

                is Field -> {
                    // This uses the nearest enclosing Structure in the parent chain.
                    val structureNode = parents
                        .filterIsInstance<Structure>()
                        .lastOrNull()
                    // structureNode may be null; typeForTypeExpression then returns unresolved,
                    // and the field's type comes from typeForVariable instead.
                    val structureType = typeForTypeExpression(structureNode)
                    val fieldName = node.name.name()
                    val fieldType = (structureType as? StructuredResolvedType)
                        ?.baseFieldFor(fieldName)
                        ?.type ?: this@MptParserContext.typeForVariable(node)
                    if (fieldType !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, fieldType)
                    }
                }

                is Variable -> {
                    val resolved = this@MptParserContext.typeForVariable(node)
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is OperationDeclaration -> {
                    // Operations are resolved with no type arguments here; concrete argument types
                    // for generic calls are kept separately in resolvedArgumentTypes.
                    val resolved = this@MptParserContext.resolveOperationType(node, emptyMap())
                    this@MptParserContext.registerTypeForNamed(node, resolved)
                }

                is AnnotationDeclaration -> {
                    val resolved = this@MptParserContext.resolveAnnotationType(node)
                    this@MptParserContext.registerTypeForNamed(node, resolved)
                }

                else -> {}
            }
        }
    }

    // Errors are recorded on the unit's parser per annotation, so one failing annotation does not
    // stop the others, and cancellation is rethrown so coroutine cancellation still propagates.
    // The mpt::Resource check reads the constant's value through valueForDeclaration, so the
    // constant must be evaluated before its annotations.
    suspend fun evaluateAnnotationUsages(unit: MptParsedUnit, annotated: Annotated) {
        annotated.annotations.forEach { annotationUsage ->
            try {
                val annotation = evaluateAnnotation(annotationUsage)
                if (annotation != null) {
                    annotationValueCache[annotationUsage] = annotation
                    // Example: an operation annotated mpt::Cacheable whose dependencies value is a
                    // list of strings records that list; a missing or non-list value records an
                    // empty list.
                    if (annotation.first.qualifiedName == "mpt::Cacheable" && annotated is OperationDeclaration) {
                        val dependencies = annotation.second.valueAt("dependencies")?.asStringListOrNull ?: emptyList()
                        cacheableAnnotationCache[annotated] = dependencies
                    } else if (annotation.first.qualifiedName == "mpt::Resource" && annotated is ConstantDeclaration) {
                        // Value cached by evaluateDeclarations before it reaches the annotations;
                        // a non-string value skips the existence check.
                        val resourceName = valueForDeclaration(
                            annotated,
                        )
                        if (resourceName is StringValue) {
                            val path = resourceName.value.toPath()
                            if (!path.exists) {
                                (unit.parser as MptParser).addError(
                                    ParsingError(
                                        annotated.name.position,
                                        annotated.name.endPosition,
                                        "Resource '${resourceName.value}' must exist",
                                        Severity.Severe,
                                        "Analyze",
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: ParsingException) {
                (unit.parser as MptParser).addError(e.error)
            } catch (e: EvaluationException) {
                (unit.parser as MptParser).addError(e.getError())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                (unit.parser as MptParser).addError(
                    ParsingError(
                        annotationUsage.position,
                        annotationUsage.endPosition,
                        "Evaluation failed: ${e.message ?: e::class.simpleName}",
                        phase = "Analyze",
                    )
                )
            }
        }
    }

// region valuating

    /** File order, except that a declaration comes after the constants of the list it names. */
    private fun valueOrder(declarations: List<Declaration>): Collection<Declaration> {
        // Insertion-ordered, so the result keeps the depth-first order in which declarations were
        // added.
        val ordered = linkedSetOf<Declaration>()
        // Never emptied: it marks every declaration already entered, so each one is added at most
        // once.
        val visiting = mutableSetOf<Declaration>()
        fun add(decl: Declaration) {
            // A cycle is cut here; its constants then fail to evaluate as before.
            if (!visiting.add(decl)) return
            // Only constants from this same declaration list are followed; references to
            // non-constants or to constants elsewhere are ignored. Example: if constant a refers
            // to constant b declared after it, add(a) first adds b, giving the order b, a.
            decl.walkReferenceWithContext { _, reference ->
                (namedForReference(reference)?.node as? ConstantDeclaration)?.takeIf { it in declarations }?.let { add(it) }
            }
            ordered += decl
        }
        declarations.forEach { add(it) }
        return ordered
    }

    // Every constant ends up with a cache entry, NullValue after a failure, with the error
    // recorded on the unit's parser; an operation gets an OperationDeclarationValue only when its
    // type resolved to an operation type. Annotations are evaluated for parameters, structure
    // fields, each declaration and finally the module itself.
    internal suspend fun evaluateDeclarations(unit: MptParsedUnit) {
        for (decl in valueOrder(unit.model?.declarations ?: emptyList())) {
            when (decl) {
                is ConstantDeclaration -> {
                    val type = typeForNamed(decl) ?: unresolved
                    val value = try {
                        val expression = decl.expression
                        val value = if (expression != null) {
                            evaluate(expression)
                        } else {
                            // A constant without an expression takes its value from constantValue,
                            // whose last fallbacks are the type's default value and NullValue.
                            constantCallback(decl)
                        }
                        updateValue(decl, value, type)
                    } catch (ex: ParsingException) {
                        (unit.parser as MptParser).addError(ex.error)
                        NullValue
                    } catch (ex: EvaluationException) {
                        (unit.parser as MptParser).addError(ex.getError())
                        NullValue
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Throwable) {
                        (unit.parser as MptParser).addError(
                            ParsingError(
                                decl.name.position,
                                decl.name.endPosition,
                                "Evaluation failed: ${ex.message ?: ex::class.simpleName}",
                                phase = "Analyze"
                            ))
                        NullValue
                    }
                    declarationValueCache[decl] = value
                }
                is OperationDeclaration -> {
                    val type = typeForNamed(decl)
                    if (type is OperationResolvedType) {
                        // Built with the stack's current node and no bound arguments.
                        declarationValueCache[decl] = OperationDeclarationValue(stack.currentNode,
                            decl,
                            type,
                            emptyMap())
                    }
                    for (param in decl.parameters) {
                        evaluateAnnotationUsages(unit, param)
                    }
                }
                is UserTypeDeclaration -> {
                    // check if user type declares a structure to valuate them for its annotations.
                    val type = decl.type
                    // Only a type declared directly as a structure has its fields' annotations
                    // evaluated here.
                    if (type is Structure) {
                        for (field in type.fields) {
                            evaluateAnnotationUsages(unit, field)
                        }
                    }
                }
                else -> {}
            }
            // Runs after the constant's value was stored above, which the mpt::Resource check
            // depends on.
            evaluateAnnotationUsages(unit, decl)
        }
        unit.model?.let {
            evaluateAnnotationUsages(unit, it)
        }
    }

// endregion

    private suspend fun verify(unit: MptParsedUnit) {
        // Returns early when the unit has no model.
        val model = unit.model as Module? ?: return

        // An included file counts as included only when a module of its name is loaded and lists
        // its path; otherwise it is recorded in nonIncludedUnit with a warning, and a later
        // successful check removes that record.
        if (unit.unit.kind == MptUnitKind.Included) {
            val moduleUnit = this@MptParserContext.parsedModule(unit.name)
            if (moduleUnit == null || !moduleUnit.includes.contains(unit.path)) {
                this.nonIncludedUnit[unit.path] = unit
                val includeDiagnostic = unit.parser as MptParser
                val p = model.position
                val ep = model.endPosition
                val moduleName = moduleUnit?.name ?: "any module"
                includeDiagnostic.addError(
                    ParsingError(
                        p,
                        ep,
                        "This file isn't included in $moduleName",
                        Severity.Warning,
                        "Reference"
                    )
                )
            } else {
                this.nonIncludedUnit.remove(unit.path)
            }
        }

        analyzeModule(unit, model)
        for (include in model.children.filterIsInstance<Include>()) {
            // Include references containing either path separator are reported, matching
            // fullModules, which looks included files up by bare file name.
            if (include.path.reference.contains('/') || include.path.reference.contains('\\')) {
                (unit.parser as MptParser).addError(
                    ParsingError(
                        include.path.position,
                        include.path.endPosition,
                        "Included files must be in the module folder",
                        phase = "Analyze"
                    )
                )
            }
        }

        // The remaining checks are done by verifyVisitor walking the whole model.
        model.walkWithContext(null, verifyVisitor(this, unit))
    }

    // Current errors of every loaded unit, concatenated in map order.
    fun getErrors(): List<ParsingError> {
        return unitsMap.entries.flatMap { it.value.errors }
    }

    override val parser: MptParserContext
        get() = this

    // Unlike namedForReference, a missing resolution throws a severe ParsingException in the
    // "Reference" phase, the exception type that the evaluation loops of this class catch and
    // record.
    override fun resolve(reference: Reference): LocatedNode<Named> {
        return parser.namedForReference(reference)
            ?: throw ParsingException(
                reference.position,
                reference.endPosition,
                "Can't resolve '${reference.reference}'",
                Severity.Severe,
                "Reference"
            )
    }

    // Null when the reference is unresolved, resolves to something other than a declaration, or
    // the declaration has not been evaluated yet.
    fun valueForReference(name: Reference): Value? {
        return (namedForReference(name)?.node as? Declaration)?.let { declarationValueCache[it] }
    }

    // Same lookup by internal name through namedCache.
    fun valueForName(name: String): Value? {
        return (named(name)?.node as? Declaration)?.let { declarationValueCache[it] }
    }

    fun valueForDeclaration(declaration: Declaration): Value? {
        return declarationValueCache[declaration]
    }

    fun valueForAnnotation(annotation: AnnotationUsage): Pair<AnnotationDeclaration, StructureValue>? {
        return annotationValueCache[annotation]
    }

    // Null for an operation without an evaluated mpt::Cacheable annotation; an empty list when the
    // annotation gave no usable dependencies.
    fun cacheableStatus(operation: OperationDeclaration): List<String>? {
        return cacheableAnnotationCache[operation]
    }

    // Delegates to operationCallback, so only hosted operations registered for initialization can
    // run; any other fails with an execution error naming the operation.
    override suspend fun runHosted(
        source: TreeNode,
        operation: OperationDeclaration,
        arguments: Map<String, Value>
    ): Value {
        return operationCallback(this, source, operation, arguments)
    }

    // Operations with an implementedBy body cannot run in this context at all.
    override suspend fun runImplementedBy(
        source: TreeNode,
        operation: OperationDeclaration,
        body: ImplementedBy,
        arguments: Map<String, Value>
    ): Value {
        executionFail("Can't run implementedBy @Initialization")
    }

    // Unresolved annotations give null and are skipped by the caller. Arguments are paired with
    // the declaration's fields and pairs without a field are dropped; each field takes its
    // evaluated argument, else its evaluated default, else NullValue, passed through updateValue
    // with the field's type, or anyResolvedType when it has none.
    private suspend fun evaluateAnnotation(annotation: AnnotationUsage): Pair<AnnotationDeclaration, StructureValue>? {
        val declaration = namedForReference(annotation.annotation)?.node as? AnnotationDeclaration
        ?: return null
        val pairs = associateParametersAndArguments(
            declaration.fields,
            annotation.arguments
        ).filter { it.first != null }

        val values = pairs.associate { (p, a) ->
            val type = p?.type ?: anyResolvedType
            val name = p?.name ?: ""
            val value = when {
                a != null -> updateValue(a, evaluate(a.expression), type)
                p?.default != null -> updateValue(p.default, evaluate(p.default), type)
                else -> NullValue
            }
            name to value
        }
        // The field values become a structure named after the annotation's qualified name.
        val structure = values.structure(declaration.qualifiedName)
        return declaration to structure
    }

    // Loads every module file under the configured directories that is not loaded yet, then runs
    // one refresh for all of them. Paths are normalized before being compared with the loaded unit
    // ids.
    private suspend fun initializeAll() {
        // Each module directory holds a module.mpt file.
        paths
            .asSequence()
            .filter { FileSystem.SYSTEM.metadataOrNull(it)?.isDirectory == true }
            .flatMap { FileSystem.SYSTEM.list(it) }
            .map { it.resolve(mptModuleFileName) }
            .filter { FileSystem.SYSTEM.exists(it) }
            .map { it.normalized() }
            .filter { !unitIds.contains(it) }
            .forEach(::addFile)
        refreshReferencesAndTypes()
    }

    // Module names use "::" where directory names use "."; an unknown name is ignored.
    fun parseModuleAndDependencies(name: String) {
        parseModuleAndDependencies(resolveModulePath(name) ?: return)
    }

    private fun resolveModulePath(name: String): Path? {
        // Example: the module name "a::b" is looked up as a directory named "a.b" among the
        // initial module files.
        val depFileName = name.replace("::", ".")
        return initialModulesPaths.firstOrNull { it.parent?.name == depFileName }
    }

    // A module already loaded is skipped, which also ends recursion through cyclic dependencies.
    // Dependencies are resolved by name, so only those with a module folder under the initial
    // paths get loaded; references are not refreshed here.
    private fun parseModuleAndDependencies(module: Path) {
        if (!unitIds.contains(module)) {
            val parsed = addFile(module)
            for (dep in dependencies(parsed)) parseModuleAndDependencies(dep)
        }
    }

    // The module name is taken from the directory holding the module file ("." becomes "::").
    private fun matchPath(unit: Path, include: List<Regex>, exclude: List<Regex>): Boolean {
        // Example: with include [core::.*] and no exclude, a module in folder "core.io" is named
        // core::io and matches, while one in "app" does not; an exclude match rejects a module
        // even when it also matches include. A name equal to mptModuleName passes whatever the
        // filters.
        val name = unit.parent?.name?.replace(".", "::")
        return when {
            name == mptModuleName -> true
            name == null -> false
            include.isEmpty() && exclude.isEmpty() -> true
            exclude.any { it.matchEntire(name) != null } -> false
            include.isNotEmpty() && include.none { it.matchEntire(name) != null } -> false
            else -> true
        }
    }

    // Loads the modules that pass the filters together with their dependencies, then refreshes all
    // concerned units once.
    suspend fun initializeProvided(whiteList: List<Regex>, blackList: List<Regex>) {
        initialModulesPaths.filter {
            matchPath(it, whiteList, blackList)
        }.forEach {
            parseModuleAndDependencies(it)
        }
        refreshReferencesAndTypes()
    }

    // Adds dependency names to deps transitively; a name already present is not followed again,
    // which stops cycles. With onlyImplicit, declared dependencies are left out at every level.
    // Example: if A declares B and B declares C, the dependencies of A are {B, C}.
    internal fun collectDependencies(
        unit: MptParsedUnit,
        deps: MutableSet<String>,
        onlyImplicit: Boolean = false,
    ) {
        val model = unit.model ?: return
        if (model is Included) {
            // An included file is credited with its module's dependencies, and has none when that
            // module is not loaded.
            val unit = parsedModule(unit.name) ?: return
            collectDependencies(unit, deps, onlyImplicit)
            return
        }
        val list = mutableListOf<String>()
        list.addAll(model.implicitDependencies)
        // A test module also depends on the module it tests, even when only implicit dependencies
        // are collected.
        unit.unit.testedModule?.let { list.add(it) }
        if (!onlyImplicit) {
            list.addAll(model.declaredDependencies)
        }
        list.forEach {
            if (!deps.contains(it)) {
                deps.add(it)
                // A dependency whose module is not loaded stays in the set but is not followed.
                val unit = parsedModule(it) ?: return@forEach
                collectDependencies(unit, deps, onlyImplicit)
            }
        }
    }

    // Memoised per unit until clearCaches or a forced refresh drops the entry.
    fun implicitDependencies(unit: MptParsedUnit): Set<String> = implicitDependenciesCache.getOrPut(unit) {
        mutableSetOf<String>().also {
            collectDependencies(unit, it, true)
        }
    }

    fun dependencies(unit: MptParsedUnit): Set<String> = dependenciesCache.getOrPut(unit) {
        mutableSetOf<String>().also {
            collectDependencies(unit, it)
        }
    }

    // These helpers match a unit against a module or script name, differing in whether the unit's
    // model must be a root module and whether unit.name or unit.unit.name is compared.
    private fun isNamedNonRootModule(module: Module, unit: MptParsedUnit) =
        unit.name == module.name.name() && unit.model?.isRootModule != true

    private fun isNamedRootModule(element: MptParsedUnit, unit: MptParsedUnit) =
        unit.name == element.name && unit.model?.isRootModule == true

    private fun isRootModuleNamed(name: String, unit: MptParsedUnit) =
        unit.model?.isRootModule == true && unit.unit.name == name

    private fun isScriptNamed(name: String, unit: MptParsedUnit) =
        unit.model is Script && unit.unit.name == name

    // The internal name comes from buildInternalName over the parent chain; the first node
    // registered under a name keeps it, and later ones get a severe "Duplication" error on their
    // own unit's parser.
    private fun registerName(unit: MptParsedUnit, parents: List<TreeNode>, named: Named) {
        val fullName = buildInternalName(parents, named)
        if (namedCache.containsKey(fullName)) {
            (unit.parser as MptParser).addError(
                ParsingError(
                    named.name.position,
                    named.name.endPosition,
                    "Duplicated named element '${named.name.name()}'",
                    Severity.Severe,
                    "Duplication"
                )
            )
        } else {
            namedCache[fullName] = LocatedNode(unit, named, parents.toList())
        }
    }

    private fun isInPath(path: Path, named: Named) = named.position.path == path

    // An already-cached reference is left alone; an unresolvable one adds a severe error, worded
    // as a missing field when its parent is a FieldAccess. A successful resolution also marks the
    // target as used.
    private fun resolveReference(lexer: MptParser?, parents: List<TreeNode>, reference: Reference) {
        if (!referenceCache.containsKey(reference)) {
            val referenced = resolve(parents, reference)
            if (referenced == null) {
                val attributeType = if (parents.lastOrNull() is FieldAccess) "field" else "reference"
                lexer?.addError(
                    ParsingError(
                        reference.position,
                        reference.endPosition,
                        "Can't find $attributeType '${reference.reference}'",
                        Severity.Severe,
                        "Reference"
                    )
                )
            } else {
                referenceCache[reference] = referenced
                usedNamedCache.add(referenced.node)
            }
        }
    }

    // Only resolved types are cached, so an expression that fails now is tried again in the next
    // pass.
    private fun resolveTypeExpression(node: TreeNode) {
        if (node is TypeExpression) {
            val resolvedType = resolveTypeForTypeExpression(node, emptyMap())
            if (resolvedType !is UnresolvedType) {
                typeCache[node] = resolvedType
            }
        }
    }

    // Example: a constant without an expression whose qualified name is in neither constant map
    // takes the default value of its resolved type, or NullValue when no type or default is
    // available.
    private fun constantValue(c: ConstantDeclaration): Value {
        return internalConstants[c.qualifiedName]
            ?: hostedConstants[c.qualifiedName]
            ?: typeForNamed(c)?.defaultValue()
            ?: NullValue
    }

    private fun isDirectoryPath(path: Path): Boolean = path.isDirectory

    private fun listChildren(path: Path): Iterable<Path> = FS.list(path)

    // Folders whose names start with a dot are not counted as visible directories.
    private fun isVisibleDirectory(path: Path): Boolean =
        !path.name.startsWith('.') && path.isDirectory

    private fun moduleFileOf(path: Path) = path.resolve("module.mpt")

    private fun moduleFileExists(path: Path) = FS.exists(path)

    companion object {
        // The returned context has already resolved, verified and evaluated the loaded units.
        // templateFiles becomes the context's hostedConstants and tmpFolderName its tmpPath.
        suspend fun new(
            paths: List<Path> = listOf(),
            whiteList: List<Regex> = listOf(),
            exclude: List<Regex> = listOf(),
            binPaths: List<Path> = listOf(),
            tmpFolderName: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
            eventConsumer: suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
            templateFiles: Map<String, Value> = mapOf(),
        ): MptParserContext {
            val context =
                MptParserContext(paths, binPaths, tmpFolderName, eventConsumer, templateFiles)
            // Without any filter every source is loaded, otherwise only the filtered ones
            if (whiteList.isEmpty() && exclude.isEmpty()) {
                context.initializeAll()
            } else context.initializeProvided(whiteList, exclude)
            return context
        }
    }
}
