package com.sellefen.mpt

import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.extractedMptModulePath
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.model.parser.Script
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import kotlin.test.assertEquals
import kotlin.test.assertIs
import okio.FileSystem
import okio.Path

/** Writes each (path relative to root, text) pair, creating the folders. */
fun writeFiles(root: Path, vararg files: Pair<String, String>) {
    for ((name, text) in files) {
        val path = root.resolve(name)
        path.parent?.let { FileSystem.SYSTEM.createDirectories(it) }
        FileSystem.SYSTEM.write(path) { writeUtf8(text) }
    }
}

/** Copies a folder of the test resources to target. */
fun copyResource(name: String, target: Path) {
    val source = java.io.File(RecordingLogger::class.java.getResource("/$name")!!.toURI())
    source.copyRecursively(target.toFile(), overwrite = true)
}

/** The parser context as 001_com's newMpt builds it: the module roots, then the extracted standard module. */
suspend fun loadMpt(
    root: Path,
    tmp: Path,
    exclude: List<Regex> = emptyList(),
    hostedConstants: Map<String, Value> = emptyMap(),
) = MptParserContext.new(
    listOf(root, extractedMptModulePath()),
    exclude = exclude,
    binPaths = emptyList(),
    tmpFolderName = tmp,
    templateFiles = hostedConstants,
)

/** Adds a script and refreshes, as ScriptRun.prepare does; a Severe error fails the test. */
suspend fun MptParserContext.prepareScript(path: Path): Script {
    val parsed = addUnit(mptUnit(path))
    refreshReferencesAndTypes()
    assertEquals(emptyList(), parsed.errors.filter { it.severity == Severity.Severe }.map { it.toString() })
    return assertIs<Script>(parsed.model)
}

/** "file:line:column severity category" of an error. */
val ParsingError.where: String
    get() = "${startPosition.path.name}:${startPosition.line}:${startPosition.column} $severity $category"

/** Keeps every line logged, warnings prefixed with "warn: ". */
class RecordingLogger : Logger {
    val lines = mutableListOf<String>()
    override fun log(content: FormattedText, newLine: Boolean) = log(content.toString(), newLine)
    override fun log(message: String, newLine: Boolean) { lines += message }
    override fun warn(content: FormattedText, newLine: Boolean) = warn(content.toString(), newLine)
    override fun warn(message: String, newLine: Boolean) { lines += "warn: $message" }
}
