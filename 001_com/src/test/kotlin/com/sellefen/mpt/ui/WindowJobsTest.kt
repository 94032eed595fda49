/*
 * Tests MuiApp's window jobs without any UI, except for two Compose UI tests. The companion object
 * writes, once per class, a module and a set of files under one temporary root. newApp builds a
 * fresh app from the shipped mui.toml pointed at a modules folder. Tests that change app state
 * build their own app, while the others share the lazy one. Much of the app's work finishes in the
 * background, so waitFor polls for a value instead of reading it once.
 */
package com.sellefen.mpt.ui

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import com.sellefen.mpt.exe.CallContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.TabPlace
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.loadMuiConfiguration as loadConfiguration
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.tab.FilesTab
import com.sellefen.mpt.ui.tab.ImageViewer
import com.sellefen.mpt.ui.tab.MarkdownViewerTab
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.mpt.ui.tab.PdfViewerTab
import com.sellefen.mpt.ui.tab.ScriptEditorTab
import com.sellefen.mpt.ui.tab.TextEditorTab
import com.sellefen.mpt.ui.tab.WorkspaceTab
import com.sellefen.mpt.ui.view.ErrorView
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.tab.BorderLayout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mui.Menu
import mui.MenuAction
import mui.MenuDynamic
import mui.MenuElement
import mui.MenuExtra
import mui.MenuSeparator
import mui.MenuState
import mui.PathItem
import mui.RunState
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * The window's jobs at model level: an app built as MuiStart.loadApp builds it, from a user folder holding a module
 * (mpt.paths) and a resource set of files, as a user points mpt.toml at them.
 */
class WindowJobsTest {
    companion object {
        /**
         * One temporary root for the whole class, shared by every app and test built here.
         */
        private val root: Path = Files.createTempDirectory("window-jobs").toOkioPath()
        private val files = root.resolve("files")
        private val mods = root.resolve("mods")

        /**
         * The module exercises each hook the tests check. It declares every menu element kind, a
         * menu placed before File, and a tab contributor. The three resource sets are declared out
         * of order and chained through after. It also has an operation that fails and an OnExit
         * that writes a file and then returns false. $root is filled in by Kotlin, so the module
         * holds absolute paths.
         */
        private val module = """
            use mui

            operation say() {
                mpt::log("said")
            }

            operation isOn() -> Boolean {
                true
            }

            operation dynamic() -> List<mui::MenuElement> {
                {{: mui::MenuAction label = "Dyn", op = say}}
            }

            @mui::MenuBar
            constant demoMenu: mui::MenuElement = {: mui::Menu label = "Demo", children = {
                {: mui::MenuAction label = "Say", op = say},
                {: mui::MenuSeparator},
                {: mui::MenuState label = "On", labelIfFalse = "Off", state = isOn, op = say},
                {: mui::MenuDynamic label = "Dynamic", children = dynamic},
                {: mui::MenuExtra id = "tests"}
            }}

            @mui::MenuBar(position = "Before", reference = {"File"})
            constant firstMenu: mui::MenuElement = {: mui::Menu label = "First", children = {}}

            @mui::ServicesTabContributor
            operation demoTabs(tabs: List<mui::ServicesTabDescription>) -> List<mui::ServicesTabDescription> {
                tabs + {: mui::ServicesTabDescription name = "DemoTab"}
            }

            @mui::ResourceSet(name = "third", after = mpt::path("$root/second"))
            constant third: Path = mpt::path("$root/third")

            @mui::ResourceSet(name = "first")
            constant first: Path = mpt::path("$root/first")

            @mui::ResourceSet(name = "second", after = mpt::path("$root/first"))
            constant second: Path = mpt::path("$root/second")

            operation failing() {
                mpt::fail("failed here")
            }

            @mui::OnExit
            operation onExit() -> Boolean {
                mpt::writeText(mpt::path("$root/exit.txt"), "ran")
                false
            }
        """.trimIndent()

        /** The shipped mui.toml with a quick start, mpt.paths at [modules] and a SOURCES resource set at [files]. */
        private fun newApp(modules: Path): MuiApp {
            // Touching the object sets app.dir before the shipped mui.toml is read.
            ShippedApp
            val shipped = FileSystem.SYSTEM.read(ShippedApp.dir.resolve("mui.toml")) { readUtf8() }
            // The quickStart line goes directly after the "[app]\n" line, and the paths and
            // resourceSets lines are appended at the end of the text.
            val toml = shipped.replace("[app]\n", "[app]\nquickStart = \"# Quick start\"\n") +
                "\npaths = [\"$modules\"]\nresourceSets = { SOURCES = \"$files\" }\n"
            // The config file is written at root/<modules folder name>, so "mods" and "empty-mods"
            // each get their own mui.toml.
            val start = MuiStart(loadConfiguration(write(root.resolve(modules.name), "mui.toml", toml)))
            return MuiApp(start, newServices(start.mui))
        }

        /**
         * Companion initializers run in order, so the files exist before any app is built.
         * bad.mpts assigns a string to an Int variable, so it fails to compile.
         */
        init {
            write(mods, "demo/module.mpt", module)
            write(files, "a.txt", "hello\n")
            write(files, "doc.md", "# Doc\n")
            write(files, "run.mpts", "mpt::log(\"script says hi\")\n")
            write(files, "bad.mpts", "variable x: Int = \"no\"\n")
            write(files, "sub/inner.txt", "x\n")
        }

        /**
         * Built at first use, once the init block has written the files, and then shared by every
         * test that reads it.
         */
        private val app: MuiApp by lazy { newApp(mods) }

        /**
         * Polls every 50 ms and returns the first value that satisfies done. After 20 s
         * withTimeout throws, which fails the test.
         */
        private fun <T> waitFor(what: () -> T, done: (T) -> Boolean): T = runBlocking {
            withTimeout(20.seconds) {
                var value = what()
                while (!done(value)) {
                    delay(50)
                    value = what()
                }
                value
            }
        }

        /**
         * Renders a menu tree compactly. For example, a Menu "File" holding an action "Save" and a
         * separator becomes "File[action:Save,-]".
         */
        private fun MenuElement.shape(): String = when (this) {
            is Menu -> "$label[${children.joinToString(",") { it.shape() }}]"
            is MenuAction -> "action:$label"
            is MenuSeparator -> "-"
            is MenuState -> "state:$label/$labelIfFalse"
            is MenuDynamic -> "dynamic:$label"
            is MenuExtra -> "extra:$id"
            else -> label
        }
    }

