/*
 * Stores operation results as pretty-printed JSON files in a cache directory and restores them
 * later, together with the output files those results point to. saveResult copies each output file
 * into the directory under a name built from the reference and a hex hash of that output's path
 * reference, then writes the result JSON under the reference alone. retrieveCache reads that JSON
 * back into a value, then copies the saved files to the output paths computed for the restored
 * result. Both methods find files only through the reference string. clear deletes the stored
 * files.
 */
package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.utilities.FS
import com.sellefen.utilities.isFile
import com.sellefen.utilities.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import okio.Path
import okio.buffer
import okio.use
import kotlin.text.toHexString

class FileCacheHandler(
    val parser: MptParserContext,
    val cacheDirectory: Path
): CacheHandler {
    private val json = Json {
        prettyPrint = true
    }

    private fun cacheFilename(reference: String): String {
        return "$reference.mptcache"
    }

    private fun cacheFilename(reference: String, pathReference: String): String {
        // Names the side file for one output, e.g. reference "abc" with hash "0000001f" gives
        // "abc_0000001f.mptcache".
        return "${reference}_$pathReference.mptcache"
    }

    override suspend fun retrieveCache(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>
    ): Value? {
        val path = cacheDirectory.resolve(cacheFilename(reference))

        // A missing result file counts as a cache miss and yields null.
        if (!FS.exists(path)) return null

        val content = FS.source(path).buffer().use { it.readUtf8() }

        context.infoEvent(EventFlag.Cache) { "Retrieving cached result from '$path'" }

        val result = json.parseToJsonElement(content)
            .jsonObject
            .cacheValue(context)

        val actualResult = hydrationResult(values, result)

        context.parser.allOutputPaths(values, actualResult).forEach { (pathReference, current) ->
            val hash = pathReference.hashCode().toHexString()
            val source = cacheDirectory.resolve(cacheFilename(reference, hash))

            // Outputs with no saved side file are skipped, so their current path is left
            // untouched.
            if (source.isFile()) {
                context.infoEvent(EventFlag.Cache) { "Retrieving cached file '$source' to '$current'" }
                // Parent folders are created first so the copy does not fail on a fresh output
                // location.
                current.parent?.let { FS.createDirectories(it) }
                FS.copy(source, current)
            }
        }

        return actualResult
    }

    override suspend fun saveResult(
        context: ExecutionContext,
        reference: String,
        values: Map<TypeWithName, Value>,
        result: Value
    ) {
        val stableResult = dehydrationResult(values, result)

        context.parser.allOutputPaths(values, result)
            .forEach { (pathReference, source) ->
            val hash = pathReference.hashCode().toHexString()
            val target = cacheDirectory.resolve(cacheFilename(reference, hash))

            context.infoEvent(EventFlag.Cache) { "Caching file '$source' to '$target'" }

            // Only regular files are copied, so directories and absent outputs get no side file.
            if (source.isFile()) {
                FS.copy(source, target)
            }
        }

        val path = cacheDirectory.resolve(cacheFilename(reference))

        context.infoEvent(EventFlag.Cache) { "Caching result to '$path'" }

        FS.sink(path).buffer().use { it.writeUtf8(json.encodeToString(JsonElement.serializer(), stableResult.cacheJson)) }
    }

    override fun clear() {
        // The pattern matches both result files and per-output side files, since both end in
        // ".mptcache".
        cacheDirectory.list(".*\\.mptcache$".toRegex()).forEach {
            FS.delete(it)
        }
    }
}
