/*
 * Declares a cache for operation results, keyed by a string reference built from an operation and
 * its argument values; lookups can return null.
 */
package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.TypeWithName

interface CacheHandler {

    suspend fun retrieveCache(context: ExecutionContext, reference: String, values: Map<TypeWithName, Value>): Value?

    suspend fun saveResult(context: ExecutionContext, reference: String, values: Map<TypeWithName, Value>, result: Value)

    /**
     * The default body passes context.parser on to the cacheReference overload that takes a
     * parser.
     */
    suspend fun cacheReference(context: ExecutionContext, operation: OperationDeclaration, values: Map<TypeWithName, Value>): String? =
            cacheReference(context.parser, operation, values)

    fun clear()
}
