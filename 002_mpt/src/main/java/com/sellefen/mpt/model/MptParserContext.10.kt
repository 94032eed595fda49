package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.Included
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.Script
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.UnresolvedType
import com.sellefen.mpt.model.type.resolveTypeForTypeExpression
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode
import com.sellefen.utilities.FS
import com.sellefen.utilities.isDirectory
import okio.Path

class MptParserContext(
    initialModulesPaths: List<Path> = emptyList(),
    private val hostedConstants: Map<String, Value> = emptyMap(),
) : EvaluationContext {
    /**
     * Removes duplicate paths while keeping first-occurrence order, so each module file is parsed
     * once.
     */
    private val initialModulesPaths = initialModulesPaths
        .toSet()
        .toList()

    private val namedCache = mutableMapOf<String, LocatedNode<Named>>()
    private val referenceCache = mutableMapOf<Reference, LocatedNode<Named>>()
    private val typeCache = mutableMapOf<TypeExpression, ResolvedType>()
    private val usedNamedCache = mutableSetOf<Named>()
    private val internalConstants = mutableMapOf<String, Value>()

    private val dependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()
    private val implicitDependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()

    // The module name is taken from the directory holding the module file ("." becomes "::").
    private fun matchPath(unit: Path, include: List<Regex>, exclude: List<Regex>): Boolean {
        val name = unit.parent?.name?.replace(".", "::")
        return when {
            // The MPT module itself always passes, even when an exclude pattern would match it.
            name == mptModuleName -> true
            name == null -> false
            include.isEmpty() && exclude.isEmpty() -> true
            // Exclusion wins over inclusion. With only exclude patterns given, every name they
            // don't match passes.
            exclude.any { it.matchEntire(name) != null } -> false
            include.isNotEmpty() && include.none { it.matchEntire(name) != null } -> false
            else -> true
        }
    }

    suspend fun initializeProvided(whiteList: List<Regex>, blackList: List<Regex>) {
        initialModulesPaths.filter {
            matchPath(it, whiteList, blackList)
        }.forEach {
            parseModuleAndDependencies(it)
        }
        // References and types are resolved only after every selected module is parsed, so
        // cross-module references can be found.
        refreshReferencesAndTypes()
    }

    internal fun collectDependencies(
        unit: MptParsedUnit,
        deps: MutableSet<String>,
        onlyImplicit: Boolean = false,
    ) {
        val model = unit.model ?: return
        // An included unit contributes the dependencies of the module with the same name, not any
        // of its own.
        if (model is Included) {
            val unit = parsedModule(unit.name) ?: return
            collectDependencies(unit, deps, onlyImplicit)
            return
        }
        val list = mutableListOf<String>()
        list.addAll(model.implicitDependencies)
        // The tested module counts as a dependency even when only implicit ones are collected.
        unit.unit.testedModule?.let { list.add(it) }
        if (!onlyImplicit) {
            list.addAll(model.declaredDependencies)
        }
        list.forEach {
            // The set also serves as the visited set. A name is added before recursing, which
            // stops dependency cycles.
            if (!deps.contains(it)) {
                deps.add(it)
                // A name with no parsed module stays in the result but is not expanded.
                val unit = parsedModule(it) ?: return@forEach
                collectDependencies(unit, deps, onlyImplicit)
            }
        }
    }

    /**
     * Computed once per unit and then served from the cache.
     */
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

    private fun isNamedNonRootModule(module: Module, unit: MptParsedUnit) =
        unit.name == module.name.name() && unit.model?.isRootModule != true

    private fun isNamedRootModule(element: MptParsedUnit, unit: MptParsedUnit) =
        unit.name == element.name && unit.model?.isRootModule == true

    private fun isRootModuleNamed(name: String, unit: MptParsedUnit) =
        unit.model?.isRootModule == true && unit.unit.name == name

    private fun isScriptNamed(name: String, unit: MptParsedUnit) =
        unit.model is Script && unit.unit.name == name

    private fun registerName(unit: MptParsedUnit, parents: List<TreeNode>, named: Named) {
        val fullName = buildInternalName(parents, named)
        // The first registration wins. The duplicate is reported on the parser of the later unit.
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

    private fun resolveReference(lexer: MptParser?, parents: List<TreeNode>, reference: Reference) {
        // Only successful resolutions are cached, so a failed reference is retried and reported
        // again on each call.
        if (!referenceCache.containsKey(reference)) {
            val referenced = resolve(this, parents, reference)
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

    private fun resolveTypeExpression(node: TreeNode) {
        if (node is TypeExpression) {
            val resolvedType = resolveTypeForTypeExpression(node, emptyMap())
            // Unresolved types are left uncached so a later pass can retry them.
            if (resolvedType !is UnresolvedType) {
                typeCache[node] = resolvedType
            }
        }
    }

    private fun constantValue(c: ConstantDeclaration): Value {
        // Precedence: internal value, then hosted value, then the type's default, else NullValue.
        return internalConstants[c.qualifiedName]
            ?: hostedConstants[c.qualifiedName]
            ?: typeForNamed(c)?.defaultValue()
            ?: NullValue
    }

    private fun isDirectoryPath(path: Path): Boolean = isDirectory(path)

    private fun listChildren(path: Path): Iterable<Path> = FS.list(path)

    /**
     * Directories whose names start with '.' are skipped.
     */
    private fun isVisibleDirectory(path: Path): Boolean =
        !path.name.startsWith('.') && isDirectory(path)

    private fun moduleFileOf(path: Path) = path.resolve("module.mpt")

    private fun moduleFileExists(path: Path) = FS.exists(path)
}
