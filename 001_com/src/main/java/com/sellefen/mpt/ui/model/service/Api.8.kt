/*
 * Builds suspend handlers that let an executing script open, activate, close, list and save editor
 * tabs in the app's center place. Each factory captures the MuiApp and returns a lambda over the
 * execution context and a map of named arguments. Arguments become UI objects through toPosition,
 * toElement, toItem and toEditor, and results go back as Value, or NullValue when there is nothing
 * to return. Editors are matched to tabs by parsing their uuid string with uuidFrom.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.foundation.lazy.LazyListState

import com.benasher44.uuid.uuidFrom
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.TabPlace
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.parser.ast.TreeNode
import com.sellefen.widget.tab.Tab

import mui.Editor
import mui.toEditor
import mui.toElement
import mui.toItem
import mui.toPosition

/**
 * Opens an editor on the `position` argument, with the optional `item` argument.
 */
fun muiOpenEditorOnPosition(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val position = arguments.asValue("position").toPosition()
    val item = arguments.asValue("item").let { if (it is NullValue) null else it.toItem() }
    app.openEditor(position, item).toEditor(app, context.parser)
}

/**
 * Opens an editor on the `element` argument; an `item` argument that is NullValue is passed as
 * null.
 */
fun muiOpenEditorOnElement(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val element = arguments.asValue("element").toElement()
    val item = arguments.asValue("item").let { if (it is NullValue) null else it.toItem() }
    app.openEditor(element, item).toEditor(app, context.parser)
}

/**
 * A missing editor argument throws IllegalArgumentException; if no tab matches its uuid, nothing
 * is activated and NullValue is still returned.
 */
fun muiActivateEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val editor = arguments["editor"]?.toEditor() ?: throw IllegalArgumentException("No argument editor")
    app.tab(uuidFrom(editor.uuid))?.let {
        app.activateTab(it, TabPlace.Center)
    }
    NullValue
}

/**
 * Unlike muiActivateEditor, a missing editor argument or an unmatched uuid is silently ignored.
 */
fun muiCloseEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    arguments["editor"]?.toEditor()?.let {
        app.tab(uuidFrom(it.uuid))?.let {
            app.closeTab(it, TabPlace.Center)
        }
    }
    NullValue
}

/**
 * Returns the editor of the primary selected tab in center place.
 */
fun muiGetActiveEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, _ ->
    app.centerTabs.run {
        selection.primary.toEditor(app, context.parser)
    }
}

/**
 * Returns the editors of all tabs in center place.
 */
fun muiGetEditors(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, _ ->
    app.centerTabs.run { tabs.value(listResolvedType(Editor.mptType(context.parser))) { it.toEditor(app, context.parser) } }
}

/**
 * Saves the editor tab and returns its resulting model.
 */
fun muiSaveEditor(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val editor = arguments["editor"]?.toEditor() ?: throw IllegalArgumentException("No argument editor")
    editor.run {
        val tab = app.tab(uuidFrom(uuid))
        // Only a ModelTab holding a TextEditorModel can be saved; any other tab, or no matching
        // tab, fails execution and names the tab.
        val textEditor = (tab as? ModelTab)?.model as? TextEditorModel
            ?: context.executionFail("Can't save tab ${tab?.name(app)}")

        val newModel = textEditor.save()

        // This compares identity, so a save that returns the same model object keeps the existing
        // tab.
        if (newModel !== textEditor) {
            // If tabFor returns null, the old tab stays in place.
            app.tabFor(newModel, (tab as ModelTab).item)?.let { newTab ->
                newTab.copyScrollFrom(tab)
                app.replaceTab(tab, newTab, TabPlace.Center)
            }
        }

        // Returns the model of whichever object save produced, whether or not the tab was
        // replaced.
        newModel.model.toMpt(context.parser)
    }
}

// Scrolls this tab's list to the first visible item of the other tab's list, when both are lazy lists.
internal suspend fun Tab<MuiApp>.copyScrollFrom(other: Tab<MuiApp>) {
    // Returns without scrolling when either tab's vertical state is not a LazyListState.
    val listState = verticalState as? LazyListState ?: return
    val otherListState = other.verticalState as? LazyListState ?: return

    // Both the index and the pixel offset are copied, so the same item stays at the same height on
    // screen.
    listState.requestScrollToItem(
        otherListState.firstVisibleItemIndex,
        otherListState.firstVisibleItemScrollOffset,
    )
}
