/*
 * Builds cache keys for operation calls and rewrites path values so cached results do not depend
 * on concrete argument locations. hashForOperationCall folds several inputs into one HashBuilder:
 * the tool version, the module hashes of the operation's scope and its dependencies, file
 * timestamps, and argument hashes from cacheHash or outputsCacheHash. cacheReference turns that
 * hash into a file-safe name. allPaths gathers path-typed strings from nested values.
 * dehydrationResult swaps argument path prefixes for ${name} placeholders, and hydrationResult
 * swaps them back.
 */
package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.safeFileName
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.LongValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.version
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.ImplementedBy
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.utilities.FS
import com.goncalossilva.murmurhash.MurmurHash3
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Only arguments annotated mpt::Output or mpt::Outputs contribute, together with the result under
 * the "<result>" prefix. Keys look like "out.0" or "<result>.field", and a later entry with the
 * same key overwrites an earlier one.
 */
fun MptParserContext.allOutputPaths(values: Map<TypeWithName, Value>, result: Value): Map<String, Path> {
    return buildMap {
        values.forEach { (k, v) ->
            when {
                isCacheOutput(k) || isCacheOutputs(k) -> {
                    allPaths(v, k.name, this)
                }
            }
        }
        allPaths(result, "<result>", this)
    }
}

// Collects every path-typed string found in the value, keyed by its dotted location under the prefix
private fun allPaths(value: Value, prefix: String, result: MutableMap<String, Path>) {
    // String values that are not path-typed, and scalar values, add nothing. Map keys are inserted
    // into the dotted key through string interpolation.
    when (value) {
        is StringValue -> when {
            value.type.assignableTo(pathResolvedType) -> {
                result[prefix] = value.value.toPath()
            }
        }

        is ListValue -> {
            value.value.forEachIndexed { i, value ->
                allPaths(value, "$prefix.$i", result)
            }
        }

        is MapValue -> value.value.entries.forEach { (k, v) ->
            allPaths(v, "$prefix.$k", result)
        }

        is StructureValue -> value.fields.forEach {
            allPaths(it.value, "$prefix.${it.name}", result)
        }

        else -> Unit
    }
}

/**
 * Each argument path becomes a (from, to) pair, where from is the path text and to is a
 * placeholder. For example, if argument dir holds /tmp/x, a result path /tmp/x/out.txt becomes
 * ${dir}/out.txt. Nested arguments use dotted names such as ${args.0}.
 */
fun dehydrationResult(arguments: Map<TypeWithName, Value>, result: Value): Value {
    val allArgumentsPath: List<Pair<String, String>> = buildMap {
        arguments.forEach { (name, value) ->
            allPaths(value, name.name, this)
        }
    }.map { (name, value) ->
        value.toString() to "\${"+name+"}"
    }

    return internalStabilizeResult(allArgumentsPath, result)
}

/**
 * Performs the inverse of dehydrationResult: placeholders such as ${dir} are replaced by the
 * current argument's path text, so ${dir}/out.txt becomes /tmp/y/out.txt for a new dir.
 */
fun hydrationResult(arguments: Map<TypeWithName, Value>, result: Value): Value {
    val allArgumentsPath: List<Pair<String, String>> = buildMap {
        arguments.forEach { (name, value) ->
            allPaths(value, name.name, this)
        }
    }.map { (name, value) ->
        "\${"+name+"}" to value.toString()
    }

    // Only lists, structures and path-typed strings are rewritten; map and scalar values are
    // returned unchanged.
    return internalStabilizeResult(allArgumentsPath, result)
}

// Rewrites the leading part of path values using the first matching (from, to) pair
private fun internalStabilizeResult(arguments: List<Pair<String, String>>, result: Value): Value = when(result) {
    is ListValue -> result.copy(value = result.value.map { internalStabilizeResult(arguments, it) }.toMutableList())
    is StructureValue -> result.copy(fields = result.fields.map { it.copy(value = internalStabilizeResult(arguments, it.value)) })
    is StringValue ->  when {
        result.type.assignableTo(pathResolvedType) -> {
            // The match is a plain string prefix test. When several pairs match, the first one in
            // list order wins.
            arguments.firstOrNull { result.value.startsWith(it.first) }
                ?.let { result.copy(value = it.second+result.value.removePrefix(it.first)) }
                ?: result
        }

        else -> result
    }

    else -> result
}

/**
 * Recursively combines hashes of the value tree. Both null and NullValue hash to zero. An
 * operation is seeded with its qualified name, and each structure field or map entry adds its name
 * or key hash before its value's hash.
 */
