/*
 * Builds a platform identifier from JVM system properties: the OS family (mac, linux, otherwise
 * windows) plus an arm or x86 suffix, for example linux_x86_64.
 */
package com.sellefen.mpt.exe.hosted

fun currentPlatform() = buildString {
    val name = System.getProperty("os.name") ?: throw UnsupportedOperationException("Can't detect platform")
    when {
        name.contains("mac", ignoreCase = true) -> "macosx"
        name.contains("nux", ignoreCase = true) -> "linux"
        else -> "windows"
    }.also(::append)
    if (System.getProperty("os.arch")!!.contains("aarch", ignoreCase = true))
        append("_arm_64")
    else append("_x86_64")
}
