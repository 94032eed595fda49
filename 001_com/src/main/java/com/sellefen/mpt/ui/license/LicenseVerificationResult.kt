/*
 * Represents the result of checking a license: either `Valid`, which holds the decoded claims, or
 * one of several `Invalid` cases that each supply a readable message. Cases that compare two
 * values keep both the expected and the actual value. Time-based cases keep an epoch-seconds
 * timestamp and format it in RFC 1123 form. Because the hierarchy is sealed, a `when` over it can
 * cover every case without an `else` branch.
 */
package com.sellefen.mpt.ui.license

import kotlin.time.Instant
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import mui.LicenseClaims
import mui.VersionRange

sealed interface LicenseVerificationResult {
    data class Valid(val claims: LicenseClaims) : LicenseVerificationResult

    sealed interface Invalid : LicenseVerificationResult {
        val message: String

        data object Missing : Invalid {
            override val message = "No license file could be loaded"
        }

        /**
         * The default message applies when the caller passes no more specific reason.
         */
        data class Malformed(
            override val message: String = "Malformed license token"
        ) : Invalid

        data object BadSignature : Invalid {
            override val message = "Wrong signature for license"
        }

        data class Expired(val expiredAt: Long) : Invalid {
            /**
             * `expiredAt` is read as seconds since the Unix epoch, and the text is built once when
             * the object is constructed.
             */
            override val message: String = buildString {
                append("License expired at ")
                append(Instant.fromEpochSeconds(expiredAt).format(DateTimeComponents.Formats.RFC_1123))
            }
        }

        data class NotYetValid(val notBefore: Long) : Invalid {
            /**
             * As with `Expired`, `notBefore` is read as epoch seconds and formatted in RFC 1123
             * form at construction.
             */
            override val message: String = buildString {
                append("License not yet valid until ")
                append(Instant.fromEpochSeconds(notBefore).format(DateTimeComponents.Formats.RFC_1123))
            }
        }

        data class WrongIssuer(val expected: String, val actual: String) : Invalid {
            override val message: String =
                "License issuer mismatch: expected '$expected', got '$actual'"
        }

        data class WrongProduct(val expected: String, val actual: String) : Invalid {
            override val message: String =
                "License product mismatch: expected '$expected', got '$actual'"
        }

        data class WrongVersion(
            val current: String,
            val range: VersionRange,
        ) : Invalid {
            override val message: String =
                "License version mismatch: expected '$current', got '$range'"
        }

        data class WrongMachine(val expected: String, val actual: String) : Invalid {
            override val message: String =
                "License machine mismatch: expected '$expected', got '$actual'"
        }
    }
}
