/*
 * Runs an mpt script that issues a licence with mui::issueLicense and checks it at once with
 * mui::checkLicense, in the app built from the shipped configuration. issueAndCheck can vary the
 * signing key, the checking key, the app name checked against and the expiry. The tests read the
 * run's final state and exception messages: a valid licence yields a label built from its claims,
 * and each invalid one fails the script with its own message.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.ShippedApp
import com.sellefen.mpt.ui.TestKeys
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.newServices
import com.sellefen.mpt.ui.write
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import mui.RunState
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/**
 * mui::issueLicense and mui::checkLicense called from an mpt script, run by the app built from the shipped app folder
 * (its hosted registry), with keys that the test makes and passes in the script.
 */
class LicenseScriptTest {
    /**
     * One app and one key pair are shared by all tests; the app is built lazily on first use.
     */
    companion object {
        private val app by lazy {
            val start = MuiStart(ShippedApp.configuration())
            MuiApp(start, newServices(start.mui))
        }
        private val keys = TestKeys()
    }

    @TempDir
    lateinit var tmp: NioPath

    /** Issues a licence for product Test with the signer's key, then checks it with the checker's key for appName. */
    private fun issueAndCheck(signer: TestKeys = keys, checker: TestKeys = keys, appName: String = "Test", expires: String = "null"): ScriptRun {
        // The keys enter the script as text; expires is pasted in as mpt source, so the default
        // "null" gives a licence that never expires.
        val script = write(tmp.toOkioPath(), "licence.mpts", """
            use mui

            variable license = mui::issueLicense("${signer.privateText}", {: mui::LicenseClaims issuer = "test-issuer", subject = "ann", kind = "user", product = "Test", identifier = "id-1", issuedAt = mpt::asLong(1000), expires = $expires, versionRange = {: mui::VersionRange min = "1.0"}})
            variable claims = mui::checkLicense(license, "${checker.publicText}", "test-issuer", "$appName", "1.0.0")
            "${'$'}{license.identifier} ${'$'}{claims.subject} ${'$'}{claims.kind} ${'$'}{claims.product} ${'$'}{claims.versionRange.min}"
        """.trimIndent())
        // Runs the script to completion before returning the run for inspection.
        return ScriptRun(app, mptUnit(script)).also { runBlocking { app.run(it) } }
    }

    /**
     * Pairs the final state with the exception messages; a successful run reads as Success to an
     * empty list.
     */
    private val ScriptRun.failure get() = status.status to exceptions.map { it.message }

    @Test
    fun `a licence issued by a script verifies back to its claims`() {
        val run = issueAndCheck()
        assertEquals(RunState.Success to emptyList(), run.failure)
        // The label joins identifier, subject, kind, product and the range's min, in that order.
        assertEquals("id-1 ann user Test 1.0", run.result?.label())
    }

    @Test
    fun `an expired licence, a licence for another product and one signed by another key fail the script`() {
        // The message carries the raw expires value, 1000.
        assertEquals(RunState.Error to listOf("License is invalid (expired at 1000)"), issueAndCheck(expires = "mpt::asLong(1000)").failure)
        // A wrong product gives the message with no detail in parentheses, unlike expiry and a bad
        // signature.
        assertEquals(RunState.Error to listOf("License is invalid"), issueAndCheck(appName = "Other").failure)
        assertEquals(RunState.Error to listOf("License is invalid (bad signature)"), issueAndCheck(signer = TestKeys()).failure)
    }
}
