/*
 * Checks how loadMpt loads a folder of module folders and which errors it reports. Each test
 * writes modules under the temporary folder and loads them. The Severe errors are compared through
 * where, which gives file name, line, column, severity and category. Errors are tied to positions
 * and do not abort the load: the other declarations can still be found with named, parsedModule or
 * valueForName. One test replaces a unit with addUnit and calls refreshReferencesAndTypes to show
 * that a module using the changed one is checked again.
 */
package com.sellefen.mpt

import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.model.mptUnit
import com.sellefen.parser.Severity
import java.nio.file.Path as NioPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** Loading a folder of modules, as 001_com's newMpt does, and the errors it reports. */
class LoadModulesTest {
    @TempDir
    lateinit var dir: NioPath

    /**
     * Modules go under modules/, while the temporary folder itself serves as the context's tmp
     * folder.
     */
    private val root get() = dir.toOkioPath().resolve("modules")
    private val tmp get() = dir.toOkioPath()

    /**
     * Each path is relative to root, so a file such as shapes/module.mpt makes the module shapes,
     * whose declarations are looked up as shapes::name.
     */
    private fun writeModules(vararg files: Pair<String, String>) = writeFiles(root, *files)

    @Test
    fun `a folder of modules reports parse and type errors with file, line and column`(): Unit = runBlocking {
        // shapes has a type error in its own module file and a parse error in its included
        // part.mpt. base is used by shapes and declares one with no error.
        writeModules(
            "shapes/module.mpt" to """
                use mpt
                use base
                include part.mpt

                /** Area. */
                public operation area(side: Int) -> String {
                    side
                }

                /** Twice one. */
                public operation twice() -> Int {
                    base::one() * 2
                }
            """.trimIndent(),
            "shapes/part.mpt" to """
                /** Broken. */
                public operation broken() -> Int {
                    1 +
                }
            """.trimIndent(),
            "base/module.mpt" to """
                /** One. */
                public operation one() -> Int { 1 }
            """.trimIndent(),
        )
        val mpt = loadMpt(root, tmp)

        val severe = mpt.getErrors().filter { it.severity == Severity.Severe }
        // Each error names the file it stands in. The parse error is at part.mpt 4:1, the } after
        // the dangling 1 +. The type error is at 7:5, the Int body side of area, which must return
        // a String.
        assertEquals(
            listOf(
                "module.mpt:7:5 Severe Type" to "Type mismatch: required 'String', found 'Int'",
                "part.mpt:4:1 Severe Parsing" to "Expected literal but found '}'",
            ),
            severe.map { it.where to it.message }.sortedBy { it.first },
        )
        // where shows only the file name, while startPosition.path holds the full path of the
        // included file.
        assertEquals(root.resolve("shapes/part.mpt"), severe.single { it.category == "Parsing" }.startPosition.path)
        // The rest of the folder is loaded and resolved: the used module and the standard one.
        assertNotNull(mpt.parsedModule("mpt"))
        // Both errors leave shapes::twice and base::one resolvable.
        assertNotNull(mpt.named("shapes::twice"))
        assertNotNull(mpt.named("base::one"))
    }

