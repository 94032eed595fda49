/*
 * Builds the developer Tests and Tests Results menus, plus styled one-line labels for test states.
 * TestsMenu loads the collected tests per module, reloading when the services timestamp changes,
 * and wraps them in an AllTestsMenu. It offers run entries for all tests, each set, each module,
 * each file and single tests. Every entry builds a TestSetRun and hands it to runTestSet, which
 * opens the run and then launches it. The label builders share one pattern: the qualified
 * operation name in bold, then a status suffix coloured from the app theme.
 */
package com.sellefen.mpt.ui.dev

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.window.MenuScope

import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.IgnoredTest
import com.sellefen.mpt.exe.test.PassedTest
import com.sellefen.mpt.exe.test.TestDescription
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.widget.tool.loadable

/**
 * The ignore reason follows a space, drawn in the theme's warning colour.
 */
fun ignoredTestString(result: IgnoredTest, app: MuiApp) = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(result.test.operation.qualifiedName)
    }
    withStyle(SpanStyle(color = app.theme.colors.warning)) {
        append(" ${result.reason}")
    }
}

fun failedTestString(result: FailedTest, app: MuiApp) = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(result.test.operation.qualifiedName)
    }
    withStyle(SpanStyle(color = app.theme.colors.error)) {
        append(" failed")
    }
}

fun passedTestString(result: PassedTest, app: MuiApp) = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(result.test.operation.qualifiedName)
    }
    withStyle(SpanStyle(color = app.theme.colors.success)) {
        // The duration is truncated to whole milliseconds, so 1.9 ms shows as "1 ms".
        append(" passed in ${result.log.duration.inWholeMilliseconds} ms")
    }
}

/**
 * Only the bold name is shown, with no status suffix.
 */
fun runningTestString(test: TestDescription, app: MuiApp) = buildAnnotatedString {
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(test.operation.qualifiedName)
    }
}


fun runTest(module: String, test: TestDescription, app: MuiApp) {
    // The run holds a one-entry map of the module to a one-test list, with sets passed as null.
    val run = TestSetRun(app, mapOf(module to listOf(test)), null)
    runTestSet(run, app)
}

fun runTestsForModule(module: String, tests: List<TestDescription>, sets: Set<String>?, app: MuiApp) {
    val run = TestSetRun(app, mapOf(module to tests), sets)
    runTestSet(run, app)
}

fun runAllTests(tests: Map<String, List<TestDescription>>, sets: Set<String>?, app: MuiApp) {
    val run = TestSetRun(app, tests, sets)
    runTestSet(run, app)
}

/**
 * The run is opened with a null second argument before it is launched.
 */
fun runTestSet(run: TestSetRun, app: MuiApp) {
    app.openRun(run, null)
    app.launch(run)
}

@Composable
fun MenuScope.TestsMenu(app: MuiApp) {
    // Reloads the collected tests whenever the services timestamp changes
    val tests = loadable("Tests", app, app.services.timestamp) {
        app.services.collectTests()
    }
    val value = tests.value
    // Keyed on the loaded value, so AllTestsMenu is rebuilt only when the tests change; it stays
    // null while loading.
    val testsMenu = remember(value) { value?.let { AllTestsMenu(it) } }
    // Both must be non-null to build the menus; otherwise a single disabled loading item is shown
    // instead.
    if (value != null && testsMenu != null) {
        Menu(
            text = "Tests",
        ) {
            // An empty test map still shows the Tests menu, but with no items.
            if (value.isNotEmpty()) {
                Item("Run all", onClick = { runAllTests(value, sets = null, app) })
                // Per-set entries appear only for two or more sets; with one set only "Run all" is
                // offered.
                if (testsMenu.sets.size > 1) {
                    testsMenu.sets.forEach { set ->
                        Item("Run '$set' set", onClick = { runAllTests(value, sets = setOf(set), app) })
                    }
                }
                testsMenu.modules.forEach { moduleMenu ->
                    val module = moduleMenu.module
                    val moduleTests = moduleMenu.tests
                    Menu(module) {
                        Item("Run all", onClick = { runTestsForModule(module, moduleTests, sets = null, app) })
                        if (moduleMenu.sets.size > 1) {
                            moduleMenu.sets.forEach { set ->
                                Item("Run '$set' set", onClick = { runTestsForModule(module, moduleTests, setOf(set), app) })
                            }
                        }
                        Separator()
                        // With several files, tests are grouped into one submenu per file;
                        // otherwise the module's sorted tests are listed directly.
                        if (moduleMenu.files.size > 1) {
                            moduleMenu.files.forEach { fileMenu ->
                                Menu(fileMenu.name) {
                                    Item("Run all", onClick = { runTestsForModule(module, fileMenu.tests, sets = null, app) })
                                    // Each entry runs one test alone through runTest, labelled
                                    // with the shortened operation name.
                                    fileMenu.sortedTests.forEach { test ->
                                        Item("Run ${test.operation.name.shortenText()}", onClick = { runTest(module, test, app) })
                                    }
                                }
                            }
                        } else {
                            moduleMenu.sortedTests.forEach { test ->
                                Item("Run ${test.operation.name.shortenText()}", onClick = { runTest(module, test, app) })
                            }
                        }
                    }
                }
            }
        }


        Menu(
            text = "Tests Results",
        ) {
            if (app.testSetRuns.isNotEmpty()) {
                // Clear passes the whole current run list to removeRuns inside app.launch.
                Item("Clear", onClick = { app.launch { app.removeRuns(app.testSetRuns) } })
                Separator()
                app.testSetRuns.forEach { run ->
                    Item("${run.label} (${run.status.duration.inWholeMilliseconds} ms)", onClick = { app.openRun(run, null) })
                }
            } else {
                // A disabled placeholder is shown when there are no runs.
                Item("Nones", enabled = false, onClick = { })
            }
        }
    } else {
        Item("Loading tests ...", enabled = false, onClick = { })
    }

}
