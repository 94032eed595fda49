/*
 * A singleton null typed as nothing that equals only itself and can be cast only to nullable
 * types.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data object NullValue : StandardValue {
    override val type: ResolvedType = nothingResolvedType

    override fun isEqualTo(other: Value): Boolean = other is NullValue

    override fun label(depth: Int): String = "null"

    override fun castableTo(type: ResolvedType): Boolean =
        type.nullable

    /**
     * Returns itself for any newType, so its type stays nothing.
     */
    override fun assignedTo(newType: ResolvedType): Value =
        this
}
