/*
 * Turns a module into triples of declaration, matching annotation usage and resolved structure
 * value, at most one per declaration and in declaration order, leaving out declarations whose
 * annotation is absent or whose value does not resolve.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Module

class DeclarationAnnotationFinder (
    private val context: MptParserContext,
    private val annotation: String,
) : (Module) -> Iterable<Triple<Declaration, AnnotationUsage, StructureValue>> {

    override fun invoke(module: Module): Iterable<Triple<Declaration, AnnotationUsage, StructureValue>> =
        module
            .declarations
            .filterIsInstance<Declaration>()
            .mapNotNull { declaration ->
                declaration
                    .findAnnotations(context, annotation)
                    .map { a -> context.valueForAnnotation(a)?.let { Triple(declaration, a, it.second) } }
                    .firstOrNull()
        }
}
