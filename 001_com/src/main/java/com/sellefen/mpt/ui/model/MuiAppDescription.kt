/*
 * Serializable description of the application: names, quick start text, issuer, version, icon path
 * written as a string, public key, anchor, and licence file locations.
 */
package com.sellefen.mpt.ui.model

import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class MuiAppDescription(
    val name: String,
    val shortName: String,
    val quickStart : String? = null,
    val issuer: String,
    val version: String,
    @Serializable(with = PathAsStringSerializer::class)
    val icon: Path,
    val publicKey: String,
    val anchor : String = "",
    val licensePath : String = "\$APPUSER/license.toml",
    val evaluationLicensePath : String? = "\$APP/evaluation.toml",
)
