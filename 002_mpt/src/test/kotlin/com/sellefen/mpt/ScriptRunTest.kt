/*
 * Runs .mpts scripts as a script run does: loadMpt loads the module folder, prepareScript adds the
 * script, and an MptExecutionContext evaluates it with runScript and is closed afterwards. Most
 * tests copy the shop resource folder into the temporary folder and supply the hosted constant
 * shop::greeting. A RecordingLogger keeps what the script logs so the lines can be compared in
 * order. The tests cover a run's value and logs, a failure's position and call stack, several
 * library rules, and a socket fed by a local server.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.CallContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.value
import java.net.ServerSocket
import java.nio.file.Path as NioPath
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** A .mpts script run as ScriptRun runs it: prepared in the parser context, then runScript. */
class ScriptRunTest {
    @TempDir
    lateinit var dir: NioPath

    private val base get() = dir.toOkioPath()
    /**
     * The first test creates this folder, and it must be empty again once the context is closed.
     */
    private val tmp get() = base.resolve("tmp")

    @Test
    fun `a script using its own module and hosted operations evaluates with its results and logs`(): Unit = runBlocking {
        copyResource("shop", base)
        FileSystem.SYSTEM.createDirectories(tmp)
        // hostedConstants reaches MptParserContext.new as templateFiles, mapping the qualified
        // name shop::greeting to a value.
        val mpt = loadMpt(base.resolve("modules"), tmp, hostedConstants = mapOf("shop::greeting" to "Hello".value))
        val script = mpt.prepareScript(base.resolve("order.mpts"))
        val logger = RecordingLogger()
        val context = MptExecutionContext(this, mpt, logger)

        val result = context.runScript(script)
        // The listing is taken before close, since the tmp file made during the run is gone
        // afterwards.
        val tmpFiles = FileSystem.SYSTEM.list(tmp).map { it.name }
        context.close()

        // The script's last expression gives {hi,ann}. The final line carries the warn: prefix
        // that RecordingLogger adds to warnings.
        assertEquals("{hi,ann}", result.label())
        assertEquals(
            listOf(
                "Hello Ann: bag, pen = 4",
                "pen|bag|ink 3",
                "json true pen 3 1",
                "name = \"cup\";count = 2 cup",
                "a#b# k=v, k, v",
                "true true true false",
                "warn: status 0",
            ),
            logger.lines,
        )
        // The tmp path was made in the tmp folder given to the parser context, and deleted when the context closed.
        assertEquals(1, tmpFiles.count { it.startsWith("order") && it.endsWith(".json") }, "$tmpFiles")
        assertEquals(emptyList(), FileSystem.SYSTEM.list(tmp))
    }

    @Test
    fun `a failure reports its position and the calls that led to it`(): Unit = runBlocking {
        copyResource("shop", base)
        // shop::check gets an empty list, and the failure raised inside it is what this test
        // inspects.
        writeFiles(base, "empty.mpts" to "use shop\n\nshop::check({})\n")
        val mpt = loadMpt(base.resolve("modules"), tmp, hostedConstants = mapOf("shop::greeting" to "Hello".value))
        val script = mpt.prepareScript(base.resolve("empty.mpts"))
        val context = MptExecutionContext(this, mpt, RecordingLogger())

        val failure = assertFailsWith<EvaluationException> { context.runScript(script) }
        context.close()

        assertEquals("empty order", failure.message)
        // The position is in the shop module file where mpt::fail was called, not in empty.mpts.
        assertEquals(
            "module.mpt:27:9",
            failure.position.let { "${it.path.name}:${it.line}:${it.column}" },
        )
        // The stack runs from the innermost call outward: mpt::fail, then shop::check, then the
        // script's top level, <main>::<main>. Entries that are not CallContext are filtered out.
        assertEquals(
            listOf("mpt::fail", "shop::check", "<main>::<main>"),
            failure.stack.filterIsInstance<CallContext>().map { it.operationName },
        )
    }

    @Test
    fun `operators, filters, regex replacements, json and read charsets keep their rules`(): Unit = runBlocking {
        copyResource("shop", base)
        // The expected log line cé shows that these two bytes are read with ISO-8859-1.
        FileSystem.SYSTEM.write(base.resolve("latin.txt")) { write(byteArrayOf(0x63, 0xE9.toByte())) }
        writeFiles(
            base,
            "rules.mpts" to """
                use shop

                operation tick() -> String {
                    mpt::log("tick")
                    "a"
                }
                mpt::log(tick() + "b")
                variable counts: Map<Int> = {"a" = 1, "b" = 2}
                mpt::log("${'$'}{counts[{ this > 1 }] is List<Int>} ${'$'}{mpt::collectionSize(mpt::fromJson<Map<Int>>(""))}")
                mpt::log(mpt::replacesWithRegex("${'$'}2b", mpt::regex("(.2)(b)"), "${'$'}1"))
                mpt::log(mpt::toJson({{: shop::Item name = "bag"}}, false, true))
                mpt::log(mpt::readText(mpt::path("${base.resolve("latin.txt")}"), "ISO-8859-1"))
            """.trimIndent(),
        )
        val mpt = loadMpt(base.resolve("modules"), tmp, hostedConstants = mapOf("shop::greeting" to "Hello".value))
        val logger = RecordingLogger()
        val context = MptExecutionContext(this, mpt, logger)

        context.runScript(mpt.prepareScript(base.resolve("rules.mpts")))
        context.close()

        // tick is logged before ab, so the call runs before the concatenation is logged. The
        // filtered map is a List<Int>, and the empty JSON text gives a size of 0. In the text $2b
        // the pattern (.2)(b) matches, and $1 puts back the first group, giving $2. toJson writes
        // count with its value 1.
        assertEquals(listOf("tick", "ab", "true 0", "${'$'}2", """[{"name":"bag","count":1}]""", "cé"), logger.lines)
    }

    @Test
    fun `a socket's input gets what the peer sends, and its task ends when the peer closes`(): Unit = runBlocking {
        copyResource("shop", base)
        // Port 0 lets the system pick a free port, which the script gets through localPort.
        val server = ServerSocket(0)
        // The server thread accepts one connection, sends hi and closes it, which ends the
        // socket's task.
        thread { server.accept().use { it.getOutputStream().write("hi".toByteArray()) } }
        writeFiles(
            base,
            "socket.mpts" to """
                operation got(content: String) {
                    mpt::log("got ${'$'}{content}")
                }
                variable socket = mpt::connectSocket("localhost", ${server.localPort}, got)
                mpt::waitFor(socket.task)
                mpt::log("ended")
            """.trimIndent(),
        )
        val mpt = loadMpt(base.resolve("modules"), tmp)
        val logger = RecordingLogger()
        val context = MptExecutionContext(this, mpt, logger)

        try {
            // The timeout fails the test if the task never ends, and finally closes the context
            // and the server either way.
            withTimeout(10.seconds) { context.runScript(mpt.prepareScript(base.resolve("socket.mpts"))) }
        } finally {
            context.close()
            server.close()
        }

        // got hi comes before ended because waitFor returns only after the input was handled and
        // the peer closed.
        assertEquals(listOf("got hi", "ended"), logger.lines)
    }
}
