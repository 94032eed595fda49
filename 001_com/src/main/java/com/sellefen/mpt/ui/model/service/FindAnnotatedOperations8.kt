/*
 * Finds the operation declarations of a module that are marked with the given annotation. It
 * returns each one with its annotation usage and the structure value that the parser context gives
 * for that usage, and the class is usable directly as a Module-to-triples function.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration

class FindAnnotatedOperations8(
    private val context: MptParserContext,
    private val annotation: String,
) : (Module) -> Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> {
    override fun invoke(module: Module): Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> =
        module.declarations.filterIsInstance<OperationDeclaration>()
        .mapNotNull { declaration ->
            // Only the first matching annotation counts; if it has no value the declaration is skipped
            declaration.findAnnotations(context, annotation)
                .map { usage ->
                    context.valueForAnnotation(usage)?.let {
                        // The triple's third item is the second component of what
                        // valueForAnnotation returned for this usage.
                        Triple(declaration, usage, it.second)
                    }
                }
                .firstOrNull()
        }
}
