/*
 * Runs the program's command line in process through clikt's test helper and checks its output,
 * error text and exit status. Each test gets a fresh temporary folder. The script writes a marker
 * file there, so a test can tell whether the script actually ran. By default the shipped
 * configuration is used, which has no licence, and the licence test swaps in a configuration
 * signed with its own test keys.
 */
package com.sellefen.mpt.ui

import com.github.ajalt.clikt.testing.test
import com.sellefen.mpt.ui.model.MuiConfiguration
import com.sellefen.utilities.exists
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import mui.UserKind
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** The program's start, in process: Main.kt's loadMuiConfiguration() on the shipped app folder, then MuiStart with arguments. */
class MuiStartTest {
    /**
     * JUnit injects a new temporary folder for each test.
     */
    @TempDir
    lateinit var tmp: NioPath
    private val dir get() = tmp.toOkioPath()
    /**
     * The file that the marker script writes; its existence proves the script ran.
     */
    private val marker get() = dir.resolve("ran.txt")
    /** A script that leaves a file behind when it runs. */
    private val script get() = write(dir, "mark.mpts", "mpt::writeText(mpt::path(\"$marker\"), \"ran\")\n")

    /**
     * By default the shipped configuration is used; a test passes its own configuration to control
     * which licence files are read.
     */
    private fun start(vararg args: String, configuration: MuiConfiguration = ShippedApp.configuration()) =
        MuiStart(configuration).test(args.toList())

    @Test
    fun `--version prints the version`() {
        assertEquals("mui version 1.0.0\n", start("--version").output)
    }

    @Test
    fun `a batch run of the shipped app builds services and model, then stops at the licence check`() {
        // The shipped configuration finds no licence file, so the run stops before the script and
        // the marker stays absent.
        val output = start("--no-ui", "--script", script.toString()).output
        // Notifications of the app's background start may come in between.
        val expected = Regex("""Services in \d+ ms\n(.*\n)*Model in \d+ ms\n(.*\n)*Invalid license No license file could be loaded\.\n(.*\n)*""")
        assertTrue(expected.matches(output), output)
        assertFalse(marker.exists)
    }

    @Test
    fun `a batch run without a script is refused`() {
        assertEquals("When running with no UI, a script must be provided\n", start("--no-ui").output)
    }

    @Test
    fun `a missing script file is refused`() {
        // The missing file is reported on stderr with exit status 1, not on stdout.
        val result = start("--no-ui", "--script", "$dir/none.mpts")
        assertEquals(1, result.statusCode)
        assertTrue("Script file $dir/none.mpts does not exist" in result.stderr, result.stderr)
    }

    @Test
    fun `a batch run runs the script under a user licence, not under an evaluation licence or an unreadable licence file`() {
        val keys = TestKeys()
        val configuration = testConfiguration(dir, keys)
        fun run() = start("--no-ui", "--script", script.toString(), configuration = configuration).output

        // Only an evaluation licence exists at this point, and it does not allow command-line
        // runs.
        writeLicense(dir, "evaluation.toml", keys, claims(kind = UserKind.Evaluator))
        run().let { assertTrue("Evaluation license doesn't permit cli calls." in it, it) }
        write(dir, "license.toml", "identifier = \"id-1\"\nproduct = = \"Test\"\n")
        run().let { assertTrue("Invalid license License parsing failed: Unexpected token exception '=' line 2." in it, it) }
        assertFalse(marker.exists)

        // A user licence signed with the same test keys finally lets the script run and write the
        // marker.
        writeLicense(dir, "license.toml", keys, claims(kind = UserKind.User))
        run()
        assertTrue(marker.exists)
    }
}