    @Test
    fun `references, includes, duplicates and use cycles are checked where they stand`(): Unit = runBlocking {
        // app holds several reference faults at once: a bad include path, an unused module, an
        // unknown name and a duplicate. ring and loop each use the other.
        writeModules(
            "app/module.mpt" to """
                use mpt
                include sub/extra.mpt

                /** Calls a module that isn't used. */
                public operation a() -> Int {
                    other::h()
                }

                /** Calls nothing known. */
                public operation b() -> Int {
                    missing()
                }

                /** Declared twice. */
                public operation a() -> Int { 2 }
            """.trimIndent(),
            "other/module.mpt" to "/** H. */\npublic operation h() -> Int { 1 }\n",
            "ring/module.mpt" to "use loop\n",
            "loop/module.mpt" to "use ring\n",
        )
        val mpt = loadMpt(root, tmp)

        val severe = mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.where to it.message }
        // The include names a file in a subfolder, and the error sits at column 9, where that path
        // starts.
        assertTrue("module.mpt:2:9 Severe Analyze" to "Included files must be in the module folder" in severe, "$severe")
        // The module other exists, but app has no use other, so the qualified call is reported as
        // missing from uses rather than as unknown.
        assertTrue("module.mpt:6:5 Severe Reference" to "Reference to 'other::h' isn't declared in uses" in severe, "$severe")
        assertTrue("module.mpt:11:5 Severe Reference" to "Can't find reference 'missing'" in severe, "$severe")
        assertTrue("module.mpt:15:18 Severe Duplication" to "Duplicated named element 'a'" in severe, "$severe")
        // The cycle is reported once in each of its modules, at 1:1 of the module file. Both files
        // are named module.mpt, so the parent folder name tells them apart.
        assertEquals(
            listOf("loop/module.mpt:1:1", "ring/module.mpt:1:1"),
            mpt.getErrors().filter { it.message == "Module contains cyclic use dependencies" }
                .map { "${it.startPosition.path.parent!!.name}/${it.where.substringBefore(' ')}" }.sorted(),
        )
    }

    @Test
    fun `excluded modules stay out but mpt is always loaded`(): Unit = runBlocking {
        writeModules(
            "kept/module.mpt" to "/** K. */\npublic operation k() -> Int { 1 }\n",
            "skipped/module.mpt" to "operation s() -> Int {\n",
        )
        // Regex("skip.*") keeps out the module skipped, so its broken text gives no error.
        // Regex("mpt") would match the standard module, yet the next assertion shows it still
        // loaded.
        val mpt = loadMpt(root, tmp, exclude = listOf(Regex("skip.*"), Regex("mpt")))

        assertEquals(setOf("kept", "mpt"), mpt.parsedUnits.map { it.name }.toSet())
        assertEquals(emptyList(), mpt.getErrors().filter { it.severity == Severity.Severe })
    }

    @Test
    fun `an edited file is parsed again and its dependants are checked again`(): Unit = runBlocking {
        writeModules(
            "base/module.mpt" to "/** One. */\npublic operation one() -> Int { 1 }\n",
            "user/module.mpt" to "use base\n\n/** Two. */\npublic operation two() -> Int { base::one() + 1 }\n",
        )
        val mpt = loadMpt(root, tmp)
        assertEquals(emptyList(), mpt.getErrors().filter { it.severity == Severity.Severe })

        // The unit for base/module.mpt is replaced by new text in which one returns a String
        // instead of an Int.
        mpt.addUnit(mptUnit(root.resolve("base/module.mpt"), "/** One. */\npublic operation one() -> String { \"1\" }\n"))
        // References and types are computed again here. This is where user, which is unchanged,
        // picks up an error from the new signature of base::one.
        mpt.refreshReferencesAndTypes()

        // 4:33 is where base::one() + 1 starts on the body line of two in user's file.
        assertEquals(
            listOf("module.mpt:4:33 Severe Type"),
            mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.where },
        )
        assertEquals(root.resolve("user/module.mpt"), mpt.getErrors().single { it.severity == Severity.Severe }.startPosition.path)
    }

    @Test
    fun `a constant can be named above its declaration`(): Unit = runBlocking {
        // c is read by f, by d, and through d by f's annotation argument, and all of these stand
        // above c's own declaration.
        writeModules(
            "late/module.mpt" to """
                /** A. */
                annotation A {
                    operation: () -> Any?
                    value: Int
                }

                /** F. */
                @A(value = d)
                public operation f() -> Int { c }

                /** D. */
                public constant d: Int = c + 1

                /** C. */
                public constant c: Int = 1
            """.trimIndent(),
        )
        val mpt = loadMpt(root, tmp)

        assertEquals(emptyList(), mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.where to it.message })
        // d is c + 1 = 2, so c's value is known when d is computed despite c's later place in the
        // file.
        assertEquals(2, assertIs<IntValue>(mpt.valueForName("late::d")).value)
    }

    @Test
    fun `an Int literal out of range is a parse error, not a failed load`(): Unit = runBlocking {
        // 2147483648 is one more than the largest Int, 2147483647.
        writeModules("big/module.mpt" to "/** Big. */\npublic constant big: Int = 2147483648\n")

        val mpt = loadMpt(root, tmp)

        // Column 28 is where the literal starts, after public constant big: Int = .
        assertEquals(listOf("module.mpt:2:28 Severe Parsing"), mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.where })
    }

    @Test
    fun `argument counts, nullable type parameters and mixin cycles are typed by their rules`(): Unit = runBlocking {
        // one(a = 1, 2) passes a second argument to a one-parameter operation. four returns its T?
        // argument where T is required. A and B each name the other after the colon.
        writeModules(
            "rules/module.mpt" to """
                /** One. */
                public operation one(a: Int) -> Int { a }

                /** Too many arguments. */
                public operation two() -> Int { one(a = 1, 2) }

                /** A nullable T is no T. */
                public operation four<T>(x: T?) -> T { x }

                /** A. */
                public type A : B { a: Int }

                /** B. */
                public type B : A { b: Int }
            """.trimIndent(),
        )
        val mpt = loadMpt(root, tmp)

        // The list is sorted as strings, so 11 and 14 come before 5 and 8. Each type of the cycle
        // is reported at column 17, the name after its colon. 5:44 is the extra argument 2, and
        // 8:40 is the returned x.
        assertEquals(
            listOf(
                "module.mpt:11:17 Severe Type" to "Recursive type reference",
                "module.mpt:14:17 Severe Type" to "Recursive type reference",
                "module.mpt:5:44 Severe Type" to "Too many arguments",
                "module.mpt:8:40 Severe Type" to "Type mismatch: required '<T>', found '<T?>'",
            ),
            mpt.getErrors().filter { it.severity == Severity.Severe }.map { it.where to it.message }.sortedBy { it.first },
        )
    }
}
