/*
 * Renders a service run's actions and results with Compose. ActionView shows a tooltip-wrapped
 * button for an action, but only while its state is visible. ServiceResultView picks a presenter
 * from the run's result, or else from the first interactive data value. It builds options whose
 * changes are written back to run.options, and draws through a holder bound to run.result. When
 * the run's source has changed, the result is dimmed and a refresh button appears;
 * lazyServiceResultView makes the same presenter choice inside a lazy list.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ActionState
import com.sellefen.mpt.ui.model.run.InteractiveServiceRun
import com.sellefen.mpt.ui.model.run.OperationRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.plugin.DelegatedValueHolder
import com.sellefen.mpt.ui.plugin.Presenter
import com.sellefen.mpt.ui.plugin.PresenterFactory
import com.sellefen.mpt.ui.plugin.PresenterOptions
import com.sellefen.mpt.ui.plugin.ValueHolder
import com.sellefen.mpt.ui.view.text.Tooltip

import mui.ActionDescription

@Composable
fun ActionView(
    action: ActionDescription,
    state: ActionState,
    actionRun: OperationRun,
    app: MuiApp,
    onExecutionComplete: suspend (List<Value>, Value) -> Unit
) {
    // When state.visible is false nothing is emitted, not even the tooltip, so a hidden action
    // takes no space.
    if (state.visible) {
        Tooltip(action.presentation, app) {
            // The button launches the action's run and hands its arguments and result on.
            MptButton(
                run = actionRun,
                onExecutionComplete = onExecutionComplete,
                enabled = state.enable,
            ) {
                ActionButtonContent(action, app)
            }
        }
    }
}

// The run's result as a value holder: presenters read and write the result.
private fun ServiceRun.holder(): ValueHolder = DelegatedValueHolder({ result }, { result = it }, context)

// Prefers the result, then the first interactive data value, to pick a presenter.
private fun findPresenter(run: ServiceRun, app: MuiApp): Presenter {
    // Both a non-interactive run and an interactive run with an empty dataList give NullValue
    // here.
    val firstData: Value = if (run is InteractiveServiceRun) run.dataList.firstOrNull() ?: NullValue else NullValue
    return when {
        // Example: if the result is still NullValue but dataList starts with a value, the next
        // branch picks a presenter for that value; if both are NullValue, the last branch falls
        // back to the result.
        run.result != NullValue -> PresenterFactory.getFor(run.result, app)
        firstData != NullValue -> PresenterFactory.getFor(firstData, app)
        else -> PresenterFactory.getFor(run.result, app)
    }
}

@Composable
fun ServiceResultView(run: ServiceRun, app: MuiApp) {
    // Keyed on status as well as run, so the presenter is chosen again when the status changes,
    // for instance once a result exists.
    val presenter = rememberSaveable(run, run.status) { findPresenter(run, app) }
    val options = rememberSaveable(run, presenter) {
        PresenterOptions(presenter.optionsFrom(run.options), true) { run.options = it }
    }

    Box(
        modifier = if (run.sourceChanged) Modifier.background(app.theme.colors.backgroundMedium).alpha(0.8f) else Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        presenter.View(run.holder(), options, app)

        if (run.sourceChanged) {
            Button(
                onClick = remember(app, run) {
                    {
                        app.launch {
                            run.refresh()
                        }
                    }
                },
                modifier = Modifier.padding(start = 10.dp, top = 10.dp).size(30.dp).align(Alignment.TopStart),
                colors = app.theme.colors.primaryButton(),
                contentPadding = PaddingValues(5.dp)
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
}

fun LazyListScope.lazyServiceResultView(run: ServiceRun, app: MuiApp) {
    // Nothing is remembered here, so the presenter and options are rebuilt each time this lazy
    // content is built.
    val presenter = findPresenter(run, app)
    val options = PresenterOptions(presenter.optionsFrom(run.options), true) { run.options = it }
    presenter.lazyView(this, run.holder(), options, app)
}
