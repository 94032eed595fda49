/*
 * Derives a source file's module name and kind from its path, then parses the text with the parser
 * for that kind. A module.mpt file is a Module. A file in a tests directory whose parent holds
 * module.mpt is a TestModule of that parent. Other files are Scripts or Included files, depending
 * on their extension. A parsing error gives a parsed unit with a null model instead of throwing.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.parseIncluded
import com.sellefen.mpt.model.parser.parseModule
import com.sellefen.mpt.model.parser.parseScript
import com.sellefen.parser.FileUnit
import com.sellefen.parser.ParsingException
import com.sellefen.parser.input.StringInput
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.utilities.extension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.nameWithoutExtension
import com.sellefen.utilities.readText
import okio.Path

class MptUnit (path: Path, content : String) : FileUnit(path, content) {
    override val name : String
    val testedModule : String?
    val kind : MptUnitKind

    init {
        val segments = path.segments
        val size = segments.size

        // Examples: a/math.core/module.mpt gives math::core, a/math.core/tests/add.mpt gives
        // math::core::tests_add, and a/util/x.mpt gives util. A path with a single segment uses
        // its file name.
        name = if (size < 2 || segments.last() != "module.mpt") {
            if (size < 3 || segments[size - 2] != "tests") {
                if (size >= 2) {
                    segments[size - 2].replace(".", "::")
                } else {
                    path.name
                }
            } else {
                segments[size - 3].replace(".", "::") + "::tests_" + path.nameWithoutExtension
            }
        } else {
            segments[size - 2].replace(".", "::")
        }

        testedModule = getTestedModuleOrNull()
        // A module.mpt file, matched case-insensitively, is checked first. Otherwise a .mpts file
        // under a module's tests directory becomes a TestModule, not a Script.
        kind = if (path.name.equals("module.mpt", true)) {
            MptUnitKind.Module
        } else {
            if (testedModule != null) {
                MptUnitKind.TestModule
            } else {
                if (path.extension == ".mpts") {
                    MptUnitKind.Script
                } else {
                    if (path.extension == ".mpt") {
                        MptUnitKind.Included
                    } else {
                        MptUnitKind.NotMpt
                    }
                }
            }
        }
    }

    private fun getTestedModuleOrNull() : String? {
        if (path.name.equals("module.mpt", true))
            return null

        val testsPath = path.parent

        if (testsPath != null && testsPath.name.equals("tests", true)) {
            val modulePath = testsPath.parent

            if (modulePath == null)
                return null

            val moduleFilename = modulePath / "module.mpt"

            // A tests directory counts only when its parent contains module.mpt. This check reads
            // the file system during construction.
            if (!moduleFilename.exists)
                return null

            return modulePath.name.replace(".", "::")
        }

        return null
    }

    /**
     * Initialized after the init block, so readDocumentation must not be called from init.
     */
    private val readMeName = listOf("readme", "readme.txt", "readme.md")

    private fun readDocumentation(unit : FileUnit) : String? {
        val modulePath = unit.path.parent ?: return null

        if (!modulePath.isDirectory)
            return null

        // Picks the first directory entry whose lower-cased name is readme, readme.txt or
        // readme.md. Listing order decides if several match.
        val readMePath = FS.list(modulePath).firstOrNull {
            readMeName.contains(it.name.lowercase())
        } ?: return null

        return if (readMePath.exists) readMePath.readText() else null
    }

    fun parse() : MptParsedUnit {
        val lexer = MptParser(StringInput(path, content))
        // The readme is read for every kind but passed only to parseModule.
        val documentation = readDocumentation(this) ?: ""

        return try {
            MptParsedUnit(this,
                when (kind) {
                    // TestModule and NotMpt units also go through parseModule.
                    MptUnitKind.Script -> lexer.parseScript(path.name)
                    MptUnitKind.Included -> lexer.parseIncluded(name)
                    else -> lexer.parseModule(name, documentation)
                }, lexer)
        } catch (e : ParsingException) {
            // Only ParsingException is caught. The failed unit keeps the lexer and has a null
            // model.
            MptParsedUnit(this, null, lexer)
        }
    }
}
