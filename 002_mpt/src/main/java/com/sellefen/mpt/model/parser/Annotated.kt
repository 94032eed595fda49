package com.sellefen.mpt.model.parser

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.parser.ast.TreeNode

/**
 * A node that annotations can be put on.
 */
interface Annotated : TreeNode {
    val annotations: List<AnnotationUsage>

    /**
     * The annotations whose declaration has one of these qualified names, as "mpt::Test".
     */
    fun findAnnotations(context: MptParserContext, vararg qualifiedNames: String): List<AnnotationUsage> =
        annotations.filter {
            (context.namedForReference(it.annotation)?.node as? Declaration)?.qualifiedName in qualifiedNames
        }
}
