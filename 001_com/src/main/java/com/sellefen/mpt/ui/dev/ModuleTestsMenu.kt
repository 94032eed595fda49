/*
 * Builds one module's menu: its distinct sets, per-file menus, and its tests sorted by shortened
 * operation name.
 */
package com.sellefen.mpt.ui.dev

import com.sellefen.mpt.exe.test.TestDescription

internal class ModuleTestsMenu(val module: String, val tests: List<TestDescription>) {
    val sets = tests.map { it.set }.toSet()

    val files = tests
        .groupBy { it.operation.module }
        .map { (file, fileTests) -> FileTestsMenu(file.substringAfter("${module}::tests_"), fileTests) }

    val sortedTests = tests.sortedBy { t -> t.operation.name.shortenText() }
}
