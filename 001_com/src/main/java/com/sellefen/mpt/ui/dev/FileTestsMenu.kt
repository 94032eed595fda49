/*
 * Holds one file's tests, ordered by their operation names after shortenText.
 */
package com.sellefen.mpt.ui.dev

import com.sellefen.mpt.exe.test.TestDescription

internal class FileTestsMenu(val name: String, val tests: List<TestDescription>) {
    val sortedTests = tests.sortedBy { t -> t.operation.name.shortenText() }
}
