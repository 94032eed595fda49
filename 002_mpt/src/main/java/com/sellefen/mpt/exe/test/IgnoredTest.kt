/*
 * A TestResult that pairs its TestDescription with a reason string for ignoring it.
 */
package com.sellefen.mpt.exe.test

class IgnoredTest(override val test: TestDescription, val reason: String) : TestResult
