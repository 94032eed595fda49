/*
 * Checks the lexer and parser on literal texts and, through small scripts, the operator and string
 * rules they produce. MptParser reads a StringInput under a fixed relative path, and parseModule
 * builds a tree whose declarations carry name positions. errorsOf collects the errors the parser
 * recorded, even when a ParsingException stopped the parse. parseExpression reads single
 * expressions. Two tests write a .mpts script and run it with loadMpt, prepareScript and
 * MptExecutionContext to compare the label of its result.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.model.parseExpression
import com.sellefen.mpt.model.parser.BinaryExpression
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.UnaryExpression
import com.sellefen.mpt.model.parser.parseModule
import com.sellefen.parser.ParsingException
import com.sellefen.parser.input.StringInput
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.io.TempDir

/** The lexer and parser (com.sellefen.parser with model/parser): positions, errors and the grammar's quirks. */
class ParserTest {
    @TempDir
    lateinit var dir: NioPath

    /**
     * The path only names the input. Nothing is written there.
     */
    private val file = "m/module.mpt".toPath()

    private fun parser(text: String) = MptParser(StringInput(file, text))

    /** The errors of a module text, as "line:column severity message". */
    private fun errorsOf(text: String): List<String> {
        val parser = parser(text)
        // A Severe syntax error ends the parse with a ParsingException. The errors recorded up to
        // that point stay in parser.errors, which is what gets returned.
        try {
            parser.parseModule("m", "")
        } catch (_: ParsingException) {
        }
        return parser.errors.map { "${it.startPosition.line}:${it.startPosition.column} ${it.severity} ${it.message}" }
    }

    @Test
    fun `positions count lines and columns from 1 across CRLF, tabs, comments and accents`() {
        // The text mixes CRLF line ends, a leading tab, bare LF, an accented name and a backquoted
        // name.
        val text = "use mpt\r\n\r\n/* a\r\n b */ operation f() {}\r\n\toperation éa() {}\n// c\ntype `odd name` : Int\n"
        val module = parser(text).parseModule("m", "")

        assertEquals(
            listOf("f 4:17 33 -> 4:18", "éa 5:12 52 -> 5:14", "odd name 7:6 70 -> 7:16"),
            module.declarations.map {
                val name = (it as Named).name
                "${name.name()} ${name.position.line}:${name.position.column} ${name.position.character} -> ${name.endPosition.line}:${name.endPosition.column}"
            },
        )
        // The tree keeps every character, spaces and comments included.
        assertEquals(text, module.text())
        // An expression read at a place of a file starts there.
        assertEquals(Triple(5, 7, "x".toPath()), parseExpression("a", "x".toPath(), 5, 7).position.let { Triple(it.line, it.column, it.path) })
    }

    @Test
    fun `a syntax error stops the parse at its position with what was expected`() {
        // for is not accepted as an operation name, and the error points at its first character.
        assertEquals(listOf("1:11 Severe Expected identifier but found 'for'"), errorsOf("operation for() {}\n"))
        // The unclosed string "abc is reported at 3:1, the } on the line after it.
        assertEquals(listOf("3:1 Severe Expected '\"' but found '}'"), errorsOf("operation f() -> String {\n  \"abc\n}\n"))
        // An unclosed body reports reaching the end at 3:1, the position after the last line
        // break.
        assertEquals(listOf("3:1 Severe Expected literal but reached the end"), errorsOf("operation f() {\n  1\n"))
        // use is accepted only before the declarations.
        assertEquals(listOf("2:1 Severe Expected operation, type or annotation but found 'use'"), errorsOf("operation f() {}\nuse mpt\n"))
        // a.. must be followed by { or [.
        assertEquals(listOf("3:1 Severe Expected { or [ but found '}'"), errorsOf("operation f(a: List<Int>) {\n  a..\n}\n"))
        // A semicolon is optional after a variable declaration and not accepted after an assignment.
        assertEquals(
            listOf("2:17 Information ';' is optional", "3:8 Severe Expected literal but found ';'"),
            errorsOf("operation f() {\n  variable x = 1;\n  x = 2;\n}\n"),
        )
    }

    @Test
    fun `binary operators group to the left, products before sums before comparisons`(): Unit = runBlocking {
        writeFiles(
            dir.toOkioPath(),
            "quirks.mpts" to """
                variable a = 2
                variable b = 3
                {mpt::string(2 * 3 + 1), mpt::string(10 - 4 - 3), mpt::string(8 / 4 / 2), mpt::string(false and true or true), mpt::string(a < b), mpt::string(-a + 1), mpt::string(5.), mpt::string(1 + 1 < 3), mpt::string(null ?: 1 + 1)}
            """.trimIndent(),
        )
        val mpt = loadMpt(dir.toOkioPath().resolve("modules"), dir.toOkioPath())
        val context = MptExecutionContext(this, mpt, RecordingLogger())

        val result = context.runScript(mpt.prepareScript(dir.toOkioPath().resolve("quirks.mpts")))
        context.close()

        // The values trace as 2*3+1 = 7, (10-4)-3 = 3 and (8/4)/2 = 1. false and true or true
        // gives false, so this is false and (true or true), not (false and true) or true. -a + 1
        // is (-2)+1 = -1, and 5. reads as 5.0.
        assertEquals("{7,3,1,false,true,-1,5.0,true,2}", result.label())
    }

    @Test
    fun `unary operators take the primary only and a name before a less-than sign is first read with type arguments`() {
        // The minus takes only x, so the tree is (-x).y, with the field access outside.
        val negated = assertIs<FieldAccess>(parseExpression("-x.y", file))
        assertEquals("-x", assertIs<UnaryExpression>(negated.expression).shortenText())

        assertEquals("<", assertIs<BinaryExpression>(parseExpression("a < b", file)).operator.shortenText())
        // Because type arguments are tried first, f<Int>(x) is one call with Int as its type
        // argument and x as its argument, not f < Int > (x).
        val call = assertIs<ReferenceUse>(parseExpression("f<Int>(x)", file))
        assertEquals(listOf("Int"), call.typeArguments.map { it.shortenText() })
        assertEquals(1, call.arguments.size)
    }

    @Test
    fun `strings decode escapes on one line and trim the indent of triple-quoted text`(): Unit = runBlocking {
        // In the script, the one-line string holds the escapes \", \t, \\ and an unknown \q, and
        // the triple-quoted string spans several lines with ${name} inside.
        writeFiles(
            dir.toOkioPath(),
            "strings.mpts" to "variable name = \"you\"\n" +
                "{\"a\\\"b\\tc\\\\d\\q\", \"\"\"\n    one \\n\n      two \${name}\n    \"\"\"}\n",
        )
        val mpt = loadMpt(dir.toOkioPath().resolve("modules"), dir.toOkioPath())
        val context = MptExecutionContext(this, mpt, RecordingLogger())

        val result = context.runScript(mpt.prepareScript(dir.toOkioPath().resolve("strings.mpts")))
        context.close()

        // In the one-line string the known escapes decode, and \q stays as a backslash and q. In
        // the triple-quoted text \n stays literal and ${name} becomes you. The line break after
        // the opening quotes and the last line before the closing ones are dropped, and the
        // smallest indent of four spaces is removed, leaving two spaces before two.
        assertEquals("{a\"b\tc\\d\\q,one \\n\n  two you}", result.label())
    }
}
