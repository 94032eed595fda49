/*
 * Turns a module into triples of operation declaration, matching annotation usage and resolved
 * structure value, at most one per operation and in declaration order; other declaration kinds are
 * skipped, as are operations without a resolvable first match.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration

class OperationAnnotationFinder (
    private val context: MptParserContext,
    private val annotation: String,
) : (Module) -> Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> {

    override fun invoke(module: Module): Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> =
        module
            .declarations
            .filterIsInstance<OperationDeclaration>()
            .mapNotNull { declaration ->
                declaration
                    .findAnnotations(context, annotation)
                    .map { a -> context.valueForAnnotation(a)?.let { Triple(declaration, a, it.second) } }
                    .firstOrNull()
        }
}
