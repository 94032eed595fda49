/*
 * Models an enum type resolved to its list of literal names, always backed by enumStandardType and
 * carrying no type arguments or constraints. Every transforming method returns the same instance
 * except newNullable, which returns a copy with a new forcedNullable, so the label is rebuilt only
 * through that copy.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.enumStandardType
import com.sellefen.mpt.model.parser.StandardTypeDeclaration

data class EnumResolvedType(
    val literals: List<String>,
    override val forcedNullable: Boolean = false,
) : StandardResolvedType {
    override val type: StandardTypeDeclaration
        get() = enumStandardType
    override val argumentTypes: Map<String, ResolvedType>
        get() = emptyMap()
    override val constrains: List<ResolvedConstrain>
        get() = emptyList()
    /**
     * Built once at construction: literals A and B with nullable set give "Enum {A, B}?".
     */
    override val label: String = buildString {
        append("Enum {")
        append(literals.joinToString())
        append("}")
        if (nullable)
            append("?")
    }

    override fun clearConstrains(): ResolvedType {
        return this
    }

    /**
     * Constraints are ignored here, so constrains stays empty.
     */
    override fun newWithConstrain(constrain: ResolvedConstrain): EnumResolvedType {
        return this
    }

    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): EnumResolvedType {
        return this
    }

    override fun newNullable(nullable: Boolean): ResolvedType {
        if (nullable == this.nullable) return this
        return copy(forcedNullable = nullable)
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): EnumResolvedType {
        return this
    }

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): ResolvedType {
        return this
    }
}
