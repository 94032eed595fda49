/*
 * Builds a signed license token from a claims object: its fields go into a JWT claims set, an
 * RS256 header (with the key id if one was given) is built, and the two are signed with the held
 * RSA private key and serialized to compact form.
 */
package com.sellefen.mpt.ui.license

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import mui.LicenseClaims
import java.util.Date
import java.security.interfaces.RSAPrivateKey

/**
 * Signs license claims into an RS256 JWT with the given RSA private key,
 * optionally tagging the header with a key id.
 */
class LicenseIssuer(
    private val privateKey: RSAPrivateKey,
    private val keyId: String? = null
) {

    /** Serializes [claims] to a signed RS256 Compact-Serialization JWT. */
    fun issue(claims: LicenseClaims): String {
        // Claim times are in seconds while Date takes milliseconds, so each is multiplied by 1000;
        // for example 60 becomes 60000.
        val claimsSetBuilder = JWTClaimsSet.Builder()
            .issuer(claims.issuer)
            .subject(claims.subject)
            .jwtID(claims.identifier)
            .issueTime(Date(claims.issuedAt * 1000L))

        // Optional times are set only when present, so a null leaves that claim out of the token.
        claims.expires?.let { claimsSetBuilder.expirationTime(Date(it * 1000L)) }
        claims.notBefore?.let { claimsSetBuilder.notBeforeTime(Date(it * 1000L)) }

        claimsSetBuilder.claim("product", claims.product)
        // The version range is written as a nested JSON object with min and max keys.
        claimsSetBuilder.claim(
            "versionRange",
            mapOf("min" to claims.versionRange.min, "max" to claims.versionRange.max)
        )
        claimsSetBuilder.claim("kind", claims.kind.name)
        claimsSetBuilder.claim("features", claims.features)
        claims.machineId?.let { claimsSetBuilder.claim("machineId", it) }

        val headerBuilder = JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
        keyId?.let { headerBuilder.keyID(it) }
        val header = headerBuilder.build()

        val signedJwt = SignedJWT(header, claimsSetBuilder.build())
        // Signing has to happen before serialize, which needs a signed JWT.
        signedJwt.sign(RSASSASigner(privateKey))
        return signedJwt.serialize()
    }
}
