/*
 * A TestResult that pairs its TestDescription with the Throwable recorded as the failure.
 */
package com.sellefen.mpt.exe.test

class FailedTest(override val test: TestDescription, val exception: Throwable) : TestResult
