/*
 * Checks a compact JWS license token with an RSA public key and turns it into either a Valid
 * result carrying LicenseClaims or one specific Invalid reason. verify runs its checks in a fixed
 * order and returns at the first one that fails: blank token, parsing, signature, claim decoding,
 * issuer, product, machine, time window, then version range. decodeClaims maps the JWT claim set
 * onto LicenseClaims, and the range test uses inclusiveContains. The time checks use the injected
 * clock, which reports epoch seconds.
 */
package com.sellefen.mpt.ui.license

import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.SignedJWT
import mui.LicenseClaims
import mui.UserKind
import mui.VersionRange
import java.security.interfaces.RSAPublicKey

/**
 * Verifies signed-JWS license tokens against an RSA public key.
 *
 * Carries no private material.
 * Responsibilities:
 *  - structural validity (parses as a JWS in compact form)
 *  - cryptographic signature (RSA, via Nimbus)
 *  - issuer + product matching
 *  - nbf / exp not-before / not-after
 *  - version-range inclusive containment
 *  - optional machine-fingerprint match when claims.machineId is set
 */
public class LicenseVerifier(
    private val publicKey: RSAPublicKey,
    private val expectedIssuer: String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    public fun verify(
        token: String,
        product: String,
        appVersion: String,
        machineId: String? = null,
    ): LicenseVerificationResult {
        if (token.isBlank()) return LicenseVerificationResult.Invalid.Malformed()

        // Any Throwable from parsing becomes Malformed, carrying the exception message when there
        // is one.
        val signed: SignedJWT = try {
            SignedJWT.parse(token)
        } catch (e: Throwable) {
            return LicenseVerificationResult.Invalid.Malformed(e.message ?: "Malformed license token")
        }

        // The signature is checked before decodeClaims runs, so no claim is read from a token
        // whose signature did not verify.
        val sigOk = try {
            signed.verify(RSASSAVerifier(publicKey))
        } catch (e: Exception) {
            return LicenseVerificationResult.Invalid.BadSignature
        }
        if (!sigOk) return LicenseVerificationResult.Invalid.BadSignature

        val claims = try {
            decodeClaims(signed)
        } catch (e: Exception) {
            return LicenseVerificationResult.Invalid.Malformed(e.message ?: "Malformed license claims")
        }

        if (claims.issuer != expectedIssuer) {
            return LicenseVerificationResult.Invalid.WrongIssuer(expectedIssuer, claims.issuer)
        }
        if (claims.product != product) {
            return LicenseVerificationResult.Invalid.WrongProduct(product, claims.product)
        }

        val machineClaim = claims.machineId
        // A token without a machineId claim matches any machine. A null argument is compared as an
        // empty string and is reported that way in WrongMachine.
        if (machineClaim != null && machineClaim != machineId.orEmpty()) {
            return LicenseVerificationResult.Invalid.WrongMachine(machineClaim, machineId.orEmpty())
        }

        // Both sides are in whole seconds, because decodeClaims divides Date milliseconds by 1000.
        // notBefore is an inclusive start and expires an exclusive end: with exp = 1000, a now of
        // 1000 already gives Expired.
        val now = clock()
        claims.notBefore?.let { nbf ->
            if (now < nbf) return LicenseVerificationResult.Invalid.NotYetValid(nbf)
        }
        claims.expires?.let { exp ->
            if (now >= exp) return LicenseVerificationResult.Invalid.Expired(exp)
        }

        if (!claims.versionRange.inclusiveContains(appVersion)) {
            return LicenseVerificationResult.Invalid.WrongVersion(appVersion, claims.versionRange)
        }

        return LicenseVerificationResult.Valid(claims)
    }

    // A missing versionRange or product claim throws through error(). An unknown kind string makes
    // valueOf throw. verify catches both and returns Malformed. An absent kind defaults to
    // Evaluator, and issuer, subject and jti default to empty strings.
    private fun decodeClaims(signed: SignedJWT): LicenseClaims {
        val cs = signed.jwtClaimsSet
        val vrObj = cs.getJSONObjectClaim("versionRange")
            ?: error("Missing 'versionRange' claim")
        val vr = vrObj
        return LicenseClaims(
            issuer = cs.issuer ?: "",
            subject = cs.subject ?: "",
            kind = cs.getStringClaim("kind")?.let(UserKind::valueOf) ?: UserKind.Evaluator,
            product = cs.getStringClaim("product") ?: error("Missing 'product' claim"),
            identifier = cs.jwtid ?: "",
            issuedAt = cs.issueTime?.let { it.time / 1_000 } ?: 0L,
            notBefore = cs.notBeforeTime?.let { it.time / 1_000 },
            expires = cs.expirationTime?.let { it.time / 1_000 },
            versionRange = VersionRange(
                min = vr["min"]?.toString(),
                max = vr["max"]?.toString(),
            ),
            features = cs.getStringListClaim("features") ?: emptyList(),
            machineId = cs.getStringClaim("machineId"),
        )
    }
}
