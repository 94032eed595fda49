package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.analyze.analyzeModule
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.Include
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.walkWithContext
import okio.Path

class MptParserContext(
    val constantCallback: (ConstantDeclaration) -> Value,
    val operationCallback: suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value
) : EvaluationContext {

    @Volatile
    private var unitsMap: Map<Path, MptParsedUnit> = mapOf()

    private val declarationValueCache = mutableMapOf<Declaration, Value>()
    private val annotationValueCache: MutableMap<AnnotationUsage, Pair<AnnotationDeclaration, StructureValue>> =
        mutableMapOf()
    private val cacheableAnnotationCache = mutableMapOf<OperationDeclaration, List<String>>()

    private val nonIncludedUnit = mutableMapOf<Path, MptParsedUnit>()

    private suspend fun verify(unit: MptParsedUnit) {
        // Units without a Module model are skipped entirely, including the inclusion check.
        val model = unit.model as Module? ?: return

        // An included unit counts only if its module is parsed and lists this unit's path.
        // Otherwise the unit is recorded in nonIncludedUnit and warned about. Once a later check
        // finds it listed, the else branch drops that record.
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

        analyzeModule(this, unit, model)
        for (include in model.children.filterIsInstance<Include>()) {
            // Both separator styles are rejected, so an include naming a subfolder is flagged on
            // any platform. Analysis and the walk still run afterwards.
            if (include.path.reference.contains('/') || include.path.reference.contains('\\')) {
                (unit.parser as MptParser).addError(
                    ParsingError(
                        include.path.position,
                        include.path.endPosition,
                        "Included files must be in the module folder",
                        errorCode = "Analyze"
                    )
                )
            }
        }

        model.walkWithContext(null, verifyVisitor(this, unit))
    }

    fun getErrors(): List<ParsingError> {
        return unitsMap.entries.flatMap { it.value.errors }
    }

    override val parser: MptParserContext
        get() = this

    /**
     * Unlike namedForReference, an unresolved name is a Severe error rather than null.
     */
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

    fun valueForReference(name: Reference): Value? {
        // Null both when the reference resolves to something other than a Declaration and when no
        // value has been cached for it yet.
        return (namedForReference(name)?.node as? Declaration)?.let { declarationValueCache[it] }
    }

    fun valueForName(name: String): Value? {
        return (named(name)?.node as? Declaration)?.let { declarationValueCache[it] }
    }

    fun valueForDeclaration(declaration: Declaration): Value? {
        return declarationValueCache[declaration]
    }

    fun valueForAnnotation(annotation: AnnotationUsage): Pair<AnnotationDeclaration, StructureValue>? {
        return annotationValueCache[annotation]
    }

    fun cacheableStatus(operation: OperationDeclaration): List<String>? {
        return cacheableAnnotationCache[operation]
    }

    override suspend fun runHosted(
        source: TreeNode,
        operation: OperationDeclaration,
        arguments: Map<String, Value>
    ): Value? {
        // Hosted operations are delegated entirely to the callback, which receives this context.
        return operationCallback(this, source, operation, arguments)
    }

    override suspend fun runImplementedBy(
        source: TreeNode,
        operation: OperationDeclaration,
        body: ImplementedBy,
        arguments: Map<String, Value>
    ): Value? {
        // This context can't run implementedBy bodies; executionFail never returns normally here,
        // since the function has no other return.
        executionFail("Can't run implementedBy @Initialization")
    }
}
