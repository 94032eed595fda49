/*
 * Discovers hosted operation extenders via ServiceLoader at initialization and reads an input
 * stream's available bytes as text.
 */
package com.sellefen.mpt.exe.hosted

import java.io.InputStream
import java.util.ServiceLoader

val availableHostedOperationExtenders: List<HostedOperationExtender> =
    ServiceLoader.load(HostedOperationExtender::class.java).toList()

/**
 * Returns null when zero bytes are reported available.
 */
internal fun InputStream.readAvailable(): String? = available().takeIf { it > 0 }?.let(::readNBytes)?.let(::String)
