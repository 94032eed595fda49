/*
 * Runs operations implemented in Lua end to end, using a geo module copied from the test resources
 * into a temporary folder. Before each test, the resources are copied and an MptParserContext is
 * built over the copied modules and the extracted standard modules, and setup fails on any severe
 * error. Each test then writes a small script, parses it and runs it in a fresh execution context
 * that is closed afterwards. Results are compared by their labels, and the logger keeps every
 * message so tests can check what the Lua code logged.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.CallContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.extractedMptModulePath
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.model.parser.Script
import com.sellefen.parser.Severity
import java.nio.file.Path as NioPath
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/**
 * Operations declared `implementedBy` a .lua file, run through the script engine that 003_lua registers,
 * from modules loaded as 001_com's newMpt loads them.
 */
class LuaOperationTest {
    /**
     * JUnit gives each test a fresh temporary folder, so the copied modules and run.mpts start
     * clean every time.
     */
    @TempDir
    lateinit var dir: NioPath

    /**
     * Read again on each use, because JUnit sets dir only before the test runs.
     */
    private val base get() = dir.toOkioPath()
    private lateinit var mpt: MptParserContext
    /**
     * Holds messages in the order they were logged; warnings carry a "warn: " prefix, so tests can
     * tell them apart from plain log lines.
     */
    private val logs = mutableListOf<String>()

    /**
     * FormattedText is flattened with toString, so both overloads end in the same list.
     */
    private val logger = object : Logger {
        override fun log(content: FormattedText, newLine: Boolean) = log(content.toString(), newLine)
        override fun log(message: String, newLine: Boolean) { logs += message }
        override fun warn(content: FormattedText, newLine: Boolean) = warn(content.toString(), newLine)
        override fun warn(message: String, newLine: Boolean) { logs += "warn: $message" }
    }

    @BeforeTest
    fun load(): Unit = runBlocking {
        // copyRecursively does not overwrite by default, so this relies on the empty temporary
        // folder; the copy gives real file paths that error positions are later compared to.
        java.io.File(javaClass.getResource("/geo")!!.toURI()).copyRecursively(base.toFile())
        // The copied modules come first in the search list, then the extracted standard modules,
        // which supply the mpt:: operations used in the XML test.
        mpt = MptParserContext.new(
            listOf(base.resolve("modules"), extractedMptModulePath()),
            exclude = emptyList(),
            binPaths = emptyList(),
            tmpFolderName = base,
            templateFiles = emptyMap(),
        )
        // Only severe errors fail setup. Comparing lists rather than checking emptiness shows the
        // messages themselves when the check fails.
        assertEquals(emptyList(), mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.toString() })
    }

    /** Runs a script whose statements are given, as ScriptRun runs it. */
    private suspend fun CoroutineScope.run(statements: String): String {
        // Every call writes the same file, so a second run in one test replaces the earlier
        // script.
        val path = base.resolve("run.mpts")
        FileSystem.SYSTEM.write(path) { writeUtf8("use geo\n\n$statements\n") }
        val parsed = mpt.addUnit(mptUnit(path))
        mpt.refreshReferencesAndTypes()
        // Parse errors are checked after references are refreshed, so a script that names an
        // unknown geo operation fails here rather than at run time.
        assertEquals(emptyList(), parsed.errors.filter { it.severity == Severity.Severe }.map { it.toString() })
        val context = MptExecutionContext(this, mpt, logger)
        // The finally block closes the context even when runScript throws, as it does in the Lua
        // error tests.
        try {
            // assertIs fails if the parsed model is not a Script; label() renders the value, for
            // example a list as {16,6,3}.
            return context.runScript(assertIs<Script>(parsed.model)).label()
        } finally {
            context.close()
        }
    }

    @Test
    fun `a Lua operation takes structure, list and scalar arguments and calls back mpt`(): Unit = runBlocking {
        val result = run(
            """
                variable p = geo::scale({: geo::Point x = 2, y = 5}, {1, 2}, "p")
                {p.x, p.y, geo::twice(geo::bump, 1)}
            """.trimIndent()
        )

        // x = 2 * (1 + 2) + geo.offset, y = geo.bump(5); twice applies geo::bump given as a value.
        assertEquals("{16,6,3}", result)
        // Exactly one message was logged, and it is a plain log because it lacks the warn prefix.
        assertEquals(listOf("scaling\tp\t3"), logs)
        // A null field reads as nil in Lua.
        assertEquals("true", run("geo::unnamed({: geo::Tag name = null})"))
        // A Lua integer returned as Any stays an integer.
        assertEquals("4", run("geo::doubled(2)"))
    }

    @Test
    fun `regex matches, replacesWith, splitWith and groupsWith work in Lua`(): Unit = runBlocking {
        assertEquals("{true,true,a1b2,c3d,cd3,ab,12,$2}", run("geo::regexes(\"ab12,cd3\")"))
    }

    @Test
    fun `regex matches of two arguments matches the whole text wherever it is called`(): Unit = runBlocking {
        // Kept in a local, then as the last argument of a call (Lua passes it on as varargs).
        assertEquals("{false,false}", run("geo::entire(\"ab12\")"))
    }

    @Test
    fun `a Lua error is reported at its line in the script`(): Unit = runBlocking {
        // assertFailsWith returns the exception, so its message, position and call stack can be
        // checked.
        val failure = assertFailsWith<EvaluationException> { run("geo::broken(1)") }

        assertEquals("attempt to index ? (a nil value)", failure.message)
        // The position points into the copied Lua file rather than run.mpts, at the line inside
        // broken.lua where the error happened.
        assertEquals(base.resolve("modules/geo/lua/broken.lua") to 3, failure.position.path to failure.position.line)
        // Only CallContext frames are kept, innermost first: the Lua operation, then the script's
        // main.
        assertEquals(listOf("geo::broken", "<main>::<main>"), failure.stack.filterIsInstance<CallContext>().map { it.operationName })
    }

    @Test
    fun `a Lua syntax error is reported at its line in the script`(): Unit = runBlocking {
        val failure = assertFailsWith<EvaluationException> { run("geo::unreadable(1)") }

        // A syntax error is located the same way as a runtime error, in the Lua file at its own
        // line.
        assertEquals(base.resolve("modules/geo/lua/unreadable.lua") to 3, failure.position.path to failure.position.line)
    }

    @Test
    fun `the standard module's Lua files parse XML`(): Unit = runBlocking {
        val result = run(
            """
                variable root = mpt::parseXml("<list kind=\"a &amp; b\"><item>one</item><item/></list>")
                {root.tag, root.attributes["kind"]!!, mpt::string(mpt::collectionSize(root.children)), root.children[0]!!.text}
            """.trimIndent()
        )

        // The entity &amp; is decoded to "a & b". The empty item still counts, giving two
        // children, and the first child's text is "one".
        assertEquals("{list,a & b,2,one}", result)
    }
}