fun MptParserContext.cacheHash(value: Value?, deep: Boolean = true): HashBuilder = when (value) {
    null -> 0.hash

    is OperationValue -> value.filled.entries
        .fold(value.operation.qualifiedName.hashCode().hash) { acc, next ->
            acc + next.key.name.hashCode() + cacheHash(next.value, deep)
        }

    is StructureValue -> value.fields.fold(0.hash) { acc, next ->
        acc + next.name.hashCode() + cacheHash(next.value, deep)
    }

    is ListValue -> value.value.fold(0.hash) { acc, elem ->
        acc + cacheHash(elem, deep)
    }

    is MapValue -> value.value.entries.fold(0.hash) { acc, next ->
        acc + next.key.hashCode() + cacheHash(next.value, deep)
    }

    is StringValue -> when {
        // In deep mode a path is hashed by the content of the file it points to
        deep && value.type.assignableTo(pathResolvedType) -> {
            val path = value.asPath
            // A metadata failure is treated like a missing file, so the path hashes to 0.
            // Directories also hash to 0.
            val metadata = try {
                FS.metadataOrNull(path)
            } catch (e: Throwable) {
                null
            }

            when (metadata?.isRegularFile) {
                // The whole file is read into memory. The mask keeps the 32-bit hash unsigned: -1
                // becomes 4294967295 instead of a negative long.
                true -> FS.source(path).buffer().use { buffer ->
                    (MurmurHash3().hash32x86(buffer.readByteArray()).toLong() and 0xFFFFFFFFL).hash
                }

                else -> 0.hash
            }
        }

        else -> value.value.hashCode().hash
    }

    is RealValue -> value.value.toDouble().hashCode().hash

    is IntValue -> value.value.toInt().hashCode().hash

    is LongValue -> value.value.toLong().hashCode().hash

    is BooleanValue -> value.value.hashCode().hash

    is NullValue -> 0.hash
}

/**
 * A structure reports its qualified name when it has one, and "structure" otherwise.
 */
val Value.kind: String
    get() = when (this) {
        is OperationValue -> "operation"
        is StructureValue -> qualifiedName ?: "structure"
        is ListValue -> "list"
        is MapValue -> "map"
        is StringValue -> "string"
        is RealValue -> "real"
        is IntValue -> "int"
        is LongValue -> "long"
        is BooleanValue -> "boolean"
        is NullValue -> "null"
    }

/**
 * Starts from an empty builder and adds the int, whereas Long.hash passes the value to the
 * constructor.
 */
val Int.hash: HashBuilder
    get() = HashBuilder() + this

val Long.hash: HashBuilder
    get() = HashBuilder(this)

val String.hash: HashBuilder
    get() = HashBuilder() + this

/**
 * Returns null when cacheableStatus yields null. Otherwise the dependency list it returns feeds
 * the hash, giving a name of the form <safe qualified name>_<hex hash>.
 */
fun cacheReference(parser: MptParserContext, operation: OperationDeclaration, values: Map<TypeWithName, Value>): String? {
    val dependencies = parser.cacheableStatus(operation) ?: return null

    return parser.hashForOperationCall(operation, dependencies, values)
        .let { hash -> operation.qualifiedName.safeFileName()+"_"+hash.value.toHexString() }
}

/**
 * Evaluates to false when the source is not Annotated, because the null result counts as empty.
 */
fun MptParserContext.isCacheOutput(name: TypeWithName) =
    (name.source as? Annotated)?.findAnnotations(this, "mpt::Output").isNullOrEmpty().not()

fun MptParserContext.isCacheOutputs(name: TypeWithName) =
    (name.source as? Annotated)?.findAnnotations(this, "mpt::Outputs").isNullOrEmpty().not()

/**
 * Only the shape of output arguments is hashed: a list contributes its size, and a map contributes
 * its key hashes. Changes to their contents therefore leave the key unchanged.
 */
fun outputsCacheHash(value: Value?): HashBuilder = when (value) {
    is ListValue -> HashBuilder(value.value.size.toLong())
    is MapValue -> value.value.keys.fold(HashBuilder()) { acc, key -> acc + key.hashCode() }
    else -> HashBuilder(0L)
}

fun MptParserContext.hashForOperationCall(
    operation: OperationDeclaration,
    dependencies: List<String>,
    values: Map<TypeWithName, Value>
): HashBuilder {
    var hash = HashBuilder()

    // Including the version date ties every key to the tool version.
    hash += version.date.hashCode()

    // When the operation's file is not parsed, the module hashes of the scope and its dependencies
    // are skipped.
    this.parsed(operation.position.path)?.let { currentScope ->
        hash = this.dependencies(currentScope).flatMap { path ->
            this.filterParsed { path == it.name }
        }.fold(hash) { acc, next ->
            acc + next.moduleHash(this)
        }

        hash += currentScope.moduleHash(this)
    }

    hash += operation.qualifiedName.hashCode()

    // A dependency file without metadata contributes -1 instead of a timestamp.
    dependencies.forEach { path ->
        hash = hash + path.hashCode() + (FS.metadataOrNull(path.toPath())?.lastModifiedAtMillis ?: -1L)
    }

    when (val body = operation.body) {
        is ImplementedBy -> {
            // This resolves the implementing declaration and hashes its path and modification
            // time, so editing that file changes the key.
            namedForReference(body.path)?.let { operation ->
                operation.path.let { path ->
                    hash = hash + path.hashCode() + (FS.metadataOrNull(path)?.lastModifiedAtMillis ?: -1L)
                }
            }
        }

        else -> Unit
    }

    // Arguments marked mpt::Output are left out entirely. The others are hashed shallowly (deep =
    // false), so a path argument counts by its text and not by its file content.
    values.filterKeys { !isCacheOutput(it) }.forEach { (name, arg) ->
        hash += name.name.hashCode()

        hash += when {
            isCacheOutputs(name) -> outputsCacheHash(arg)

            else -> cacheHash(arg, false)
        }
    }

    return hash
}
