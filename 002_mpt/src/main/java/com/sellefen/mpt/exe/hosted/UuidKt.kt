/*
 * Offers UUIDs to scripts as string values: random ones, ones parsed from text, and ones derived
 * from a reference value. Derived UUIDs are deterministic, so the same seed always gives the same
 * UUID. A seed is reduced to a 64-bit number, split big-endian into eight bytes, and those bytes
 * are repeated to fill the 16 bytes of a UUID.
 */
package com.sellefen.mpt.exe.hosted

import com.benasher44.uuid.uuidFrom
import com.benasher44.uuid.uuidOf
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.cache.cacheHash
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import java.util.UUID

/**
 * Byte i holds bits i*8 to i*8+7, and mod(256) keeps it in 0..255 even for negative input. The
 * reverse puts the high byte first, so 0x0102L becomes 00 00 00 00 00 00 01 02.
 */
private fun Long.toByteArray(): ByteArray = ByteArray(8) { i ->
    // ..., 48-56, 56-64
    (this ushr (i * 8)).mod(256).toByte()
}.also { array ->
    // 56-64, 48-56, ...
    array.reverse()
}

suspend fun EvaluationContext.mptNewUuid(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    return newUuid().toString().getValue()
}

suspend fun EvaluationContext.mptParseUuid(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val uuidString = arguments.asString("source")
    return parseUuid(uuidString).toString().getValue()
}

suspend fun EvaluationContext.mptNewUuidFrom(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val reference = arguments["reference"] ?: NullValue
    // The reference's cache hash is the seed, so references with equal hashes map to the same
    // UUID.
    val hash = parser.cacheHash(reference)
    return newUuid(hash).toString().getValue()
}

//region UUID utils
fun newUuid(): UUID {
    return UUID.randomUUID()
}

fun newUuid(seed: Any): UUID {
    // Only the 32-bit hashCode is used, sign-extended to Long, so the first four seed bytes are
    // all 00 or all FF.
    return newUuid(seed.hashCode().toLong())
}

fun newUuid(seed: Long): UUID {
    val seedBytes = seed.toByteArray()
    // Repeat bytes on double UUID size
    val bytes = ByteArray(16) { i -> seedBytes[i % 8] }
    return uuidOf(bytes)
}

fun newUuid(seed: String): UUID {
    // Gives the same result as newUuid(seed: Any) for the same string, because both use the
    // string's hashCode.
    val seedBytes = (seed.hashCode().toLong()).toByteArray()
    // Repeat bytes on double UUID size
    val bytes = ByteArray(16) { i -> seedBytes[i % 8] }
    return uuidOf(bytes)
}

fun parseUuid(source: String): UUID {
    return uuidFrom(source)
}
//endregion
