package com.sellefen.mpt.ui.model

import com.sellefen.mpt.ui.ShippedApp
import com.sellefen.mpt.ui.TestKeys
import com.sellefen.mpt.ui.claims
import com.sellefen.mpt.ui.license.DefaultMachineFingerprint
import com.sellefen.mpt.ui.license.LicenseVerificationResult.Invalid
import com.sellefen.mpt.ui.license.LicenseVerificationResult.Valid
import com.sellefen.mpt.ui.testConfiguration
import com.sellefen.mpt.ui.writeLicense
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import mui.UserKind
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** MuiConfiguration.checkLicense on the test's own mui.toml and key pair: the anchor check, then the licence file read. */
class MuiConfigurationLicenseTest {
    @TempDir
    lateinit var tmp: NioPath
    private val dir get() = tmp.toOkioPath()
    private val keys = TestKeys()

    private fun configuration(anchor: String? = null) =
        testConfiguration(dir, keys, anchor)

    private fun licenseFile(name: String, kind: UserKind, machineId: String? = null) =
        writeLicense(dir, name, keys, claims(kind = kind, machineId = machineId))

    @Test
    fun `a configuration whose anchor was not made from its name and key has no licence`() {
        licenseFile("license.toml", UserKind.Owner)
        // The shipped app's anchor with the test's key in place of the shipped key.
        assertEquals(Invalid.Malformed("Invalid application identity"), configuration(ShippedApp.configuration().app.anchor).checkLicense())
    }

    @Test
    fun `the licence file is read before the evaluation licence, which is read only when the licence file is absent`() {
        val configuration = configuration()
        assertEquals(Invalid.Missing, configuration.checkLicense())

        licenseFile("evaluation.toml", UserKind.Evaluator)
        assertEquals(UserKind.Evaluator, assertIs<Valid>(configuration.checkLicense()).claims.kind)

        // Bound to this machine, as the program's fingerprint names it.
        licenseFile("license.toml", UserKind.User, machineId = DefaultMachineFingerprint.get())
        assertEquals(UserKind.User, assertIs<Valid>(configuration.checkLicense()).claims.kind)
    }
}
