/*
 * Groups test descriptions keyed by module into per-module menus sorted by module name, and
 * gathers the distinct sets across all tests.
 */
package com.sellefen.mpt.ui.dev

import com.sellefen.mpt.exe.test.TestDescription

internal class AllTestsMenu(val tests: Map<String, List<TestDescription>>) {
    val sets = tests.values
        .flatten()
        .map { it.set }
        .toSet()
    val modules = tests
        .entries
        .sortedBy { it.key }
        .map { ModuleTestsMenu(it.key, it.value) }
}
