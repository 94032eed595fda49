/*
 * Builds operation handlers that let scripts drive the application UI: clipboard paste and copy,
 * exit, tab activation, tab show and hide, tab state queries and clearing notifications. Each
 * factory captures a MuiApp and returns a suspend lambda that takes the execution context, tree
 * node, declaration and named arguments and returns a Value. The tab handlers share one path: read
 * the required "tab" argument, resolve it with nameToTab, then find its container with
 * tabForPlace. When either lookup fails they log a warning through the context instead of
 * throwing.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.text.AnnotatedString
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ast.TreeNode
import com.sellefen.widget.App
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import mui.toTabName

/**
 * Reads the native clip entry and converts an AWT Transferable, String or AnnotatedString to plain
 * text; no clipboard manager, no entry or any other entry type yields an empty string value.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun muiPasteFromClipboard(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, _ ->
        val content = when (val entry = app.clipboardManager?.getClipEntry()?.nativeClipEntry) {
            is Transferable -> {
                // getTransferData throws UnsupportedFlavorException when the clipboard holds no
                // text, so non-text content falls back to "" here.
                if (entry.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    // The transfer data for stringFlavor is turned into text with toString before
                    // being wrapped as a script value.
                    entry.getTransferData(DataFlavor.stringFlavor).toString()
                } else {
                    ""
                }
            }

            is String -> {
                entry
            }

            is AnnotatedString -> {
                entry.text
            }

            else -> {
                ""
            }
        }
        content.value
    }

/**
 * Requires a "content" argument; wrapping it in a StringSelection puts it on the clipboard as
 * plain text, and when the app has no clipboard manager the call does nothing but still returns
 * NullValue.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun muiCopyToClipboard(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, arguments ->
        val content = arguments.asString("content")
        app.clipboardManager?.setClipEntry(ClipEntry(StringSelection(content)))
        NullValue
    }

/**
 * Asks the app to exit and returns NullValue.
 */
fun muiExit(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, _ ->
        app.exit()
        NullValue
    }

/**
 * A missing "tab" argument throws IllegalArgumentException, but a name that matches no tab only
 * logs a warning.
 */
fun muiActivateTab(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val tabName = (arguments["tab"]?.toTabName()
            ?: throw IllegalArgumentException("No argument tab"))
        val tab = app.nameToTab(tabName)
        val tabs = app.tabForPlace(tab)
        if(tab == null || tabs == null){
            (context as Logger).warn("Can't find tab '$tabName'")
        }
        else{
            tabs.activate(tab,app)
        }

        NullValue
    }

/**
 * "visible" picks the action: true opens the tab in its container and false closes it.
 */
fun muiShowHideTab(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val visible = arguments.asBoolean("visible")
        val tabName = (arguments["tab"]?.toTabName()
            ?: throw IllegalArgumentException("No argument tab"))
        val tab = app.nameToTab(tabName)
        val tabs = app.tabForPlace(tab)
        if(tab == null || tabs == null){
            (context as Logger).warn("Can't find tab '$tabName'")
        }
        else{
            if(visible){
                tabs.open(tab,app)
            }
            else{
                tabs.close(tab)
            }
        }
        NullValue
    }



/**
 * A tab counts as visible when its container's tabs list holds it; an unknown tab logs a warning
 * and yields false.
 */
fun muiIsTabVisible(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val tabName = (arguments["tab"]?.toTabName()
            ?: throw IllegalArgumentException("No argument tab"))
        val tab = app.nameToTab(tabName)
        val tabs = app.tabForPlace(tab)
        (if(tab == null || tabs == null){
            (context as Logger).warn("Can't find tab '$tabName'")
            false
        } else
            tabs.tabs.contains(tab)).value
    }

/**
 * A tab counts as active only when it equals its container's active tab, so an unknown tab yields
 * false.
 */
fun muiIsTabActive(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { context, _, _, arguments ->
        val tabName = (arguments["tab"]?.toTabName()
            ?: throw IllegalArgumentException("No argument tab"))
        val tab = app.nameToTab(tabName)
        val tabs = app.tabForPlace(tab)
        (if(tab == null || tabs == null){
            (context as Logger).warn("Can't find tab '$tabName'")
            false
        } else
            (tabs.active == tab)
                ).value
    }

/**
 * Clears the app's notifications and returns NullValue.
 */
fun muiClearNotifications(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value =
    { _, _, _, _ ->
        app.clearNotifications()
        NullValue
    }
