package com.sellefen.mpt.ui.license

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Derives a machine fingerprint from OS-level identifiers.
 *
 * Returns a hex-encoded SHA-256 digest rather than the raw hardware
 * identifier. Never throws: reading the raw identifier is `runCatching`-
 * guarded, falling back to the literal sentinel `"unavailable"` before
 * hashing, so a digest is always returned even when no hardware identifier
 * could be read.
 */
object DefaultMachineFingerprint : MachineFingerprint {

    override fun get(): String {
        val raw = runCatching {
            readRawId()
        }.getOrDefault(UNAVAILABLE)
        // A blank identifier is hashed as the sentinel instead.
        val usable = raw.ifBlank { UNAVAILABLE }
        // Every machine whose identifier can't be read yields the same digest, the hash of the
        // sentinel.
        return sha256Hex(usable)
    }

    /** Per-OS best-effort read of a hardware-derived identifier. */
    private fun readRawId(): String {
        // A missing os.name becomes empty and falls to the else branch. The mac/darwin test must
        // stay ahead of "win", because "darwin" contains "win".
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            "linux" in os -> linuxId()
            "mac" in os || "darwin" in os -> macOsId()
            "win" in os -> windowsId()
            else -> UNAVAILABLE
        }
    }

    /** Reads `/etc/machine-id`, falling back to `/var/lib/dbus/machine-id`. */
    private fun linuxId(): String {
        val candidates = listOf(File("/etc/machine-id"), File("/var/lib/dbus/machine-id"))
        for (file in candidates) {
            if (file.exists() && file.canRead()) {
                // Trimming drops the trailing newline. An empty file returns "", which get() then
                // hashes as the sentinel.
                return file.readText().trim()
            }
        }
        return UNAVAILABLE
    }

    /**
     * Reads the hardware UUID via `ioreg`. Parse failure (no `IOPlatformUUID`
     * line) falls through to [UNAVAILABLE] rather than throwing.
     */
    private fun macOsId(): String {
        val output = runCommand(listOf("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"))
            ?: return UNAVAILABLE
        // A missing command, a timeout or a non-zero exit all end here as the sentinel.
        val line = output.lineSequence().firstOrNull { "IOPlatformUUID" in it } ?: return UNAVAILABLE
        // e.g.   "IOPlatformUUID" = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX"
        return line.substringAfter('=').trim().trim('"').ifBlank { UNAVAILABLE }
    }

    /**
     * Reads the hardware UUID via PowerShell (`Get-CimInstance`), or the
     * `wmic` tool as a second attempt if PowerShell gives no result.
     */
    private fun windowsId(): String {
        val powershell = runCommand(
            listOf(
                "powershell.exe",
                "-NoProfile",
                "-Command",
                "(Get-CimInstance Win32_ComputerSystemProduct).UUID"
            )
        )?.trim()
        if (!powershell.isNullOrBlank()) return powershell

        // The last non-header line is taken, so trailing blank lines don't matter.
        val wmic = runCommand(listOf("wmic", "csproduct", "get", "UUID"))?.trim() ?: return UNAVAILABLE
        // `wmic` prints a header line first ("UUID"), then the value on its own line.
        return wmic.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("UUID", ignoreCase = true) }
            .lastOrNull()
            ?: UNAVAILABLE
    }

    /** Runs a command, returning its output or `null` if it can't run/finish or exits non-zero. */
    private fun runCommand(command: List<String>): String? = try {
        // Stderr is merged into stdout, so any error text is part of the returned output.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // The wait is capped at PROCESS_TIMEOUT_SECONDS, so a hung tool can't stall get().
        if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else {
            // exitValue() is only read after waitFor returned true, because the process has
            // finished by then.
            if (process.exitValue() != 0) null
            else process.inputStream.bufferedReader().use { it.readText() }
        }
    } catch (e: Exception) {
        null
    }

    private const val UNAVAILABLE = "unavailable"
    private const val PROCESS_TIMEOUT_SECONDS = 2L
}
