/*
 * Defines a configuration record that kotlinx.serialization can encode and decode; okio Path and
 * Regex values have no built-in serializer, so they go through the custom serializers named on
 * each element or property.
 */
package com.sellefen.mpt.ui.model

import kotlinx.serialization.Serializable
import okio.Path

/**
 * Every property has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class MptConfiguration(
    val paths: List<
            @Serializable(with = PathAsStringSerializer::class)
            Path> = emptyList(),

    val userPath: Boolean = false,

    val environmentPath: Boolean = false,

    val exclude: List<
            @Serializable(with = RegexAsStringSerializer::class)
            Regex> = emptyList(),

    val binPaths: List<
            @Serializable(with = PathAsStringSerializer::class)
            Path> = emptyList(),

    @property:Serializable(with = PathAsStringSerializer::class)
    val tmpDirectory: Path? = null,

    val cache: CacheMethod = CacheMethod.File,

    val resourceSets: Map<
            String,
            @Serializable(with = PathAsStringSerializer::class) Path>
    = emptyMap(),
)