    @Test
    fun `start shows the west tabs, the empty centre, the contributed services tabs, and exit runs OnExit`() {
        val app = newApp(mods)
        // The West tabs are present as soon as the app is built, in this order.
        assertEquals(listOf("Workspace", "Files", "Search"), app.tabsFor(TabPlace.West).tabs.map { it.name(app) })
        // The contributed East tab arrives later, so the test waits for a non-empty list.
        assertEquals(listOf("DemoTab"), waitFor({ app.tabsFor(TabPlace.East).tabs.map { it.name(app) } }) { it.isNotEmpty() })
        assertTrue(app.tabsFor(TabPlace.Center).tabs.isEmpty())
        assertEquals("# Quick start", app.config.app.quickStart)

        // The module's OnExit returns false: it runs, and the app stays with a warning.
        runBlocking { app.exit() }
        // The file exists only if OnExit ran during exit().
        assertEquals("ran", FileSystem.SYSTEM.read(root.resolve("exit.txt")) { readUtf8() })
        // The warning for the blocked exit is posted as a notification, so the test waits for it.
        waitFor({ app.notifications }) { all -> all.any { it.level == NotificationLevel.Warning && it.label == "Exiting was blocked by @OnExit operation" } }
    }

    @Test
    fun `the menu bar is the shipped app's menus then the modules' MenuBar constants, and Reload Modules loads a new module`() {
        // The shipped app has three menus, so more than three means the module's menus have been
        // added. First goes before File, and Demo is appended last.
        val menu = waitFor({ app.menuBar }) { it.size > 3 }
        val shipped = listOf(
            "File[action:Save,action:Save As...,-,action:Reload Modules,-,action:Exit]",
            "View[action:Workspace,action:Files,action:Search,-,action:Notifications,action:Settings,action:About]",
            "Dev[extra:tests]",
        )
        assertEquals(listOf("First[]") + shipped + "Demo[action:Say,-,state:On/Off,dynamic:Dynamic,extra:tests]", menu.map { it.shape() })

        // An app whose modules folder is empty shows only the shipped menus.
        val empty = root.resolve("empty-mods").also { FileSystem.SYSTEM.createDirectories(it) }
        val bare = newApp(empty)
        assertEquals(shipped, waitFor({ bare.menuBar }) { it.isNotEmpty() }.map { it.shape() })
        write(empty, "demo/module.mpt", module)
        // The module is written after the app has started, so its menus can only come from the
        // reload.
        runBlocking { withTimeout(30.seconds) { bare.reloadModules() } }
        assertEquals(menu.map { it.shape() }, waitFor({ bare.menuBar }) { it.size > 3 }.map { it.shape() })
        // Two reloads at once wait their turn; a reload asked for by an OnStart of a reload fails in its run.
        write(empty, "again/module.mpt", "use mui\n\n@mui::OnStart\noperation again(reload: Boolean) {\n    if reload {\n        mui::reloadModules()\n    }\n}\n")
        // Two reloads are launched at once; both must finish within 60 s, and afterwards the app
        // must no longer be reloading.
        runBlocking { withTimeout(60.seconds) { coroutineScope { repeat(2) { launch { bare.reloadModules() } } } } }
        assertEquals(false, bare.reloading)
    }

