/*
 * A TestResult that pairs its TestDescription with the OperationEndEvent kept as its log.
 */
package com.sellefen.mpt.exe.test

import com.sellefen.mpt.exe.OperationEndEvent

class PassedTest(override val test: TestDescription, val log: OperationEndEvent) : TestResult
