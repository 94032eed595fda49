package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.asStringListOrNull
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.utilities.exists
import kotlin.coroutines.cancellation.CancellationException
import okio.Path.Companion.toPath

class MptParserContext :
    EvaluationContext {

    private val annotationValueCache = mutableMapOf<AnnotationUsage, Pair<AnnotationDeclaration, StructureValue>>()
    private val cacheableAnnotationCache = mutableMapOf<OperationDeclaration, List<String>>()

    suspend fun evaluateAnnotationUsages(unit: MptParsedUnit, annotated: Annotated) {
        // Each usage has its own try block, so a failing annotation becomes a parser error and the
        // remaining usages are still evaluated.
        annotated.annotations.forEach { annotationUsage ->
            try {
                val annotation = evaluateAnnotation(annotationUsage)
                // A null evaluation caches nothing for this usage.
                if (annotation != null) {
                    annotationValueCache[annotationUsage] = annotation
                    // Cacheable counts only on operations and Resource only on constants; on other
                    // declarations the value is cached but not acted on.
                    if (annotation.first.qualifiedName == "mpt::Cacheable" && annotated is OperationDeclaration) {
                        // A missing or non-string-list "dependencies" value records the operation
                        // with no dependencies rather than failing.
                        val dependencies = annotation.second.valueAt("dependencies")?.asStringListOrNull ?: emptyList()
                        cacheableAnnotationCache[annotated] = dependencies
                    } else if (annotation.first.qualifiedName == "mpt::Resource" && annotated is ConstantDeclaration) {
                        val resourceName = valueForDeclaration(
                            annotated,
                        )
                        // Only string-valued resources are checked for an existing path.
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
                (unit.parser as MptParser).addError(e.error)
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so coroutine cancellation propagates instead
                // of being reported as an evaluation failure.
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

}
