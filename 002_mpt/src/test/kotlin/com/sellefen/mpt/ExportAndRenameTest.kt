/*
 * Checks two tools on one small program of two modules and a script: the documentation export of
 * the calc module to HTML, AsciiDoc and Typst, and the renaming of declarations through the edits
 * that rename returns. Each test writes the files with writeCalc into the JUnit temporary folder,
 * loads them with loadMpt and works on the loaded parser context. The rename test applies the
 * returned edits itself, loads the edited folder again and runs the script. Its assertions
 * therefore cover the path from edit positions to the program's result.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.model.export.asciidoc
import com.sellefen.mpt.model.export.htmlFullPage
import com.sellefen.mpt.model.export.typst
import com.sellefen.mpt.model.rename
import com.sellefen.parser.RefactoringException
import com.sellefen.parser.Severity
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** The documentation export of a module and the rename of a declaration. */
class ExportAndRenameTest {
    /**
     * JUnit sets this folder before each test. base and root are getters, so they read it only
     * once it is set.
     */
    @TempDir
    lateinit var dir: NioPath

    private val base get() = dir.toOkioPath()
    /**
     * This is the module root handed to loadMpt. The script run.mpts sits in base, outside this
     * root, so its path relative to root starts with ../.
     */
    private val root get() = base.resolve("modules")

    /**
     * The rename test depends on the exact lines and columns of these texts after trimIndent. The
     * user module and run.mpts reach calc's declarations through qualified calc:: names, so the
     * rename must edit them too.
     */
    private fun writeCalc() = writeFiles(
        base,
        "modules/calc/module.mpt" to """
            use mpt

            /**
             * Doubles a number.
             * # Example
             * `double(2)` gives 4.
             */
            public operation double(x: Int) -> Int {
                x * 2
            }

            /** A point. */
            public type Point : {
                /** Abscissa. */
                x: Int
                y: Int = 0
            }

            /** Doubles twice. */
            public operation quad(p: Point) -> Point {
                {: Point x = double(double(p.x))}
            }
        """.trimIndent(),
        "modules/user/module.mpt" to """
            use calc

            /** Uses calc. */
            public operation six() -> Int {
                calc::double(3) + calc::quad({: calc::Point x = 0}).y
            }
        """.trimIndent(),
        "run.mpts" to "use user\nuse calc\n\n{user::six(), calc::quad({: calc::Point x = 1}).x}\n",
    )

    @Test
    fun `a module's documentation exports to HTML, AsciiDoc and Typst`(): Unit = runBlocking {
        writeCalc()
        val mpt = loadMpt(root, base)
        val calc = mpt.parsedModule("calc")!!
        // The exporters take pairs of a parsed module and what fullModules gives for it. Only calc
        // is documented here, so every anchor below starts with calc::.
        val documented = listOf(calc to mpt.fullModules(calc))

        val html = documented.htmlFullPage(false)
        assertTrue(html.startsWith("<!DOCTYPE html>"))
        // The table-of-contents entries follow declaration order in the text (double, Point,
        // quad), not alphabetical order.
        assertEquals(listOf("calc::double", "calc::Point", "calc::quad"), Regex("<li id=\"toc-([^\"]+)\"").findAll(html).map { it.groupValues[1] }.toList())
        assertTrue("<div id=\"calc::double\" class=\"operation declaration box\">" in html)
        // The doc comment is rendered as markdown: the # Example line becomes an h1 and the
        // backquoted text becomes a code element.
        assertTrue("<p>Doubles a number.</p><h1>Example</h1><p><code>double(2)</code> gives 4.</p>" in html)

        val asciidoc = documented.asciidoc
        assertTrue(asciidoc.startsWith("== Module calc\n"), asciidoc)
        // In AsciiDoc each declaration gets an anchor and a ==== heading, and the Example heading
        // goes one level deeper. The field comment Abscissa. follows a + continuation line.
        for (part in listOf("[#calc::double]\n==== Operation double\n\nDoubles a number.\n\n===== Example\n", "==== Type Point\nA point.", "+\nAbscissa.")) {
            assertTrue(part in asciidoc, part)
        }

        val typst = documented.typst
        assertTrue(typst.contains("= Module calc\n"), typst)
        // In Typst a label precedes each declaration heading, and the doc text is passed as a
        // string to cmarker.render.
        for (part in listOf("<calc::double>\n==== Operation double\n", "#cmarker.render(\"Doubles a number.\")", "==== Example", "<calc::Point>\n==== Type Point")) {
            assertTrue(part in typst, part)
        }
    }

    @Test
    fun `renaming a declaration edits it and its references in every file`(): Unit = runBlocking {
        writeCalc()
        val mpt = loadMpt(root, base)
        // Adding the script first puts its calc::quad and calc::Point references into the context,
        // so the rename also produces an edit in run.mpts.
        mpt.prepareScript(base.resolve("run.mpts"))

        // Both renames are computed against the same unedited context, and their edits are joined.
        // The Point rename yields six edits and the double rename four.
        val edits = mpt.rename(mpt.named("calc::Point")!!.node, "Spot") + mpt.rename(mpt.named("calc::double")!!.node, "twice")

        // The edits are sorted by file and then by character offset. An edit of a qualified
        // reference starts at its qualifier: run.mpts:4:29 is the c of calc::Point, and
        // user/module.mpt:5:5 is the c of calc::double.
        assertEquals(
            listOf("calc/module.mpt:8:18", "calc/module.mpt:13:13", "calc/module.mpt:20:26", "calc/module.mpt:20:36",
                "calc/module.mpt:21:8", "calc/module.mpt:21:18", "calc/module.mpt:21:25",
                "user/module.mpt:5:5", "user/module.mpt:5:37", "run.mpts:4:29"),
            edits.sortedWith(compareBy({ it.position.path }, { it.position.character })).map {
                "${it.position.path.relativeTo(root).toString().removePrefix("../")}:${it.position.line}:${it.position.column}"
            },
        )
        // Applied from the end of each file, the edits give a program that loads and runs as before.
        for ((path, fileEdits) in edits.groupBy { it.position.path }) {
            var text = FileSystem.SYSTEM.read(path) { readUtf8() }
            // Replacing from the highest offset down keeps the offsets of the edits still to apply
            // valid, because each replacement can change the text length after its own position.
            for (edit in fileEdits.sortedByDescending { it.position.character }) {
                // position.character is a 0-based offset into the whole file text, and length is
                // the number of characters that edit.text replaces.
                text = text.replaceRange(edit.position.character, edit.position.character + edit.length, edit.text)
            }
            FileSystem.SYSTEM.write(path) { writeUtf8(text) }
        }
        // A fresh context loads the edited files from disk, so the new names are parsed and
        // resolved from scratch.
        val renamed = loadMpt(root, base)
        val script = renamed.prepareScript(base.resolve("run.mpts"))
        assertEquals(emptyList(), renamed.getErrors().filter { it.severity == Severity.Severe })
        assertNull(renamed.named("calc::double"))
        val context = MptExecutionContext(this, renamed, RecordingLogger())
        // The result is {6,4}. six() is double(3) = 6 plus the y of quad(x = 0), and y keeps its
        // default of 0. quad(x = 1).x doubles 1 twice to give 4.
        assertEquals("{6,4}", context.runScript(script).label())
        context.close()

        // The model node of a module is refused as a rename target, and rename throws a
        // RefactoringException.
        assertFailsWith<RefactoringException> { mpt.rename(mpt.parsedModule("calc")!!.model!!, "other") }
    }
}
