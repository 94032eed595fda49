/*
 * Sealed marker for standard values that hold elements and report their count.
 */
package com.sellefen.mpt.exe.value

sealed interface CollectionValue : StandardValue {
    val size: Int
}
