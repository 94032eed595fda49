package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value

/**
 * Searched element wrapper for an internal [Value].
 * @param value internal [Value]
 */
@JvmInline
internal value class SearchedValue(
    val value: Value
): SearchedElement
