/*
 * Serializable enum of cache choices, each labelled with its own name.
 */
package com.sellefen.mpt.ui.model

import kotlinx.serialization.Serializable

@Serializable
enum class CacheMethod(val text: String) {
    Memory("Memory"),
    File("File"),
    None("None")
}
