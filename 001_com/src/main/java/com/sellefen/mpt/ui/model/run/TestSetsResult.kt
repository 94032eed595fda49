/*
 * Carries per-module test results together with the run's final status and stop flag.
 */
package com.sellefen.mpt.ui.model.run

import com.sellefen.mpt.exe.test.TestResult

internal class TestSetsResult(
    val tests: Map<String, List<TestResult>>,
    val status: RunStatus,
    val stopped: Boolean
)
