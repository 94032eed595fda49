package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationStack
import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.hosted.initializationHostedOperations
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ast.TreeNode
import com.sellefen.utilities.FS
import com.sellefen.utilities.isDirectory
import okio.FileSystem
import okio.Path

class MptParserContext(
    val paths: List<Path> = emptyList(),
    override val binPaths: List<Path> = emptyList(),
    override val tmpPath: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
    val eventConsumer: suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
    val hostedConstants: Map<String, Value> = mapOf(),
) : EvaluationContext {
    override val stack = EvaluationStack(this)

    // The builder is handed on unevaluated; the default consumer ignores it, so no event is ever
    // built.
    override suspend fun postEvent(flag: EventFlag, eventBuilder: () -> ExecutionEvent) {
        eventConsumer(flag, eventBuilder)
    }

    // For each directory in paths, every direct child is checked for a module.mpt file. Paths that
    // are not directories, and children without that file, are dropped.
    private val initialModulesPaths = paths
        .filter { it.isDirectory }
        .flatMap { FS.list(it) }
        .map { it.resolve("module.mpt") }
        .filter { FS.exists(it) }

    // The map is replaced as a whole rather than mutated, so @Volatile lets other threads see the
    // newest snapshot.
    @Volatile
    private var unitsMap: Map<Path, MptParsedUnit> = emptyMap()

    private val modifiedUnitSinceLastCheck = mutableSetOf<MptParsedUnit>()

    private val namedCache = mutableMapOf<String, LocatedNode<Named>>()
        .apply {
            // Standard types are keyed by their plain name and operation structure fields by "op_"
            // plus their name, so a field and a type with the same name do not overwrite each
            // other.
            mptStandardTypes.forEach { (t, _) -> this[t.name.name()] = LocatedNode(mptStandardUnit, t, emptyList()) }
            operationStructureFields.forEach { (f, _) -> this["op_${f.name.name()}"] = LocatedNode(mptStandardUnit, f, emptyList()) }
        }

    private val referenceCache = mutableMapOf<Reference, LocatedNode<Named>>()
    private val typeCache = mutableMapOf<TypeExpression, ResolvedType>()
    private val emptyStructuredLiteralCache = mutableMapOf<StructuredLiteral, ResolvedType>()
    private val resolvedArgumentTypes = mutableMapOf<ReferenceUse, Map<String, ResolvedType>>()
    private val namedTypeCache = mutableMapOf<Named, ResolvedType>()
        .apply {
            // Seeded with the same standard types and operation fields as namedCache, so they
            // resolve to their types without any unit being parsed.
            mptStandardTypes.forEach { (n, t) -> this[n] = t }
            operationStructureFields.forEach { (n, t) -> this[n] = t }
        }
    private val declarationValueCache = mutableMapOf<Declaration, Value>()
    private val annotationValueCache = mutableMapOf<AnnotationUsage, Pair<AnnotationDeclaration, StructureValue>>()
    private val cacheableAnnotationCache = mutableMapOf<OperationDeclaration, List<String>>()
    private val usedNamedCache = mutableSetOf<Named>()
    private val fieldReferenceCache = mutableMapOf<FieldLiteral, FieldOrParameter>()
    private val dependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()
    private val implicitDependenciesCache = mutableMapOf<MptParsedUnit, Set<String>>()
    private val recursiveFields = mutableMapOf<TypeReference, RecursiveResolvedType>()
    private val nonIncludedUnit = mutableMapOf<Path, MptParsedUnit>()

    private val internalConstants: Map<String, Value> = com.sellefen.mpt.exe.hosted.hostedConstants(this)

    // getValue throws if a constant's qualified name has no hosted value.
    private val constantCallback: (ConstantDeclaration) -> Value = { constant ->
        internalConstants.getValue(constant.qualifiedName)
    }

    private val internalOperations: Map<String, suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value?> =
        initializationHostedOperations()

    // Only hosted operations can be run while modules are being initialized.
    private val operationCallback: suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
        { _, source, operation, arguments ->
            internalOperations[operation.qualifiedName]?.invoke(this, source, operation, arguments)
                ?: executionFail("Can't run operation '${operation.qualifiedName}' at initialization time", source)
        }

    val unitIds: List<Path>
        get() = unitsMap.keys.toList()

    val parsedUnits: List<MptParsedUnit>
        get() = unitsMap.values.toList()

    // Copies and re-sorts on every access.
    val sortedParsedUnits: List<MptParsedUnit>
        get() = unitsMap.values.toList().sortedByDependencies()

    val named: List<LocatedNode<Named>>
        get() = namedCache.values.toList()

    fun isNotIncluded(path: Path) = nonIncludedUnit.contains(path)
    // Scans the whole cache on each call and keeps only user type declarations whose resolved type
    // equals the argument.
    fun namedTypesFor(resolved: ResolvedType): List<UserTypeDeclaration> =
        namedTypeCache
            .filter { it.value == resolved }
            .keys.mapNotNull { it as? UserTypeDeclaration }
}
