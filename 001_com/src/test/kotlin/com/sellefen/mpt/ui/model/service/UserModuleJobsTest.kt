/*
 * Builds apps from the shipped configuration with an mpt path on a temporary module "demo" and its
 * tests, then drives the window's mpt-driven jobs end to end. These are service tabs and launches
 * with their limit of three without a licence, shortcuts, downloading a project's http element,
 * presenters rendered to gui nodes and PNG, tree roots with contributed children and menus,
 * search, test sets, plug-in jars, focus listeners and tab dialogs. The companion writes the files
 * once and shares a lazily built app for tests that leave it unchanged. Tests that count launches
 * or need a plug-in build their own app, and they await asynchronous results by polling.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.IgnoredTest
import com.sellefen.mpt.exe.test.PassedTest
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.ShippedApp
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.SearchRun
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.newServices
import com.sellefen.mpt.ui.plugin.PresenterFactory
import com.sellefen.mpt.ui.tab.ServiceRunTab
import com.sellefen.mpt.ui.view.dialog.DialogTab
import com.sellefen.mpt.ui.view.dialog.InputDialog
import com.sellefen.mpt.ui.write
import gui.toNode
import com.sellefen.mpt.exe.value.getValue
import com.sun.net.httpserver.HttpServer
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.model.run.ScriptRun
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import mui.RunState
import mui.toItem
import com.sellefen.mpt.ui.model.item.label
import okio.Path.Companion.toOkioPath

/**
 * The window's mpt-driven jobs on a module that a user writes: the app is built as MuiStart builds it, from the
 * shipped app folder with an mpt path on the test's own module "demo" (and its tests).
 */
class UserModuleJobsTest {
    companion object {
        /**
         * A temporary root holding both the searched text file and the module folder.
         */
        private val root = Files.createTempDirectory("mui-user").toOkioPath()
        private val text = write(root, "files/a.txt", "hello world\nsecond line with hello\n")
        /**
         * The modules are written when the companion is initialised, before any app is built from
         * them.
         */
        private val modules = root.resolve("modules").also {
            // The tree root points at root/files, where a.txt lives; makeCounter logs "counter
            // made" and returns n = 1; searchFiles numbers lines from 1 and reports column start +
            // 1; readSource reads the first path of a ProjectSource limited to ".txt".
            write(it, "demo/module.mpt", """
                use mui
                use gui

                type Counter : {
                    n: Int = 0
                }

                operation makeCounter(source: mui::ServiceSource) -> Counter {
                    mpt::log("counter made")
                    {: Counter n = 1}
                }

                @mui::Service<Counter>
                constant counter: mui::BatchServiceDescription = {: mui::BatchServiceDescription
                    source = {: mui::NoSource},
                    presentation = {: mui::ServicePresentation label = "Counter", categories = {"demo"},
                        shortcut = {: mui::ShortcutDescription key = "K", control = true, shift = true}},
                    op = makeCounter
                }

                operation inc(c: Counter) -> Counter {
                    {: Counter n = c.n + 1}
                }

                @mui::Presenter<Counter>
                operation presentCounter(value: Counter) -> gui::Node {
                    mpt::wait(100)
                    {: gui::Column children = {
                        {: gui::Text text = "Count is ${'$'}{value.n}"},
                        {: gui::Button child = {: gui::Text text = "Plus one"}, onClick = inc}
                    }}
                }

                @mui::ServicesTabContributor
                operation demoTabs(tabs: List<mui::ServicesTabDescription>) -> List<mui::ServicesTabDescription> {
                    tabs + {: mui::ServicesTabDescription name = "Demo", services = {counter}}
                }

                @mui::TreeRoot
                operation roots() -> mui::Item {
                    {: mui::PathItem uuid = "root-1", label = "Demo root", path = mpt::path("${root.resolve("files")}")}
                }

                @mui::ItemChildrenContributor<mui::PathItem>
                operation demoChildren(children: List<mui::Item>, treePath: List<mui::Item>, item: mui::PathItem) -> List<mui::Item> {
                    children + {: mui::InternalItem uuid = "child", id = "extra child"}
                }

                operation sayMenu() {
                    mpt::log("menu clicked")
                }

                @mui::ContextualMenuContributor<mui::PathItem>
                operation demoMenu(menu: List<mui::MenuElement>, treePath: List<mui::Item>, item: mui::PathItem) -> List<mui::MenuElement> {
                    menu + {: mui::MenuAction label = "Demo action", op = sayMenu}
                }

                operation searchFiles(scope: List<Path>, pattern: String, options: Any?, report: (match: mui::SearchMatch) -> Any?) {
                    for path in scope {
                        variable lineNumber = 1
                        for line in mpt::splitWith(mpt::readText(path), "\n") {
                            variable start = mpt::stringIndexOf(line, pattern)
                            if start != null {
                                report({: mui::SearchMatch line = line, start = start!!, end = start!! + mpt::stringLength(pattern),
                                    absoluteOffset = start!!, position = {: mui::Position path = path, line = lineNumber, column = start!! + 1}})
                            }
                            lineNumber = lineNumber + 1
                        }
                    }
                }

                operation readSource(source: mui::ServiceSource) -> String {
                    mpt::readText(source.model[0]!!)
                }

                @mui::Service<String>
                constant reader: mui::BatchServiceDescription = {: mui::BatchServiceDescription
                    source = {: mui::ProjectSource extensions = {".txt"}},
                    presentation = {: mui::ServicePresentation label = "Reader"},
                    op = readSource
                }

                @mui::SearchService<String>
                constant textSearch: mui::SearchDescription = {: mui::SearchDescription
                    presentation = {: mui::SimplePresentation label = "Text search"},
                    op = searchFiles
                }
            """.trimIndent())
            // incWorks passes (1 + 1 = 2), failing expects 3 and fails, and ignored would fail if
            // it ran.
            write(it, "demo/tests/basic.mpt", """
                use demo

                @mpt::Test
                operation incWorks() {
                    mpt::assertEquals(2, demo::inc({: demo::Counter n = 1}).n)
                }

                @mpt::Test
                operation failing() {
                    mpt::assertEquals(3, demo::inc({: demo::Counter n = 1}).n)
                }

                @mpt::Test(ignore = true)
                operation ignored() {
                    mpt::assertEquals(3, 4)
                }
            """.trimIndent())
        }

        /** Without a licence, as MuiStart builds the app, with the module path on the user's modules. */
        private fun newApp(): MuiApp {
            val shipped = ShippedApp.configuration()
            // The shipped configuration with its mpt paths replaced by the demo modules folder
            // only.
            val configuration = shipped.copy(mpt = shipped.mpt.copy(paths = listOf(modules)))
            return MuiApp(MuiStart(configuration), newServices(configuration))
        }

        /**
         * Shared by the tests that only read from the app.
         */
        private val app by lazy { newApp() }

        /**
         * Polls up to 200 times at 50 ms each, then returns silently; the assertions that follow
         * report any timeout.
         */
        private fun waitFor(condition: () -> Boolean) = runBlocking {
            repeat(200) { if (condition()) return@runBlocking; delay(50) }
        }
    }

