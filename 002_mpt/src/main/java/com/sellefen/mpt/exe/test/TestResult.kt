/*
 * Common sealed type for the results runTest returns, each carrying its test description.
 */
package com.sellefen.mpt.exe.test

sealed interface TestResult {
    val test: TestDescription

}
