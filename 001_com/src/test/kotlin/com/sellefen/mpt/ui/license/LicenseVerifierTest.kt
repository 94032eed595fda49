/*
 * Checks LicenseVerifier against tokens that the test's own key pair signs, through a verify
 * helper that fixes the clock, the product "Test", the app version and the machine id. Each test
 * changes one input (the signing key, one claim, the clock or the app version) and asserts which
 * LicenseVerificationResult comes back. A signature that fails is reported before any claim is
 * looked at.
 */
package com.sellefen.mpt.ui.license

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sellefen.mpt.ui.TestKeys
import com.sellefen.mpt.ui.claims
import com.sellefen.mpt.ui.license.LicenseVerificationResult.Invalid
import com.sellefen.mpt.ui.license.LicenseVerificationResult.Valid
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import mui.UserKind
import mui.VersionRange

/** The licence rules of LicenseVerifier, on tokens that LicenseIssuer signs with the test's own keys. */
class LicenseVerifierTest {
    /**
     * The pair whose public key every verifier here trusts; a new TestKeys() made inside a test
     * acts as a foreign signer.
     */
    private val keys = TestKeys()
    /**
     * The clock is a lambda that returns the fixed now, so the notBefore and expires comparisons
     * never depend on the real time.
     */
    private fun verifier(now: Long = 5_000) = LicenseVerifier(keys.publicKey, "test-issuer") { now }
    /**
     * A test overrides only the input it probes; passing machine = null gives the verifier no
     * machine id at all.
     */
    private fun verify(token: String, now: Long = 5_000, version: String = "1.0.0", machine: String? = "m1") =
        verifier(now).verify(token, "Test", version, machine)

    @Test
    fun `an issued token verifies back to the claims it was issued with`() {
        // Every check passes here: m1 is verify's default machine, 5_000 lies in [2_000, 9_000),
        // and 1.0.0 lies in 1.0–2.0.
        val issued = claims(kind = UserKind.Owner, notBefore = 2_000, expires = 9_000, versionRange = VersionRange("1.0", "2.0"), machineId = "m1")
        // Valid holds claims equal to the issued ones, so nothing is lost between issue and
        // verify.
        assertEquals(Valid(issued), verify(keys.issue(issued)))
    }

    @Test
    fun `a token that is no signed JWS, or is signed by another key, is refused`() {
        assertEquals(Invalid.Malformed(), verify(" "))
        // Only the type is asserted, because the message here comes from parsing the text.
        assertIs<Invalid.Malformed>(verify("not.a-token"))
        // The token is signed by a different private key, so it fails against keys.publicKey.
        assertEquals(Invalid.BadSignature, verify(TestKeys().issue(claims())))
        // The claims of a token whose signature fails are not read: a wrong product still reads as a bad signature.
        assertEquals(Invalid.BadSignature, verify(TestKeys().issue(claims(product = "Other"))))
    }

    @Test
    fun `claims missing from a signed token`() {
        // Builds and signs the JWS by hand with only the issuer and the given claims, so claims
        // that issue would always set can be left out.
        fun signed(vararg claims: Pair<String, Any>) = SignedJWT(
            JWSHeader(JWSAlgorithm.RS256),
            JWTClaimsSet.Builder().issuer("test-issuer").apply { claims.forEach { (k, v) -> claim(k, v) } }.build(),
        ).apply { sign(RSASSASigner(keys.privateKey)) }.serialize()
        val range = mapOf("min" to "1.0")

        // With no kind claim, the verifier reads the kind as Evaluator.
        assertEquals(UserKind.Evaluator, assertIs<Valid>(verify(signed("product" to "Test", "versionRange" to range))).claims.kind)
        // With no product claim the token is Malformed, and likewise with no versionRange below.
        assertIs<Invalid.Malformed>(verify(signed("versionRange" to range)))
        assertIs<Invalid.Malformed>(verify(signed("product" to "Test")))
    }

    @Test
    fun `a token for another issuer, product or machine is refused`() {
        // Each Wrong result carries the expected value first and then the token's value.
        assertEquals(Invalid.WrongIssuer("test-issuer", "other"), verify(keys.issue(claims(issuer = "other"))))
        assertEquals(Invalid.WrongProduct("Test", "Other"), verify(keys.issue(claims(product = "Other"))))
        val bound = keys.issue(claims(machineId = "m1"))
        assertEquals(Invalid.WrongMachine("m1", "m2"), verify(bound, machine = "m2"))
        // When no machine id is given, it is reported as the empty string.
        assertEquals(Invalid.WrongMachine("m1", ""), verify(bound, machine = null))
        // A token bound to no machine is valid on any.
        assertIs<Valid>(verify(keys.issue(claims()), machine = null))
    }

    @Test
    fun `a token is valid from notBefore up to, not including, expires`() {
        val token = keys.issue(claims(notBefore = 2_000, expires = 3_000))
        // One unit before notBefore gives NotYetValid carrying notBefore.
        assertEquals(Invalid.NotYetValid(2_000), verify(token, now = 1_999))
        assertIs<Valid>(verify(token, now = 2_000))
        // expires itself is already outside the window.
        assertEquals(Invalid.Expired(3_000), verify(token, now = 3_000))
        // The expiry is printed as a GMT date, counting the value as seconds since the epoch:
        // 3_000 s is 50 minutes, hence 00:50:00.
        assertEquals("License expired at Thu, 1 Jan 1970 00:50:00 GMT", Invalid.Expired(3_000).message)
    }

    @Test
    fun `the app version must lie in the token's inclusive version range`() {
        // Reports only whether the version is accepted, not why it is refused.
        fun check(min: String?, max: String?, version: String) =
            verify(keys.issue(claims(versionRange = VersionRange(min, max))), version = version) is Valid

        // With the range 1.2.0–2.0: 1.1.9 is below; 1.2 equals 1.2.0; 1.10 is above 1.2 because
        // parts compare as numbers (10 > 2); 2.0 is the inclusive max; 2.0.1 is above it.
        assertEquals(listOf(false, true, true, true, false), listOf("1.1.9", "1.2", "1.10", "2.0", "2.0.1").map { check("1.2.0", "2.0", it) })
        // Pre-release and build suffixes are ignored: 2.0.0-rc1 counts as 2.0.0.
        assertEquals(true, check("2.0.0", null, "2.0.0-rc1+build5"))
        // An unreadable bound leaves its side open; an unreadable app version never matches.
        assertEquals(true, check("one", "1.5", "0.1"))
        // Both sides are open, so the refusal can only come from the version text itself.
        assertEquals(false, check(null, null, "v1"))
        // WrongVersion carries the app version and the token's whole range.
        assertEquals(Invalid.WrongVersion("3.0", VersionRange("1.0", "2.0")), verify(keys.issue(claims(versionRange = VersionRange("1.0", "2.0"))), version = "3.0"))
    }
}
