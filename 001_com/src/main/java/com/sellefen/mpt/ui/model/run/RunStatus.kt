/*
 * Holds an immutable snapshot of one run (state, timing, log, events, exceptions) and derives
 * display values from it: a tint colour from status and cancellation, and a time label from the
 * timestamp. Changes are made by copying, never in place.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable

import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.OperationBeginEvent
import com.sellefen.widget.App

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents

import mui.RunState

data class RunStatus(
    val status: RunState,
    val usedCache: Boolean = false,
    val duration: Duration = Duration.ZERO,
    val timeStamp: Instant = Clock.System.now(),
    val currentStep: OperationBeginEvent? = null,
    val log: List<FormattedText> = listOf(),
    val events: List<ExecutionEvent> = listOf(),
    val exceptions: List<Throwable> = listOf(),
) {
    /**
     * Computed in the constructor, so each copy, including one from addException, recomputes it;
     * true when any EvaluationException in the list reports cancellation.
     */
    val cancelled = exceptions.filterIsInstance<EvaluationException>().any { it.cancelled }

    @Composable
    fun tint(app: App) = when {
        status == RunState.Success -> app.theme.colors.success
        status == RunState.Error && !cancelled -> app.theme.colors.material.error
        status == RunState.Error && cancelled -> app.theme.colors.material.onBackground
        else -> LocalContentColor.current
    }

    val timeLabel
        get() = buildString {
            append("at ")
            append(timeStamp.format(timeFormatter))
            append(" on ")
            append(timeStamp.format(dateFormatter))
        }

    /**
     * Appends to a new list in a copy, leaving this snapshot unchanged.
     */
    fun addException(e: Throwable): RunStatus {
        return copy(exceptions = exceptions + e)
    }
}

val timeFormatter = DateTimeComponents.Format {
    hour()
    chars(":")
    minute()
    chars(":")
    second()
}

val dateFormatter = DateTimeComponents.Format {
    day()
    chars("/")
    monthNumber()
    chars("/")
    year()
}

val allowRunState = listOf(
    RunState.Idle,
    RunState.Ready,
    RunState.Success,
    RunState.Cancelled,
    RunState.Error
)
