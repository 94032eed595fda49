package com.sellefen.mpt.ui.model.service

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okio.Path.Companion.toOkioPath

/**
 * mui::decodeFilesAndLines / decodeFileAndLine map a 1-based line of the file that concatenatedFileFromSource writes
 * (the files' texts joined with "\n") back to the file and its own 1-based line.
 */
class DecodeFilesAndLinesTest {

    @Test
    fun `each line of the concatenation decodes to the same line of its own file`() {
        val dir = Files.createTempDirectory("decode")
        val texts = listOf("a1\na2\na3\n", "b1\nb2", "c1\n")
        val files = texts.mapIndexed { i, text -> dir.resolve("f$i.txt").also { Files.writeString(it, text) }.toOkioPath() }
        // As MuiApp.concatenatedFileFromSource writes it
        val concatenated = files.joinToString("\n") { it.toFile().readText() }.split("\n")
        val lines = (1..concatenated.size).toList()

        val decoded = decodeFilesAndLines(lines, files)
        lines.forEach { line ->
            val position = decoded[line - 1]!!
            val own = position.path.toFile().readText().split("\n")[position.line - 1]
            assertEquals(concatenated[line - 1], own, "line $line decoded as $position")
            assertEquals(position, decodeFileAndLine(line, files))
        }
        assertEquals(listOf(files[1] to 1, files[2] to 2), decodeFilesAndLines(listOf(5, 8), files).map { it!!.path to it.line })
        assertNull(decodeFilesAndLines(listOf(concatenated.size + 1), files).single())
        assertNull(decodeFileAndLine(concatenated.size + 1, files))
    }
}
