package com.sellefen.mpt.exe.test

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration

/**
 * As a data class, equality and hashing cover every field, including platforms and the
 * forcedHosted map.
 */
data class TestDescription(
    val operation: OperationDeclaration,
    /** The name of the set containing [operation]. Default: `unit`. */
    val set: String = "unit",
    val ignore: Boolean = false,
    val platforms: List<String> = emptyList(),
    val minimumTime: Long? = null, val maximumTime: Long? = null,
    /** Operations forced to be externally evaluated during the test run. */
    val forcedHosted: Map<OperationDeclaration, Value?> = emptyMap(),
)
