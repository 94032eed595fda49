/*
 * Checks that a cacheable operation runs once for each set of arguments, for both a memory and a
 * file cache handler. Each test writes a calc module and a run.mpts script into a temporary
 * directory and loads them once. It then runs the script in new execution contexts that share one
 * handler. Each operation logs before its work, so the recorded log lines show which calls were
 * actually computed and which came from the cache.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.cache.CacheHandler
import com.sellefen.mpt.exe.cache.FileCacheHandler
import com.sellefen.mpt.exe.cache.MemoryCacheHandler
import com.sellefen.mpt.model.MptParserContext
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** @mpt::Cacheable operations called through the execution context's cache handler, as Services sets it. */
class CacheTest {
    /**
     * JUnit sets this to a temporary directory before each test.
     */
    @TempDir
    lateinit var dir: NioPath

    private val base get() = dir.toOkioPath()

    private suspend fun load(script: String): MptParserContext {
        writeFiles(
            base,
            "modules/calc/module.mpt" to """
                use mpt

                /** Doubles, logging each computation. */
                @mpt::Cacheable
                public operation double(x: Int) -> Int {
                    mpt::log("computing")
                    x * 2
                }

                /** A Long too large for an Int, logging each computation. */
                @mpt::Cacheable
                public operation big(x: Int) -> Long {
                    mpt::log("computing")
                    mpt::long("5000000000")
                }

                /** Writes the text to the target. */
                @mpt::Cacheable
                public operation writeOut(@mpt::Output target: Path, text: String) -> Path {
                    mpt::log("writing")
                    mpt::writeText(target, text)
                    target
                }
            """.trimIndent(),
            "run.mpts" to script,
        )
        // The tmp directory must exist before loading, because loadMpt is given it.
        FileSystem.SYSTEM.createDirectories(base.resolve("tmp"))
        return loadMpt(base.resolve("modules"), base.resolve("tmp"))
    }

    /** Runs the script in a new execution context: its result and its logs. */
    private suspend fun CoroutineScope.run(mpt: MptParserContext, cache: CacheHandler): Pair<String, List<String>> {
        val logger = RecordingLogger()
        // Each run gets a new context, so only the handler carries results from one run to the
        // next.
        val context = MptExecutionContext(this, mpt, logger, cacheHandler = cache)
        val result = context.runScript(mpt.prepareScript(base.resolve("run.mpts")))
        // The context is closed before its logs are read.
        context.close()
        return result.label() to logger.lines
    }

    private fun handlers(mpt: MptParserContext, cacheDirectory: Path): List<CacheHandler> {
        // The cache directory is created before FileCacheHandler is built. The list is ordered
        // memory, then file, which the tests rely on.
        FileSystem.SYSTEM.createDirectories(cacheDirectory)
        return listOf(MemoryCacheHandler(mpt), FileCacheHandler(mpt, cacheDirectory))
    }

    @Test
    fun `a cacheable operation called twice with the same arguments is computed once`(): Unit = runBlocking {
        // Two equal calls and one different call should give two computations.
        val mpt = load("use calc\n\n{calc::double(3), calc::double(3), calc::double(4)}\n")

        for (cache in handlers(mpt, base.resolve("cache"))) {
            // The handler's toString in the message shows which handler failed.
            assertEquals("{6,6,8}" to listOf("computing", "computing"), run(mpt, cache), "$cache")
            // A later run with the same handler finds both results.
            assertEquals("{6,6,8}" to emptyList(), run(mpt, cache), "$cache")
        }
        // The file cache outlives its handler.
        assertEquals("{6,6,8}" to emptyList(), run(mpt, FileCacheHandler(mpt, base.resolve("cache"))))
    }

    @Test
    fun `a cached Long result is read back from the file cache`(): Unit = runBlocking {
        val mpt = load("use calc\n\ncalc::big(1)\n")
        // last() is the FileCacheHandler.
        val cache = handlers(mpt, base.resolve("cache")).last()

        // 5000000000 is larger than the Int maximum of 2147483647, so reading it back from the
        // file must keep it a Long.
        assertEquals("5000000000" to listOf("computing"), run(mpt, cache))
        assertEquals("5000000000" to emptyList(), run(mpt, cache))
    }

    @Test
    fun `a cached call restores its output file where the new call puts it`(): Unit = runBlocking {
        // The two calls differ only in their @mpt::Output path. The test expects one "writing"
        // log, the second file to hold "text" and the returned path to equal second.
        val mpt = load(
            """
                use calc

                variable first = mpt::newTmpPath("out", ".txt", false)
                calc::writeOut(first, "text")
                variable second = mpt::newTmpPath("out", ".txt", false)
                variable written = calc::writeOut(second, "text")
                {mpt::readText(second), mpt::string(written == second)}
            """.trimIndent()
        )

        for (cache in handlers(mpt, base.resolve("cache"))) {
            assertEquals("{text,true}" to listOf("writing"), run(mpt, cache), "$cache")
        }
    }
}
