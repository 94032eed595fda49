/*
 * Runs a module's tests, written as .mpt files in its tests folder. loadMpt builds the parser
 * context, and loadTest or loadAllTestFiles parse the test files into units. listTestOperations
 * then picks the @mpt::Test operations, and a TestExecutionContext runs each one to a TestResult.
 * runAll chains these steps for one unit and turns each result into a short outcome string, so the
 * assertions compare plain text. The annotation's arguments, the selected sets and a focus list
 * decide whether a test runs, passes, fails or is ignored.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.extractedMptModulePath
import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.IgnoredTest
import com.sellefen.mpt.exe.test.PassedTest
import com.sellefen.mpt.exe.test.TestExecutionContext
import com.sellefen.mpt.exe.test.TestResult
import com.sellefen.mpt.exe.test.listTestOperations
import com.sellefen.mpt.exe.test.loadAllTestFiles
import com.sellefen.mpt.exe.test.loadTest
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.parser.Severity
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** A module's tests (the .mpt files of its tests folder, @mpt::Test) loaded with loadTest and run as TestSetRun runs them. */
class ModuleTestsTest {
    @TempDir
    lateinit var dir: NioPath

    private val root get() = dir.toOkioPath().resolve("modules")

    /**
     * calc is the module under test. Each test writes it beside the test file in calc/tests.
     */
    private val calc = "calc/module.mpt" to """
        use mpt

        /** Doubles. */
        public operation double(x: Int) -> Int {
            x * 2
        }
    """.trimIndent()

    /** Each test's name with its result: the failure message or the reason it was ignored. */
    private fun TestResult.outcome(): String = test.operation.name.name() + " " + when (this) {
        is PassedTest -> "passed"
        is FailedTest -> "failed: ${exception.message}"
        is IgnoredTest -> "ignored: $reason"
        else -> "?"
    }

    /**
     * The tests are run one after another in the order listTestOperations gives, and the context
     * is closed after the last one. sets becomes testedSet, and passing null selects every set.
     */
    private suspend fun CoroutineScope.runAll(mpt: MptParserContext, unit: MptParsedUnit, sets: Set<String>? = null): List<String> {
        val context = TestExecutionContext(this, mpt, RecordingLogger(), testedSet = sets)
        return mpt.listTestOperations(unit).map { context.runTest(it).outcome() }.also { context.close() }
    }

    @Test
    fun `a module's tests run to passed, failed and ignored results`(): Unit = runBlocking {
        // ops.mpt holds two tests that run, one ignored by its annotation, and notATest, which has
        // no @mpt::Test and so gets no result.
        writeFiles(
            root, calc,
            "calc/tests/ops.mpt" to """
                use calc

                @mpt::Test
                operation doubles() {
                    mpt::assertEquals(4, calc::double(2))
                }

                @mpt::Test
                operation wrong() {
                    mpt::assertEquals(5, calc::double(2))
                }

                @mpt::Test(ignore = true)
                operation skipped() {
                    mpt::fail("never")
                }

                operation notATest() {
                }
            """.trimIndent(),
        )
        val mpt = loadMpt(root, dir.toOkioPath())

        val unit = mpt.loadTest(root.resolve("calc/tests/ops.mpt"))

        // The unit's name is the module name joined with the tests file name: tests/ops.mpt under
        // calc becomes calc::tests_ops.
        assertEquals("calc::tests_ops", unit.name)
        assertEquals(emptyList(), unit.errors.filter { it.severity == Severity.Severe })
        // There are three results because notATest is not listed. The assertEquals failure message
        // quotes the expected value and then the actual one.
        assertEquals(
            listOf("doubles passed", "wrong failed: Expecting '5' got '4'", "skipped ignored: ignored"),
            runAll(mpt, unit),
        )
    }

    @Test
    fun `sets, platforms, forced hosted results, time limits and focus decide how a test runs`(): Unit = runBlocking {
        // Each test exercises one annotation argument: set, platforms, forcedHosted, maximumTime,
        // minimumTime or ignore.
        writeFiles(
            root, calc,
            "calc/tests/rules.mpt" to """
                use calc

                @mpt::Test(set = "slow")
                operation slow() {
                }

                @mpt::Test(platforms = {"plan9_mips"})
                operation elsewhere() {
                }

                @mpt::Test(forcedHosted = {{: mpt::ForcedHosted op = mpt::getPlatform, result = "forced"}})
                operation forced() {
                    mpt::assertEquals("forced", mpt::getPlatform())
                }

                @mpt::Test
                operation notForced() {
                    mpt::assertTrue(mpt::getPlatform() != "forced")
                }

                @mpt::Test(maximumTime = 1)
                operation tooLong() {
                    mpt::wait(50)
                }

                @mpt::Test(minimumTime = 60000)
                operation tooShort() {
                }

                @mpt::Test(ignore = true)
                operation focused() {
                }
            """.trimIndent(),
        )
        val mpt = loadMpt(root, dir.toOkioPath())
        val unit = mpt.loadTest(root.resolve("calc/tests/rules.mpt"))

        // Only the set unit is selected. slow, whose set is slow, is ignored, while tests with no
        // set argument still run.
        val outcomes = runAll(mpt, unit, sets = setOf("unit"))

        assertEquals("slow ignored: not in selected sets", outcomes[0])
        // The reason continues with the current platform, which depends on the machine, so only
        // its start is compared.
        assertEquals(true, outcomes[1].startsWith("elsewhere ignored: not for "), outcomes[1])
        // forcedHosted makes mpt::getPlatform return forced inside forced only. notForced, run
        // next in the same context, gets the real platform again.
        assertEquals(listOf("forced passed", "notForced passed"), outcomes.subList(2, 4))
        // wait(50) runs past the 1 ms maximum. The measured time varies, so the message is matched
        // with a regex.
        assertEquals(true, outcomes[4].matches(Regex("tooLong failed: Test time \\(\\d+ ms\\) exceeded maximum \\(1 ms\\)")), outcomes[4])
        // An empty test cannot take 60000 ms, so the minimum fails it.
        assertEquals(true, outcomes[5].matches(Regex("tooShort failed: Test time \\(\\d+ ms\\) under minimum \\(60000 ms\\)")), outcomes[5])
        assertEquals("focused ignored: ignored", outcomes[6])
        // A focused operation is listed alone and isn't ignored; a null set runs every set.
        assertEquals(listOf("focused"), mpt.listTestOperations(unit, listOf("focused")).map { it.operation.name.name() })
        assertEquals(false, mpt.listTestOperations(unit, listOf("focused")).single().ignore)
        // With sets null, slow comes first again and now passes.
        assertEquals("slow passed", runAll(mpt, unit, sets = null).first())
    }

    @Test
    fun `the standard module's own tests pass`(): Unit = runBlocking {
        val mpt = loadMpt(root, dir.toOkioPath())

        // loadAllTestFiles starts from module.mpt of the extracted standard module and returns its
        // test units, or null, which the !! turns into a test failure.
        val units = mpt.loadAllTestFiles(extractedMptModulePath().resolve("mpt/module.mpt"))!!

        assertEquals(emptyList(), units.flatMap { it.errors }.filter { it.severity == Severity.Severe }.map { it.toString() })
        val outcomes = units.flatMap { runAll(mpt, it, sets = setOf("unit")) }
        // Tests of other sets (network) are ignored, none fails.
        assertEquals(emptyList(), outcomes.filter { " failed: " in it })
        // More than ten passes shows that the tests really ran rather than all being ignored.
        assertEquals(true, outcomes.count { it.endsWith(" passed") } > 10, "$outcomes")
    }
}
