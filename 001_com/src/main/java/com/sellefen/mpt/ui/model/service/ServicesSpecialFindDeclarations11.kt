package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration

// For each operation, only the first matching annotation usage counts; it is skipped when that usage has no value.
class ServicesSpecialFindDeclarations11(private val context: MptParserContext, private val annotation: String) :
    (Module) -> Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> {

    /**
     * Results keep declaration order, and operations without the annotation are left out.
     */
    override fun invoke(module: Module): Iterable<Triple<OperationDeclaration, AnnotationUsage, StructureValue>> =
        module.declarations.filterIsInstance<OperationDeclaration>().mapNotNull {
            // valueForAnnotation runs for every matching usage, though only the first is kept; the
            // second part of its result becomes the triple's value.
            it.findAnnotations(context, annotation).map { a -> context.valueForAnnotation(a)?.run { Triple(it, a, second) } }.firstOrNull()
        }
}