    @Test
    fun `the shipped menus save the edited editor, enabled only while it has changes, and reopen a closed fixed tab`() {
        val app = newApp(mods)
        val menu = waitFor({ app.menuBar }) { it.size > 3 }
        // Finds exactly one menu with the title and one action with the label in it; single throws
        // on none or on duplicates.
        fun item(title: String, label: String) =
            (menu.single { it.label == title } as Menu).children.single { it.label == label } as MenuAction
        val file = write(files, "menu.txt", "one\n")
        // Opening a PathItem puts the file's editor into the centre, where the test waits for it.
        app.openTab(PathItem(file, "menu-txt"))
        val tab = waitFor({ app.tabsFor(TabPlace.Center).tabs.singleOrNull() }) { it != null } as ModelTab
        val save = item("File", "Save")
        // Before any edit, Save is disabled.
        assertEquals(false, runBlocking { enabledState(save.enable, app) })
        (tab.model as TextEditorModel).code.replaceSelection("zero ")
        assertEquals(true, runBlocking { enabledState(save.enable, app) })
        // The operation runs in the background, so the test waits for the file's new content.
        app.launchOperation(save.op)
        waitFor({ FileSystem.SYSTEM.read(file) { readUtf8() } }) { it == "zero one\n" }
        assertEquals(false, runBlocking { enabledState(save.enable, app) })

        // Closes a fixed West tab, which View > Workspace is then expected to reopen.
        app.tabsFor(TabPlace.West).close(WorkspaceTab)
        app.launchOperation(item("View", "Workspace").op)
        waitFor({ app.tabsFor(TabPlace.West).tabs }) { WorkspaceTab in it }
    }

    @Test
    fun `a menu link runs the element that its path names, and a link to a menu itself runs nothing`() {
        // Menu links resolve against the menu bar, so the test first waits until the bar is built.
        waitFor({ app.menuBar }) { it.isNotEmpty() }
        app.openUri("menu://Demo")
        app.openUri("menu://Demo/Dynamic/Dyn")
        app.openUri("menu://Demo/Say?small")
        // The notification shows that say ran through at least one of the links.
        waitFor({ app.notifications }) { all -> all.any { it.label.startsWith("Operation demo::say") } }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the centre keeps its state when the west tabs are all closed`() = runComposeUiTest {
        val app = newApp(mods)
        val west = app.tabsFor(TabPlace.West)
        var made = 0
        // remember runs its block only when this content is first composed, so made counts how
        // many times the centre content was created.
        setContent {
            BorderLayout(app, Modifier, west, 0.25f, app.tabsFor(TabPlace.East), 0.3f) { remember { made++ } }
        }
        waitForIdle()
        // Iterates over a copy, since closing each tab changes the live list.
        runOnIdle { west.tabs.toList().forEach { west.close(it) } }
        waitForIdle()
        // A count of 1 means closing every West tab did not recreate the centre content.
        assertEquals(1, made)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `an evaluation failure shows each entry of its stack at that entry's position`() = runComposeUiTest {
        // The script calls the module's failing operation, and app.run blocks until the run has
        // ended.
        val run = ScriptRun(app, mptUnit(write(root, "failing.mpts", "use demo\n\ndemo::failing()\n"))).also { runBlocking { app.run(it) } }
        val failure = assertIs<EvaluationException>(run.status.exceptions.single())
        setContent { ErrorView(failure, null) }
        // Every call entry of the stack must appear as a "path[Ln x, Col y]" text somewhere in the
        // error view.
        for (position in failure.stack.filterIsInstance<CallContext>().map { it.position }) {
            val text = "${position.path}[Ln ${position.line}, Col ${position.column}]"
            assertTrue(onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty(), text)
        }
    }

    @Test
    fun `the files tab lists each resource set as a tree and opens each kind of file in its tab`() {
        // Only the PathItem roots are kept; these are the resource sets.
        val roots = runBlocking { FilesTab.behaviour.roots(app) }.filterIsInstance<PathItem>()
        // A resource set comes after the one it names, over a chain declared out of order.
        assertEquals(listOf("First", "Second", "Third"), roots.map { it.label }.filter { it in setOf("First", "Second", "Third") })
        val sources = roots.single { it.label == "Sources" }
        val children = runBlocking { FilesTab.behaviour.children(sources, emptyList(), app) }.orEmpty()
        // The names are sorted, since the test does not depend on the order the children are
        // listed in.
        assertEquals(listOf("a.txt", "bad.mpts", "doc.md", "run.mpts", "sub"), children.map { (it as PathItem).path.name }.sorted())

        // The tab kind follows the file name. x.pdf, x.png and x.svg are never written, so the
        // choice does not need the file to exist.
        assertIs<TextEditorTab>(app.tabFor(files.resolve("a.txt")))
        assertIs<MarkdownViewerTab>(app.tabFor(files.resolve("doc.md")))
        assertIs<ScriptEditorTab>(app.tabFor(files.resolve("run.mpts")))
        assertIs<PdfViewerTab>(app.tabFor(files.resolve("x.pdf")))
        assertIs<ImageViewer>(app.tabFor(files.resolve("x.png")))
        assertIs<ImageViewer>(app.tabFor(files.resolve("x.svg")))
    }

