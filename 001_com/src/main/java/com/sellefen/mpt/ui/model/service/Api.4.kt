/*
 * Builds script-callable handlers that each take a MuiApp and return a suspend function of
 * (context, tree node, declaration, named arguments) to Value. None of the handlers uses the tree
 * node or declaration. Each handler reads its arguments by name and passes them to the app to
 * query service runs, run services or scripts, open dialogs or pick a file.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asStringListOrNull
import com.sellefen.mpt.exe.value.asValue
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.model.toRun
import com.sellefen.mpt.ui.view.dialog.GuiDialog
import com.sellefen.mpt.ui.view.dialog.InputDialog
import com.sellefen.parser.ast.TreeNode
import mui.RunState
import mui.ServiceResult
import mui.toServiceDescription
import mui.toServiceSource
import okio.Path.Companion.toPath

/**
 * Reverses app.serviceRuns and keeps the runs whose service is equivalent to the requested one.
 * Each kept run's model is converted with toMpt and returned as a list typed with ServiceResult.
 */
fun muiGetServiceResults(
    app: MuiApp,
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val service = arguments.asValue("service").let {
        // A NullValue "service" argument becomes null, which disables the filter so every run is
        // returned.
        when (it) {
            is NullValue -> null
            else -> it.toServiceDescription()
        }
    }

    val type = ServiceResult.mptType(context.parser)
    val runs = app.serviceRuns.reversed().filter { service == null || it.service.isEquivalent(service) }
    runs.value(listResolvedType(type)) { it.model.toMpt(context.parser) }
}

/**
 * Prefers a registered service equivalent to the argument and falls back to the passed
 * description. A missing "service" argument throws IllegalArgumentException.
 */
fun muiRunService(
    app: MuiApp
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val service = arguments["service"]?.toServiceDescription() ?: throw IllegalArgumentException("No argument service")
    val actualService = app.services.services.find { it.isEquivalent(service) } ?: service
    val forcedSource = arguments.asTorNull("forcedSource") { it.toServiceSource() }
    val presentRun = arguments.asBoolean("presentRun")

    val scriptRun = actualService.toRun(
        app = app,
        forcedSource = forcedSource,
        presentRun = presentRun
    )

    val result = app.run(scriptRun)

    if (scriptRun.status.status == RunState.Error) {
        // Fails the call after app.run ends in Error, rethrowing the first recorded exception or
        // else reporting the requested service's label.
        throw scriptRun.status.exceptions.firstOrNull() ?: context.createEvaluationException("Service ${service.label} failed")
    }

    result
}

/**
 * Launches the run instead of awaiting it, so NullValue comes back before the script finishes; the
 * name becomes the unit's path.
 */
fun muiRunScript(
    app: MuiApp
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val script = arguments.asString("script")
    val name = arguments.asString("name")

    app.launch(
        ScriptRun(
            app = app,
            unit = mptUnit(name.toPath(), script)
        )
    )

    NullValue
}

/**
 * Requires the generic argument T as the input type. A missing "value" is passed to the dialog as
 * null.
 */
fun muiInput(
    app: MuiApp
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val title = arguments.asString("title")
    val value = arguments["value"]
    val type = context.argumentType("T") ?: context.executionFail("No argument type provided")

    app.openDialog(
        InputDialog(
            title = title,
            start = value,
            type = type,
            context = context
        )
    )
}

/**
 * Unlike muiInput, this replaces a missing "value" with NullValue before opening the dialog.
 */
fun muiDialog(
    app: MuiApp
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    app.openDialog(
        GuiDialog(
            title = arguments.asString("title"),
            value = arguments["value"] ?: NullValue,
            presenter = arguments.asOperation("presenter"),
            context = context
        )
    )
}

/**
 * Every argument is optional, and a cancelled pick (null) yields NullValue.
 */
fun muiPickFile(
    app: MuiApp
): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val pickedFile = app.singleFilePicker(
        title = arguments["title"]?.asStringOrNull,
        extensions = arguments["extensions"]?.asStringListOrNull,
        initialDirectory = arguments["initialDirectory"]?.asPathOrNull
    )

    pickedFile?.value ?: NullValue
}
