package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Include
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.ModuleElement
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.Script
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.LocatedNode
import okio.Path

/**
 * Holds the parsed units and the lookup caches filled during resolution. Only the units map is
 * volatile, and it is swapped whole so readers see either the old map or the new one.
 */
class MptParserContext : EvaluationContext {
    /**
     * MPT units parsed so far, indexed by their file path.
     *
     * The map is replaced as a whole rather than modified in place.
     */
    @Volatile
    private var unitsMap: Map<Path, MptParsedUnit> = emptyMap()

    /** Named declarations indexed by their internal name. */
    private val namedCache: MutableMap<String, LocatedNode<Named>> = mutableMapOf()

    /** Explicit type expressions resolved to model types, indexed by expression. */
    private val typeCache: MutableMap<TypeExpression, ResolvedType> = mutableMapOf()

    /** Types inferred for anonymous structured literals, indexed by literal. */
    private val emptyStructuredLiteralCache: MutableMap<StructuredLiteral, ResolvedType> = mutableMapOf()

    /** Concrete argument types for generic operation calls, indexed by call. */
    private val resolvedArgumentTypes: MutableMap<ReferenceUse, Map<String, ResolvedType>> = mutableMapOf()

    /** Orders these units by their number of dependencies, then by their kind. */
    fun List<MptParsedUnit>.sortedByDependencies(): List<MptParsedUnit> {
        // If several modules share a name, only the first one is used to look up include
        // positions.
        val modules = unitsMap.values
            .filter { it.unit.kind == MptUnitKind.Module }
            .groupBy { it.unit.name }
            .mapValues { it.value.first() }
        // sortedBy is stable, so units with equal scores keep their input order.
        return this
            .map { unit ->
                val score =
                    dependencies(unit).size * 1000 + // weight for number of dependencies
                            when (unit.unit.kind) {
                                MptUnitKind.Module -> -1
                                MptUnitKind.TestModule -> 100
                                // An included unit scores its index in the owning module's include
                                // list, so includes keep their declared order. A path missing from
                                // that list gives -1, and a unit with no module of the same name
                                // gives 100.
                                MptUnitKind.Included -> modules[unit.unit.name]?.includes?.indexOfFirst { it == unit.path } ?: 100
                                MptUnitKind.Script -> 500
                                MptUnitKind.NotMpt -> 0
                            }
                unit to score
            }
            .sortedBy { it.second }
            .map { it.first }
    }

    /**
     * Declarations whose type is unknown are left out, along with those not assignable to the
     * given type.
     */
    inline fun <reified T : Named> allAssignableTo(type: ResolvedType): List<T> {
        return named
            .asSequence()
            .map { it.node }
            .filterIsInstance<T>()
            .filter { typeForNamed(it)?.assignableTo(type) == true }
            .toList()
    }

    /**
     * This returns the directory of each module file. A module path without a parent is skipped.
     */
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
        // Included units are keyed by file name only. If two have the same file name, the later
        // one wins.
        val modules = filterParsed { it.unit.kind == MptUnitKind.Included && it.unit.name == module.name.value }
            .associateBy { it.unit.path.name }
        val declarations = mutableListOf<Declaration>()
        // An include whose file is not among the parsed units adds nothing. Elements that are
        // neither declarations nor includes are dropped.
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
        // A root module is expanded as is. Any other unit is swapped for the module with the same
        // unit name, or kept if there is none.
        val module = if ((element.model as Module?)?.isRootModule == true) {
            element
        } else {
            findParsed { it.unit.kind == MptUnitKind.Module && it.unit.name == element.unit.name } ?: element
        }
        // This throws if the chosen unit has no model or its model is not a Module.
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
        findParsed { it.model is Module && it.model.name.value == name }

    /**
     * Finds a parsed MPT test script by its name.
     *
     * @param name Script name being searched for.
     * @return The requested unit, or `null` when absent.
     */
    fun parsedScript(name: String): MptParsedUnit? =
        findParsed { it.model is Script && it.model.name.value == name }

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
        // Registering the same literal again replaces its earlier type.
        emptyStructuredLiteralCache[literal] = type
    }

    /**
     * This checks only for an exact key. typeForEmptyStructuredLiteral also matches by position,
     * so it can return a type even when this is false.
     */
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
        // Registering the same call again replaces its earlier argument types.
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
}
