/*
 * Helpers that tie UI model objects to runs. They convert editor and run models to Mpt values,
 * find a project's readme, and build service and operation runs from their descriptions. They also
 * pick a temporary path for a service run and resolve a menu path label by label. The run builders
 * work as a pair: toRun creates a ServiceRun, and createRun wraps one of that run's actions in an
 * OperationRun whose arguments come from the run and the action state.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.exe.hosted.newTmpFileName
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.ui.listChildren
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.run.ActionState
import com.sellefen.mpt.ui.model.run.InteractiveServiceRun
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.OperationRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.utilities.getExists
import com.sellefen.widget.NotificationLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

import mui.ActionDescription
import mui.BatchServiceDescription
import mui.ContentElement
import mui.Element
import mui.ExtraInput
import mui.FileElement
import mui.InteractiveServiceDescription
import mui.Menu
import mui.MenuDynamic
import mui.MenuElement
import mui.MenuExtra
import mui.Project
import mui.ServiceDescription
import mui.ServiceFollowUp
import mui.ServiceInteraction
import mui.ServiceSource
import mui.ValueActionDescription

import okio.Path

/**
 * Any other type, including a null receiver, yields null; a Path becomes its value directly, while
 * editor and service-run models are converted through the parser.
 */
fun Any?.toModelMpt(parser: MptParserContext): Value? {
    return when (this) {
        is Path -> this.value
        is TextEditorModel -> this.model.toMpt(parser)
        is ServiceRun -> this.model.toMpt(parser)
        else -> null
    }
}

val Project.readme: Element?
    get() {
        // Only the first matching element is returned, and the prefix test ignores case, so
        // "README.md" and "Readme.txt" both match.
        return this.elements.firstOrNull { e ->
            when (e) {
                is FileElement -> e.path.name.startsWith("readme.", true)
                is ContentElement -> e.name.startsWith("readme.", true)
                else -> false
            }
        }
    }

fun ServiceDescription.toRun(
    app: MuiApp,
    forcedSource: ServiceSource? = null,
    forcedScope: CoroutineScope? = null,
    presentRun: Boolean = presentation.presentRun,
    parent: MptRun? = null
): ServiceRun {
    return when (this) {
        is BatchServiceDescription -> ServiceRun(app, this, forcedSource, presentRun, parent, forcedScope)
        is InteractiveServiceDescription -> InteractiveServiceRun(app, this, forcedSource, presentRun, parent, forcedScope)
    }
}

val ActionDescription.extra: List<ExtraInput>
    get() {
        return when (this) {
            is ServiceFollowUp -> this.extra
            is ValueActionDescription -> this.extra
            is ServiceInteraction -> listOf()
        }
    }

fun createRun(
    action: ActionDescription,
    state: ActionState,
    run: ServiceRun,
    app: MuiApp
): OperationRun {
    // The lambda builds the arguments in a fixed order: for a follow-up, the run's source first;
    // then the interactive handle for an interaction on an interactive run, or else the run's
    // result; then each extra input's value.
    return OperationRun(app, action.action, run) {
        buildList {
            if (action is ServiceFollowUp) add(run.source.toMpt(run.context.parser))
            add(if (action is ServiceInteraction && run is InteractiveServiceRun) run.handle else run.result)
            addAll(state.extra.map { it.value })
        }
    }
}

fun defaultTmpPathForServiceRun(app: MuiApp, service: ServiceDescription, parent: MptRun?): Path {
    // Runs nested under a service run reuse their parent's tmp path instead of getting a new one.
    return if (parent is ServiceRun) {
        parent.runTmpPath
    } else {
        val root = app.config.actualTmpDirectory
        var count = 0
        var file = root.resolve(
            newTmpFileName(
                "service_" +
                        service.label.hashCode().toHexString() + "_"
            )
        )
        // Draws new names while the candidate exists; after 10 retries it notifies an error and
        // breaks out, returning the last name tried.
        while (file.getExists()) {
            if (count >= 10) {
                app.notification(NotificationLevel.Error, "Can't create a new non existing tmp path (tried $count times)")
                break
            }
            file = root.resolve(
                newTmpFileName(
                    "service_" +
                            service.label.hashCode().toHexString() + "_"
                )
            )
            count++
        }
        file
    }
}

fun List<MenuElement>.find(names: List<String>, app: MuiApp): MenuElement? {
    // Each call matches one label, so names must not be empty, since first() throws on an empty
    // list; for ["File","Open"], the File menu is matched, then Open is sought among its children.
    val menu = this.firstOrNull { e -> e.label == names.first() }
    return if (menu == null) {
        null
    } else if (menu is Menu && names.size > 1) {
        (menu.children).find(names.drop(1), app)
    } else if (menu is MenuDynamic && names.size > 1) {
        // Dynamic menus compute their children on demand
        val children = runBlocking { listChildren(menu.children, app) }
        children.find(names.drop(1), app)
    } else if (menu is MenuExtra && names.size > 1) {
        // Extra menus are not descended into, so a longer path through one gives null.
        null
    } else {
        // Reached when one name remains or the element is a plain entry, in which case any
        // remaining names are ignored.
        menu
    }
}
