/*
 * Returns the Windows short form of a path by calling GetShortPathNameW through the Java foreign
 * function API, and returns the input unchanged whenever that cannot be done. The native handle is
 * resolved once, lazily. getShortPath calls it twice: the first call sizes the buffer, and the
 * second fills it.
 */
package com.sellefen.mpt.ui.util

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle
import java.nio.charset.StandardCharsets

import okio.Path
import okio.Path.Companion.toPath

internal object WindowsShortPath {

    /**
     * This is null when neither the default lookup nor Kernel32 yields the symbol, or when linking
     * throws. getShortPath then passes every path through unchanged.
     */
    private val handle: MethodHandle? by lazy {
        runCatching {
            val linker = Linker.nativeLinker()
            val symbol = linker
                .defaultLookup()
                .find("GetShortPathNameW")
                .orElseGet {
                    runCatching {
                        SymbolLookup
                            .libraryLookup("Kernel32", Arena.global())
                            .find("GetShortPathNameW")
                            .orElse(null)
                    }.getOrNull()
                }
                ?: return@lazy null

            // The return value is a character count. The arguments are the NUL-terminated input,
            // the output buffer and the buffer size in chars.
            val functionDescriptor = FunctionDescriptor.of(
                ValueLayout.JAVA_INT,   // DWORD
                ValueLayout.ADDRESS,    // LPCTSTR
                ValueLayout.ADDRESS,    // LPTSTR
                ValueLayout.JAVA_INT    // DWORD
            )

            linker.downcallHandle(symbol, functionDescriptor)
        }.getOrNull()
    }

    fun getShortPath(path: Path): Path {
        val handle = handle ?: return path
        return runCatching {
            // The confined arena frees both native strings when the block exits. allocateFrom
            // writes the string with a trailing UTF-16 NUL.
            Arena.ofConfined().use { arena ->
                val longPathSegment = arena.allocateFrom(path.toString(), StandardCharsets.UTF_16LE)

                // Determine the required short path length in chars
                val requiredLen = handle.invokeExact(
                    longPathSegment,
                    MemorySegment.NULL,
                    0
                ) as Int
                // With a null buffer and size 0, the call returns the needed size including the
                // terminator. A result of 0 signals an error.
                if (requiredLen <= 0) {
                    return path
                }
                val shortPathSegment = arena.allocate(ValueLayout.JAVA_CHAR, requiredLen.toLong())

                val copied = handle.invokeExact(
                    longPathSegment,
                    shortPathSegment,
                    requiredLen
                ) as Int
                // On success, the count excludes the terminator. For example, an 11-char short
                // path gives 12 first and then 11, so a count of 12 or more means the buffer fell
                // short.
                if (copied <= 0 || copied >= requiredLen) {
                    return path
                }

                // getString stops at the first UTF-16 NUL.
                shortPathSegment
                    .getString(0, StandardCharsets.UTF_16LE)
                    .toPath()
            }
        }.getOrDefault(path)
    }
}
