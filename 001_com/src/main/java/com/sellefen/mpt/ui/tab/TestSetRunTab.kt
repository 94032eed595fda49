/*
 * Turns a test run's results into one styled status line for display. Results from every map entry
 * are pooled, and their count picks the form: a plain elapsed-time message for none, the matching
 * per-type formatter for exactly one, or colored passed, failed and ignored counts for more.
 * Completed and stopped markers are then appended independently, so either, both or neither may
 * follow.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.IgnoredTest
import com.sellefen.mpt.exe.test.PassedTest
import com.sellefen.mpt.exe.test.TestResult
import com.sellefen.mpt.ui.dev.failedTestString
import com.sellefen.mpt.ui.dev.ignoredTestString
import com.sellefen.mpt.ui.dev.passedTestString
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.RunStatus

fun testResults(
    app: MuiApp,
    tests: Map<String, List<TestResult>>,
    status: RunStatus,
    completed: Boolean,
    stopped: Boolean,
): AnnotatedString = buildAnnotatedString {
    // Map keys are dropped, so {"a": [passed, failed], "b": [ignored]} pools to three results.
    val group = tests.flatMap { entry -> entry.value }
    // The branch depends on the pooled total, not on how many map entries there are.
    when (group.size) {
        0 -> {
            append("No test ran in ")
            // The duration is truncated, so 1.9 ms shows as 1 ms.
            append("${status.duration.inWholeMilliseconds} ms")
        }
        1 -> {
            val test = group.first()
            // This when has no else branch, so these three types cover every TestResult.
            append(
                when (test) {
                    is FailedTest -> failedTestString(test, app)
                    is IgnoredTest -> ignoredTestString(test, app)
                    is PassedTest -> passedTestString(test, app)
                }
            )
        }
        else -> {
            withStyle(SpanStyle(color = app.theme.colors.success)) {
                // Zero counts are still printed, as in "3 passed, 0 failed, 1 ignored tests in 12
                // ms".
                append("${group.filterIsInstance<PassedTest>().size} passed")
            }
            append(", ")
            withStyle(SpanStyle(color = app.theme.colors.error)) {
                append("${group.filterIsInstance<FailedTest>().size} failed")
            }
            append(", ")
            withStyle(SpanStyle(color = app.theme.colors.warning)) {
                append("${group.filterIsInstance<IgnoredTest>().size} ignored")
            }
            append(" tests in ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append("${status.duration.inWholeMilliseconds} ms")
            }
        }
    }
    if (completed) {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(" completed")
        }
    }
    if (stopped) {
        append(" (")
        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
            append("stopped")
        }
        append(" )")
    }
}
