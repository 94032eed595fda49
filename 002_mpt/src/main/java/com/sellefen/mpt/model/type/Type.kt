package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.failureStandardType

val unresolved = UnresolvedType()

fun ResolvedType.isFailure() = this is StandardResolvedType && this.type == failureStandardType

// Every argument type of [other] must exist here under the same name and be assignable to it
internal fun ResolvedType.checkArgumentTypes(other: ResolvedType): Boolean {
    // Extra arguments on this side are ignored, and an other without arguments always passes.
    return other.argumentTypes.all { (name, type) ->
        this.argumentTypes[name].let { it != null && it.assignableTo(type) }
    }
}
