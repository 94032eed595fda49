package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.TypeWithName

/**
 * [CacheHandler] that never caches anything: every reference resolves to a cache miss and result
 * writes are discarded.
 */
object NoCacheHandler : CacheHandler {

    /**
     * Gives a null reference for every operation, whatever the values.
     */
    override suspend fun cacheReference(
        context: ExecutionContext,
        operation: OperationDeclaration,
        values: Map<TypeWithName, Value>
    ) = null

    override suspend fun saveResult(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>,
        result: Value
    ) {
        // no cache at all
    }

    /**
     * Gives a miss for any reference and values.
     */
    override suspend fun retrieveCache(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>
    ): Value? = null

    override fun clear() = Unit
}
