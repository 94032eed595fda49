/*
 * Registers UI operations for MPT scripts under "mui::" names, each bound to a factory that takes
 * a MuiApp and returns a suspend handler. A handler receives the execution context, the calling
 * tree node, the operation declaration and the named arguments, and returns a Value. The shown
 * handlers read arguments through Value conversion helpers and pass them to app or utility
 * functions. Results go back as MPT values, either through the value extension or through toMpt
 * with the context's parser. A missing required argument is reported with
 * IllegalArgumentException, and a lookup that finds nothing is reported with
 * context.executionFail.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asIntList
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asPathList
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asStringListOrNull
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.project.source
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.foldAppVariables
import com.sellefen.parser.ast.TreeNode
import mui.Position
import mui.toProject
import mui.toServiceSource
import okio.Path.Companion.toPath

// "mui::function" -> operation
val internalApi = mapOf(
    "mui::expandAppVariables" to ::muiExpandAppVariables,
    "mui::foldAppVariables" to ::muiFoldAppVariables,
    "mui::sourceFromProject" to ::muiSourceFromProject,
    "mui::concatenatedFileFromSource" to ::muiConcatenatedFileFromSource,
    "mui::decodeFileAndLine" to ::muiDecodeFileAndLine,
    "mui::decodeFilesAndLines" to ::muiDecodeFilesAndLines,
    "mui::getEnvironments" to ::muiGetEnvironments,
    "mui::getResourceSets" to ::muiGetResourceSets,
    "mui::getServices" to ::muiGetServices,
    "mui::getServicesCategories" to ::muiGetServicesCategories,
    "mui::getServicesForCategory" to ::muiGetServicesForCategory,
    "mui::getServicesForExtension" to ::muiGetServicesForExtension,
    "mui::runService" to ::muiRunService,
    "mui::getServiceResults" to ::muiGetServiceResults,
    "mui::runScript" to ::muiRunScript,
    "mui::input" to ::muiInput,
    "mui::dialog" to ::muiDialog,
    "mui::pickFile" to ::muiPickFile,
    "mui::pickFiles" to ::muiPickFiles,
    "mui::pickDirectory" to ::muiPickDirectory,
    "mui::pickFileToSave" to ::muiPickFileToSave,
    "mui::openEditorOnPosition" to ::muiOpenEditorOnPosition,
    "mui::openEditorOnElement" to ::muiOpenEditorOnElement,
    "mui::openSettings" to ::muiOpenSettings,
    "mui::reloadModules" to ::muiReloadModules,
    "mui::canPasteFromClipboard" to ::muiCanPasteFromClipboard,
    "mui::pasteFromClipboard" to ::muiPasteFromClipboard,
    "mui::copyToClipboard" to ::muiCopyToClipboard,
    "mui::exit" to ::muiExit,
    "mui::activateTab" to ::muiActivateTab,
    "mui::showHideTab" to ::muiShowHideTab,
    "mui::isTabVisible" to ::muiIsTabVisible,
    "mui::isTabActive" to ::muiIsTabActive,
    "mui::clearNotifications" to ::muiClearNotifications,
    "mui::clearResults" to ::muiClearResults,
    "mui::clearResult" to ::muiClearResult,
    "mui::clearCache" to ::muiClearCache,
    "mui::labelForElement" to ::muiLabelForElement,
    "mui::cartesianProduct" to ::muiCartesianProduct,
    "mui::valueToPng" to ::muiValueToPng,
    "mui::checkLicense" to ::muiCheckLicense,
    "mui::issueLicense" to ::muiIssueLicense,
    "mui::activateEditor" to ::muiActivateEditor,
    "mui::closeEditor" to ::muiCloseEditor,
    "mui::saveEditor" to ::muiSaveEditor,
    "mui::saveAsEditor" to ::muiSaveAsEditor,
    "mui::canSaveEditor" to ::muiCanSaveEditor,
    "mui::getActiveEditor" to ::muiGetActiveEditor,
    "mui::getEditors" to ::muiGetEditors,
)

// Converts the named argument, or returns null when it is missing or the MPT null value
fun <T> Map<String, Value>.asTorNull(name: String, converter: (Value) -> T): T? =
    this[name]?.let { if (it == NullValue) null else converter(it) }

// Converts the named argument, failing when it is missing or cannot be converted
fun <T> Map<String, Value>.asT(name: String, converter: (Value) -> T?): T =
    this[name]?.let { converter(it) } ?: throw IllegalArgumentException("No argument $name")

/**
 * Expands app variables in the "path" string against app.resourceSets. The resulting string is
 * turned into an okio Path before it is wrapped, so scripts get a path value rather than a plain
 * string.
 */
fun muiExpandAppVariables(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, arguments ->
        val path = arguments.asString("path")
        val result = path.expandAppVariables(app.resourceSets)
        result.toPath().value
    }

/**
 * Does the reverse of muiExpandAppVariables: takes a path argument and folds parts it can express
 * as app variables from app.resourceSets, returning the folded path as a value.
 */
fun muiFoldAppVariables(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, arguments ->
        val path = arguments.asPath("path")
        val result = path.foldAppVariables(app.resourceSets)
        result.value
    }

/**
 * A missing "project" argument throws before any work is done. "extensions" is optional: when it
 * is absent, asStringListOrNull is never called and null is passed on to source. The result is
 * converted with context.parser so it matches the running script's type model.
 */
fun muiSourceFromProject(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val project = arguments["project"]?.toProject() ?: throw IllegalArgumentException("No argument project")
        val extensions = arguments["extensions"]?.asStringListOrNull
        val result = project.source(extensions, app)
        result.toMpt(context.parser)
    }

/**
 * Converts "source" to a service source, throwing if it is absent, and forwards the "write" flag
 * unchanged to app.concatenatedFileFromSource. The returned result is wrapped as a Value.
 */
fun muiConcatenatedFileFromSource(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, arguments ->
        val source = arguments["source"]?.toServiceSource() ?: throw IllegalArgumentException("No argument source")
        val write = arguments.asBoolean("write")
        app.concatenatedFileFromSource(source, write).value
    }

/**
 * Maps a line number in a model made of the listed files back to a position. When
 * decodeFileAndLine returns null, the script run fails with "Can't find line", reported at the
 * calling node.
 */
fun muiDecodeFileAndLine(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, source, _, arguments ->
        val model = arguments.asPathList("model")
        val line = arguments.asInt("line")
        decodeFileAndLine(line, model)?.toMpt(context.parser) ?: context.executionFail("Can't find line", source)
    }

/**
 * Batch form of muiDecodeFileAndLine. The result list is typed as a list of the Position MPT type,
 * so scripts get a typed list even when some lines cannot be resolved.
 */
fun muiDecodeFilesAndLines(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val model = arguments.asPathList("model")
        val lines = arguments.asIntList("lines")
        decodeFilesAndLines(lines, model).value(listResolvedType(Position.mptType(context.parser))) {
            // A line that cannot be resolved yields NullValue in the list instead of failing the
            // call, unlike the single-line operation.
            it?.toMpt(context.parser) ?: NullValue
        }
    }
