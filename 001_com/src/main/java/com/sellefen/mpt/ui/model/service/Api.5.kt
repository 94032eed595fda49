/*
 * Builds operation handlers that are each bound to one MuiApp. Each factory captures the app and
 * returns a suspend lambda that ignores the tree node and declaration. The lambda reads named
 * entries from the argument map and passes them to a picker, settings, module or clipboard call on
 * the app. It then wraps the result as a Value, using NullValue when the call yields nothing.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsStringListOrNull
import com.sellefen.mpt.exe.value.pathValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.project.label
import com.sellefen.parser.ast.TreeNode
import mui.toElement
import okio.Path

/**
 * Optional arguments are read with safe calls, so a missing "title", "extensions" or
 * "initialDirectory" key reaches the picker as null. A null picker result comes back as NullValue.
 */
fun muiPickFiles(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val title = arguments["title"]?.asStringOrNull
    val extensions = arguments["extensions"]?.getAsStringListOrNull()
    val initialDirectory: Path? = arguments["initialDirectory"]?.asPathOrNull
    val files = app.multipleFilesPicker(title, extensions, initialDirectory)
    files?.pathValue ?: NullValue
}

fun muiPickDirectory(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val title = arguments["title"]?.asStringOrNull
    val initialDirectory: Path? = arguments["initialDirectory"]?.asPathOrNull
    app.newDirectoryPicker(title, initialDirectory)?.value ?: NullValue
}

/**
 * Unlike the other pickers, basename and extension are read through asString on the map rather
 * than through the optional safe-call lookups.
 */
fun muiPickFileToSave(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val basename = arguments.asString("basename")
    val extension = arguments.asString("extension")
    val initialDirectory: Path? = arguments["initialDirectory"]?.asPathOrNull
    app.saveFilePicker(basename, extension, initialDirectory)?.value ?: NullValue
}

fun muiOpenSettings(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, _ ->
    app.openSettings()
    NullValue
}

/**
 * When "element" is missing or toElement returns null, this fails through the execution context
 * instead of returning NullValue.
 */
fun muiLabelForElement(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val element = arguments["element"]?.toElement()
    if (element != null) {
        element.label.value
    } else {
        context.executionFail("No element argument")
    }
}

fun muiReloadModules(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, _ ->
    app.reloadModules()
    NullValue
}

/**
 * Yields false both when the app has no clipboard manager and when getClipEntry returns null.
 */
fun muiCanPasteFromClipboard(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, _ ->
    (app.clipboardManager?.getClipEntry() != null).value
}
