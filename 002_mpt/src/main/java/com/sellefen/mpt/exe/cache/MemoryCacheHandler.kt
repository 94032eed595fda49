/*
 * Keeps operation results in memory per reference, along with the bytes of their output files, so
 * a later run can restore both. Saving stores a dehydrated result and reads each existing output
 * file. Retrieving hydrates the stored result against the current values and writes those bytes
 * back to the output paths. Work on any one reference is serialised by its own mutex.
 */
package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.utilities.FS
import com.sellefen.utilities.isFile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import okio.Path
import okio.buffer

class MemoryCacheHandler(
    val parser: MptParserContext
) : CacheHandler {
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * On a ConcurrentHashMap, getOrPut uses putIfAbsent, so concurrent first callers for one
     * reference share a single Mutex.
     */
    private fun lockFor(reference: String) = locks.getOrPut(reference) { Mutex() }
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    /** Number of cached entries. */
    val entryCount: Int get() = cache.size

    override suspend fun retrieveCache(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>
    ): Value? = lockFor(reference).withLock {
        // A miss returns null before any file is written.
        val entry = cache[reference] ?: return null
        val hydrated = hydrationResult(values, entry.result)
        context.parser.allOutputPaths(values, hydrated).forEach { (pathReference, path) ->
            val buffer = entry.paths[pathReference] ?: return@forEach
            path.parent?.let { FS.createDirectories(it) }
            FS.sink(path).buffer().use { it.write(buffer) }
        }
        hydrated
    }

    override suspend fun saveResult(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>,
        result: Value
    ) = lockFor(reference).withLock {
        val dehydrated = dehydrationResult(values, result)
        // Only paths that currently exist as files are read; the other paths get no entry.
        val destination = context.parser.allOutputPaths(values, result)
            .filterValues { it.isFile() }
            .map { (pathReference, path) ->
                context.infoEvent(EventFlag.Cache) { "Caching file '$path'" }
                pathReference to FS.source(path).buffer().use { it.readByteArray() }
            }
            .toMap()
        cache[reference] = CacheEntry(
            result = dehydrated,
            paths = destination
        )
    }

    override fun clear() {
        locks.clear()
        cache.clear()
    }

    data class CacheEntry(
        val result: Value,
        val paths: Map<String, ByteArray>
    )

}
