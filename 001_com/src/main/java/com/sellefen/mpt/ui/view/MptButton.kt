/*
 * Composable buttons that launch an OperationRun through its app and show a spinner while it runs.
 * The first overload builds and remembers a run from an operation value and an arguments lambda,
 * then hands it to the second overload. The second draws a TextButton that calls app.launch with
 * the run, and it is disabled while run.running is true.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.OperationRun

/**
 * The default modifier makes the button square, unlike the plain Modifier default of the run-based
 * overload.
 */
@Composable
fun MptButton(
    modifier: Modifier = Modifier.aspectRatio(1f),
    operationValue: OperationValue,
    arguments: (EvaluationContext) -> List<Value> = { emptyList() },
    onExecutionComplete: (suspend (List<Value>, Value) -> Unit)? = { args, result -> },
    app: MuiApp,
    enabled: Boolean = true,
    parent: MptRun? = null,
    content: @Composable RowScope.() -> Unit
) {
    // The OperationRun is rebuilt when app, operationValue or parent changes; arguments are read
    // through the latest lambda passed in.
    val currentArguments = rememberUpdatedState(arguments)
    val run = remember(app, operationValue, parent) {
        // The block calls whatever lambda currentArguments holds at that moment, so a newer
        // arguments lambda takes effect without rebuilding the run.
        OperationRun(app, operationValue, parent = parent) { currentArguments.value(this) }
    }

    MptButton(
        modifier = modifier,
        run = run,
        onExecutionComplete = onExecutionComplete,
        enabled = enabled,
        content = content
    )
}

@Composable
fun MptButton(
    modifier: Modifier = Modifier,
    run: OperationRun,
    onExecutionComplete: (suspend (List<Value>, Value) -> Unit)? = { args, result -> },
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // onClick is remembered per run and callback, and a null callback becomes a no-op before
    // launch.
    TextButton(
        onClick = remember(run, onExecutionComplete) {
            { run.app.launch(run, onExecutionComplete ?: { _, _ -> }) }
        },
        modifier = modifier,
        enabled = enabled && !run.running,
        elevation = ButtonDefaults.elevation(
            defaultElevation = 6.dp,
            pressedElevation = 12.dp
        ),
        colors = run.app.theme.colors.primaryButton(),
        contentPadding = PaddingValues(5.dp)
    ) {
        // Combined with the enabled check on the button, this swaps the content for a progress
        // indicator for as long as the run reports running.
        if (run.running) {
            // The indicator is sized from the theme font size, taking its raw number as dp and
            // doubling it, so 14 sp gives 28 dp.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .size(run.app.theme.text.fontSize.value.dp * 2f),
                color = run.app.theme.colors.material.primary
            )
        } else {
            content()
        }
    }
}
