/*
 * Folds execution events into the run's status: the latest visible operation step, a sticky
 * cache-used flag and a filtered event list, replacing status only when one changes.
 */
package com.sellefen.mpt.ui.model.run

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.InfoEvent
import com.sellefen.mpt.exe.OperationBeginEvent
import com.sellefen.mpt.exe.OperationCacheEvent
import com.sellefen.mpt.exe.OperationEvent

fun MptRun.eventConsumer(): suspend (EventFlag, () -> ExecutionEvent) -> Unit {
    return { flag, producer ->
        if (app.settings.developer.events || flag == EventFlag.Operation) {
            // Reached only with developer events on or an Operation flag, so other events are
            // never built otherwise.
            val event = producer()
            val newCurrentStep: OperationBeginEvent? = when {
                // Hide meta-operations from the user-facing status line.
                event is OperationBeginEvent && !event.operation.qualifiedName.startsWith("mpt::") -> event
                else -> status.currentStep
            }
            val newUsedCache = status.usedCache || (event is OperationCacheEvent)
            // Checked in order: info events are kept only if their topic matches a configured one,
            // ignoring case; cache and mpt:: operation events are dropped; anything else is kept
            // only with developer events on.
            val newEvents = when {
                event is InfoEvent && app.settings.developer?.eventsTopics?.any { it.equals(event.topic, ignoreCase = true) } == true ->
                    status.events + event

                event is InfoEvent ->
                    status.events

                event is OperationCacheEvent ->
                    status.events

                event is OperationEvent && event.operation.qualifiedName.startsWith("mpt::") ->
                    status.events

                app.settings.developer?.events == true ->
                    status.events + event

                else -> status.events
            }

            // The list only grows, so a larger size means an event was kept.
            if (newCurrentStep != status.currentStep || newUsedCache != status.usedCache || newEvents.size > status.events.size) {
                status = status.copy(
                    usedCache = newUsedCache,
                    currentStep = newCurrentStep,
                    events = newEvents
                )
            }
        }
    }
}
