/*
 * Decides whether a version string lies within a VersionRange. It parses the version and each
 * bound into integer arrays and compares them component by component.
 */
@file:JvmName("LicenseVerifierKt")

package com.sellefen.mpt.ui.license

import mui.VersionRange

// --- Version comparison (hand-rolled) ---

internal fun VersionRange.inclusiveContains(version: String): Boolean {
    // An unparsable app version is never in range. A null or unparsable bound leaves that side of
    // the range open.
    val v = version.version() ?: return false
    val low = min?.version()
    val high = max?.version()
    if (low != null && compare(v, low) < 0) return false
    if (high != null && compare(v, high) > 0) return false
    return true
}

/** Parse "1.2.3" into `[1,2,3]`. Tolerates trailing `-rcX` / `+meta`. */
internal fun String.version(): IntArray? {
    val trimmed = trim()
    if (trimmed.isEmpty()) return null
    // For example, "1.4.0-rc1+b7" is cut to "1.4.0".
    val core = trimmed.substringBefore('-').substringBefore('+')
    val parts = core.split('.')
    val out = IntArray(parts.size)
    parts.forEachIndexed { i, p ->
        val n = p.toIntOrNull() ?: return null
        if (n < 0) return null
        out[i] = n
    }
    return out
}

/** Compares component-wise; missing components count as 0. */
internal fun compare(a: IntArray, b: IntArray): Int {
    val n = maxOf(a.size, b.size)
    for (i in 0 until n) {
        val ai = a.getOrElse(i) { 0 }
        val bi = b.getOrElse(i) { 0 }
        // For example, "1.2" and "1.2.0" compare as equal.
        if (ai != bi) return ai.compareTo(bi)
    }
    return 0
}
