package com.sellefen.mpt.ui.model

import com.sellefen.mpt.ui.appResourcePath
import com.sellefen.mpt.ui.mui
import com.sellefen.utilities.readText
import dev.eav.tomlkt.Toml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

/**
 * Root of the application's own modules (`mui` and `gui`), searched last by [MuiConfiguration.actualPaths].
 */
val muiModules: Path = appResourcePath.resolve(mui)

private val configurationToml = Toml { }

/**
 * Reads a whole `mui.toml` file (`[app]` and `[mpt]` tables).
 */
fun loadMuiConfiguration(path: Path): MuiConfiguration =
    configurationToml.decodeFromString(MuiConfiguration.serializer(), path.readText())

/**
 * Reads an `mpt.toml` file, whose top-level keys are those of [MptConfiguration].
 */
fun loadMptConfiguration(path: Path): MptConfiguration =
    configurationToml.decodeFromString(MptConfiguration.serializer(), path.readText())

/**
 * Paths are written as plain strings; `$VARIABLES` are kept and expanded by the users of the path.
 */
object PathAsStringSerializer : KSerializer<Path> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("okio.Path", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): Path = decoder.decodeString().toPath()
}

object RegexAsStringSerializer : KSerializer<Regex> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlin.text.Regex", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Regex) = encoder.encodeString(value.pattern)
    override fun deserialize(decoder: Decoder): Regex = Regex(decoder.decodeString())
}
