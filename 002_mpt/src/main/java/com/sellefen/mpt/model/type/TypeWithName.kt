package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.NameableArgument
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.parser.ast.TreeNode

/**
 * A pairing of a [ResolvedType] with a name.
 */
data class TypeWithName(
    val source: TreeNode?,
    val name: String,
    val type: ResolvedType,
    val default: Expression? = null
) : NameableArgument {

    override val argumentName: String = name

    fun hasAnnotation(name: String, context: MptParserContext): Boolean {
        // Only a FieldOrParameter source can carry annotations, so a null source or any other node
        // type gives false.
        if (source is FieldOrParameter) {
            // A null result from findAnnotations falls through to false, just like an empty
            // result.
            source.findAnnotations(context, name)?.let {
                return it.isNotEmpty()
            }
        }
        return false
    }

    /**
     * True when the source carries the mpt::Transient annotation.
     */
    fun transient(context: MptParserContext): Boolean {
        return hasAnnotation("mpt::Transient", context)
    }

    /**
     * True when the source carries the mpt::Kind annotation.
     */
    fun kind(context: MptParserContext): Boolean {
        return hasAnnotation("mpt::Kind", context)
    }

    override fun toString(): String {
        return buildString {
            append(name)
            append(": ")
            append(type.label)
            // The default part is appended only when a default expression exists, giving "name:
            // label = shortened default"; otherwise the text is just "name: label".
            default?.let {
                append(" = ")
                append(it.shortenText())
            }
        }
    }

}
