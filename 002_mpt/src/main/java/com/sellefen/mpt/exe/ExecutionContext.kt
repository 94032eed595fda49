package com.sellefen.mpt.exe

/**
 * A missing resource and a resource of the wrong type each throw IllegalArgumentException.
 */
inline fun <reified T> ExecutionContext.getResourceAs(id: Int): T {
    when (val resource = getResource(id)) {
        is T -> return resource
        null -> throw IllegalArgumentException("Resource $id doesn't exist")
        else -> throw IllegalArgumentException("Resource $id isn't ${T::class.simpleName}")
    }
}