    @Test
    fun `services launch into presented runs, three times without a licence, then locked`() {
        // A fresh app, because this test counts service calls.
        val app = newApp()
        val tabs = runBlocking { app.services.buildServicesTabs(app) }
        val service = tabs.single().description.services.single()
        assertEquals("Counter", service.presentation.label)
        // Each pass waits for one more run than its index, with all runs at Success; on the fourth
        // pass no new run appears, so that wait uses up all its polls.
        repeat(4) {
            app.launchService(service)
            waitFor { app.serviceRuns.size > it && app.serviceRuns.all { run -> run.status.status == RunState.Success } }
        }
        // The fourth launch is not counted and adds no run.
        assertEquals(3, app.serviceCalls)
        assertFalse(app.canRunService)
        assertEquals(3, app.serviceRuns.size)
        // The first run's log holds only makeCounter's line.
        assertEquals(listOf("counter made"), app.serviceRuns.first().status.log.map { it.toString().trim() })
        // At least one centre tab shows one of these runs.
        assertTrue(app.centerTabs.tabs.any { it is ServiceRunTab && it.model in app.serviceRuns })
    }

    @Test
    fun `an http element of the project is downloaded as the source of a project service`() {
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The first answer is an error, which is not kept as the downloaded file.
        var calls = 0
        server.createContext("/data.txt") { exchange ->
            val ok = calls++ > 0
            // A length of 0 sends the body chunked, with no length given up front.
            exchange.sendResponseHeaders(if (ok) 200 else 503, 0)
            exchange.responseBody.use { it.write((if (ok) "served text" else "busy").toByteArray()) }
        }
        server.start()
        try {
            val app = newApp()
            // The project has one http element; running demo::reader makes its ProjectSource
            // download it and read it as text.
            val script = write(root, "project.mpts", """
                use mui
                use demo

                mui::setProject({: mui::Project elements = {{: mui::HttpElement url = "http://localhost:${server.address.port}/data.txt"}}})
                mpt::log(mui::runService(demo::reader) as String)
            """.trimIndent())
            // The first run meets the 503; its result is discarded.
            runBlocking { app.run(ScriptRun(app, mptUnit(script))) }
            val run = ScriptRun(app, mptUnit(script))
            // The second run gets the 200 answer.
            runBlocking { app.run(run) }
            // Only "served text" may be logged, so the earlier "busy" body was not reused; the
            // status text is shown if this fails.
            assertEquals(listOf("served text"), run.status.log.map { it.toString().trim() }, run.status.toString())
        } finally {
            // Stops the server at once, with no delay for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun `a presenter turns its type into gui nodes`() {
        val services = app.services
        // A structure value with no fields given, typed as demo::Counter; its n shows as 0 below.
        val value = StructureValue(emptyList(), services.mpt.typeForNamed("demo::Counter") as StructuredResolvedType)
        // guiPresenter picks a presenter by the value's type; null fails the test.
        val presenter = assertNotNull(services.guiPresenter.accept(value)).presenter
        // Runs the presenter operation with the value as its single argument and converts the
        // result to a gui node.
        val node = runBlocking { app.runOperation(presenter._operation) { listOf(value) }.toNode() }
        // A column whose first child is the count text and whose second is the button.
        val column = assertIs<gui.Column>(node)
        assertEquals("Count is 0", assertIs<gui.Text>(column.children[0]).text)
        assertIs<gui.Button>(column.children[1])
    }

    @Test
    fun `valueToPng of a presented value draws its gui`() {
        val value = StructureValue(emptyList(), app.services.mpt.typeForNamed("demo::Counter") as StructuredResolvedType)
        val operation = assertNotNull(app.services.guiPresenter.accept(value)).presenter._operation.operation
        val target = root.resolve("counter.png")
        val ctx = app.services.createExecutionContext(app)
        runBlocking {
            // Arguments are passed by parameter name: the value, density 1.0, a maximum width of
            // 400 and the target path.
            muiValueToPng(app)(ctx, ctx.stack.currentNode, operation,
                mapOf("value" to value, "density" to 1.0.getValue(), "maxWidth" to 400.getValue(), "target" to target.getValue()))
            // The context is closed inside the same blocking block, after the PNG is written.
            ctx.close()
        }
        val image = ImageIO.read(target.toFile())
        // The image must exceed 10 pixels on each side.
        assertTrue(image.width > 10 && image.height > 10, "${image.width}x${image.height}")
        // getRGB returns -1 for opaque white, so at least one pixel is not blank.
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getRGB(x, y) != -1 } })
    }

    @Test
    fun `the workspace has the tree root, its contributed children and its contextual menu`() {
        val ctx = app.services.createExecutionContext(app)
        // The single root operation for "Workspace" takes no arguments; its value becomes an Item.
        val item = runBlocking { app.services.treeRootsFor("Workspace").single()._operation.runWithValues(ctx, ctx.stack.currentNode, listOf()) }.toItem()
        // The context is closed once the root is computed.
        runBlocking { ctx.close() }
        val children = runBlocking { app.services.buildItemChildren(app, emptyList(), item) }
        // a.txt comes from the root folder and "extra child" is appended after it by demoChildren.
        assertEquals(listOf("a.txt", "extra child"), children.map { it.label(app).text })
        val menu = runBlocking { app.services.buildContextualMenuFromContributors(app, emptyList(), item) }
        // demoMenu appends, so its action comes last.
        assertEquals("Demo action", menu.last().label)
    }

    @Test
    fun `a search service reports its matches`() {
        // The scope is only a.txt, searched for "hello".
        val run = SearchRun(app, app.services.searchServices.single(), "hello", listOf(text))
        runBlocking { app.run(run) }
        // Matches report 1-based lines.
        assertEquals(listOf(1, 2), run.results.map { it.position.line })
    }

    @Test
    fun `a test-set run has passed, failed and ignored results`() {
        val tests = runBlocking { app.services.collectTests() }
        // Runs only the tests collected for module demo.
        val run = TestSetRun(app, mapOf("demo" to tests.getValue("demo")), null)
        runBlocking { app.run(run) }
        val results = run.results.values.flatten()
        // Keys by the test name after the last "::" and compares the result classes.
        assertEquals(
            mapOf("incWorks" to PassedTest::class, "failing" to FailedTest::class, "ignored" to IgnoredTest::class),
            results.associate { it.test.operation.qualifiedName.substringAfterLast("::") to it::class }
        )
    }

    /**
     * The opt-in is for building a KeyEvent directly.
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    @Test
    fun `a service shortcut launches its service`() {
        val app = newApp()
        // Key-up of K with Ctrl and Shift matches the Counter service's shortcut.
        val event = KeyEvent(Key.K, KeyEventType.KeyUp, isCtrlPressed = true, isShiftPressed = true)
        // True means the app handled the event as a shortcut.
        assertTrue(app.globalKeyboardShortcut(event))
        waitFor { app.serviceRuns.isNotEmpty() }
        // The shortcut counts as one service call.
        assertEquals(1, app.serviceCalls)
    }

    /** A module with a plug-in jar (one PresenterFactory compiled here), a focus listener and an input. */
    private fun pluginApp(): MuiApp {
        // A new folder per call holding the Java source, the compiled classes, the jar and the
        // module.
        val dir = Files.createTempDirectory("mui-plugin").toOkioPath()
        val source = write(dir, "src/p/F.java", "package p; public class F implements com.sellefen.mpt.ui.plugin.PresenterFactory " +
            "{ public com.sellefen.mpt.ui.plugin.Presenter accept(com.sellefen.mpt.exe.value.Value v) { return null; } }")
        // The classpath is where PresenterFactory and Value were loaded from, which is enough to
        // compile F.
        val classpath = listOf(PresenterFactory::class.java, Value::class.java)
            .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
        // The system Java compiler, which exists only on a JDK; the null streams use the standard
        // ones.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classpath, "-d", "${dir.resolve("classes")}", "$source")
        val jar = dir.resolve("plugin.jar")
        // The services entry, named after PresenterFactory and listing p.F, lets a ServiceLoader
        // find F in the jar.
        JarOutputStream(Files.newOutputStream(jar.toNioPath())).use {
            it.putNextEntry(JarEntry("p/F.class")); it.write(Files.readAllBytes(dir.resolve("classes/p/F.class").toNioPath()))
            it.putNextEntry(JarEntry("META-INF/services/${PresenterFactory::class.java.name}")); it.write("p.F\n".toByteArray())
        }
        // @mui::PluginJar names the jar; focused logs the focus flag; ask opens an input for an
        // Int with default 1.
        write(dir, "modules/plug/module.mpt", """
            use mui

            @mui::PluginJar
            constant jar: Path = mpt::path("$jar")

            @mui::OnWindowFocus
            operation focused(focus: Boolean) {
                mpt::log("focus ${'$'}{focus}")
            }

            operation ask() -> Int {
                mui::input<Int>("Number", 1)
            }
        """.trimIndent())
        val shipped = ShippedApp.configuration()
        val configuration = shipped.copy(mpt = shipped.mpt.copy(paths = listOf(dir.resolve("modules"))))
        return MuiApp(MuiStart(configuration), newServices(configuration))
    }

    @Test
    fun `a plug-in jar's presenter factory is loaded and window focus runs its listener`() {
        val app = pluginApp()
        // Exactly one factory is loaded, and it is F from the jar.
        assertEquals(listOf("p.F"), app.services.plugins.presenterFactories.map { it::class.java.name })
        app.onWindowsFocusChange(true)
        // The listener's log reaches the app as a "Focus Event" notification.
        val focused = { app.notifications.any { it.label == "Focus Event" && "log=[focus true]" in it.data.toString() } }
        waitFor(focused)
        assertTrue(focused())
    }

    @Test
    fun `with tab dialogs, mui input opens a tab and returns the value it closes with`() {
        val app = pluginApp()
        // With tabDialogs on, mui::input opens a DialogTab instead of a window.
        app.settings = app.settings.copy(developer = app.settings.developer.copy(tabDialogs = true))
        var result: Value? = null
        // Looks up plug::ask's declaration and turns it into a value that can be launched.
        val ask = (app.services.mpt.named("plug::ask")!!.node as OperationDeclaration).toValue(app.services.mpt)
        // The callback receives the operation's result once it finishes.
        app.launchOperation(ask, { _, value -> result = value })
        waitFor { app.centerTabs.tabs.any { it is DialogTab<*> } }
        val tab = app.centerTabs.tabs.filterIsInstance<DialogTab<*>>().single()
        (tab.dialog as InputDialog).value = IntValue(7)
        // Closing the tab hands back the value set just before.
        tab.actualClose(app.centerTabs)
        waitFor { result != null }
        assertEquals(IntValue(7), result)
    }
}