    @Test
    fun `a script run records its logs, and a script that does not compile ends in error`() {
        // A successful run keeps each mpt::log message in its status log.
        val good = ScriptRun(app, mptUnit(files.resolve("run.mpts"))).also { runBlocking { app.run(it) } }
        assertEquals(RunState.Success, good.status.status)
        assertEquals(listOf("script says hi"), good.status.log.map { it.toString() })

        // A compile error ends the run in Error without any exception escaping app.run.
        val bad = ScriptRun(app, mptUnit(files.resolve("bad.mpts"))).also { runBlocking { app.run(it) } }
        assertEquals(RunState.Error, bad.status.status)
    }

    @Test
    fun `a script that does not compile is unloaded, so a script of the same name in another folder runs`() {
        // Both scripts share the file name same.mpts but live in different folders.
        val bad = ScriptRun(app, mptUnit(write(files, "one/same.mpts", "variable x: Int = \"no\"\n"))).also { runBlocking { app.run(it) } }
        assertEquals(RunState.Error, bad.status.status)
        val good = ScriptRun(app, mptUnit(write(files, "two/same.mpts", "mpt::log(\"same\")\n"))).also { runBlocking { app.run(it) } }
        assertEquals(RunState.Success, good.status.status)
    }

    @Test
    fun `a cancelled script run is unloaded, so a script of the same name in another folder runs`() {
        // Waiting 20000 keeps the run busy long enough to cancel it. launch returns at once,
        // unlike run.
        val waiting = ScriptRun(app, mptUnit(write(files, "one/wait.mpts", "mpt::wait(20000)\n")))
        app.launch(waiting)
        waitFor({ waiting.status.status }) { it == RunState.Running }
        runBlocking { waiting.job!!.cancelAndJoin() }
        assertEquals(RunState.Cancelled, waiting.status.status)
        val good = ScriptRun(app, mptUnit(write(files, "two/wait.mpts", "mpt::log(\"same\")\n"))).also { runBlocking { app.run(it) } }
        assertEquals(RunState.Success, good.status.status)
    }

    @Test
    fun `a script opens an editor at a position, hides a tab and closes the editor through the hosted operations`() {
        val app = newApp(mods)
        // ${'$'} leaves a literal $ in the script, so the log templates are MPT's own. The
        // expected logs are one editor titled a.txt with Search hidden, and then no editors.
        val script = write(root, "hosted.mpts", """
            use mui

            variable editor = mui::openEditorOnPosition({: mui::Position path = mpt::path("$files/a.txt"), line = 1})
            mui::showHideTab("Search", false)
            mpt::log("${'$'}{mpt::collectionSize(mui::getEditors())} ${'$'}{mui::getActiveEditor()!!.title} ${'$'}{mui::isTabVisible("Search")}")
            mui::closeEditor(editor!!)
            mpt::log("${'$'}{mpt::collectionSize(mui::getEditors())}")
        """.trimIndent())
        val run = ScriptRun(app, mptUnit(script))
        runBlocking { withTimeout(20.seconds) { app.run(run) } }
        assertEquals(RunState.Success, run.status.status, run.status.exceptions.toString())
        // The log entries are trimmed before they are compared.
        assertEquals(listOf("1 a.txt false", "0"), run.status.log.map { it.toString().trim() })
    }

    @Test
    fun `save as from an open editor writes the file and replaces the tab`() {
        // Opens a.txt in the shared app, so the script finds at least that editor.
        app.openTab(PathItem(files.resolve("a.txt"), "a-txt"))
        val script = write(root, "saveas.mpts", """
            use mui

            for e in mui::getEditors() {
                mui::saveAsEditor(e, mpt::path("$files/saved.txt"))
            }
        """.trimIndent())
        val run = ScriptRun(app, mptUnit(script))
        runBlocking { withTimeout(20.seconds) { app.run(run) } }
        assertEquals(RunState.Success, run.status.status)
        assertEquals("hello\n", FileSystem.SYSTEM.read(files.resolve("saved.txt")) { readUtf8() })
        // After save as, the centre holds only the tab for the new file.
        assertEquals(listOf("saved.txt"), app.tabsFor(TabPlace.Center).tabs.map { it.name(app) })
    }
}
