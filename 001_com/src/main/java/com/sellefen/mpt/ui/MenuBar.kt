/*
 * Builds the window's menu bar from the app's menu model. MenuBar passes the top-level entries of
 * app.menuBar to the MenuBarScope MenuElement, which descends into submenus through the MenuScope
 * overload. Enabled state, checked state and dynamic children come from running script operations
 * through enabledState and listChildren. Each run uses a fresh execution context, and
 * updateOperationValue first refreshes the operation's declaration. These results load
 * asynchronously through loadable, keyed on app.checksum() or the services timestamp, so they
 * recompute when either changes. Failures are reported through app.handleError and leave the item
 * disabled or the submenu empty, while cancellation is rethrown.
 */
package com.sellefen.mpt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.dev.TestsMenu
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.available
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.parser.ParsingException
import com.sellefen.widget.icon.painter
import com.sellefen.widget.tool.loadable
import java.awt.Desktop
import java.awt.desktop.PreferencesHandler
import java.util.concurrent.CancellationException
import javax.swing.SwingUtilities
import kotlinx.coroutines.launch
import mui.Menu
import mui.MenuAction
import mui.MenuDynamic
import mui.MenuElement
import mui.MenuExtra
import mui.MenuSeparator
import mui.MenuService
import mui.MenuState
import mui.ShortcutDescription
import mui.toMenuElement

/**
 * True when the platform string starts with "macosx"; shortcuts and the Preferences hook depend on
 * it.
 */
val macOs = currentPlatform().startsWith("macosx")

/**
 * The description's control flag becomes Meta on macOS and Ctrl elsewhere, so one description
 * gives Cmd+key or Ctrl+key. Only the first character of key is used, turned into a Key by its
 * char code.
 */
val ShortcutDescription.shortcut: KeyShortcut get() = KeyShortcut(Key(key.first().code), ctrl = !macOs && control, meta = macOs && control, alt = alt, shift = shift)

fun updateOperationValue(op: OperationValue, context: MptExecutionContext): OperationValue {
    // Looks up the current declaration by qualified name in the parser, so a declaration edited
    // after the menu was built is the one that runs.
    val declaration = context.parser.named(op.operation.qualifiedName)?.node as? OperationDeclaration
    return when {
        // Only declaration-backed values are replaced, and only when the lookup finds an
        // OperationDeclaration; anything else is returned as is.
        op is OperationDeclarationValue && declaration != null -> op.copy(operation = declaration)
        else -> op
    }
}

/**
 * A null operation means always enabled. Otherwise the operation runs with no arguments at the
 * stack's current node, and its result is read as a boolean.
 */
suspend fun enabledState(op: OperationValue?, app: MuiApp): Boolean {
    return try {
        if (op == null) true else {
            val context = app.services.createExecutionContext(app)
            updateOperationValue(op, context)
                .runWithValues(context as EvaluationContext, context.stack.currentNode, listOf()).asBoolean
        }
    } catch (ex: CancellationException) {
        // Rethrown so that cancelling the loading coroutine is not reported as an error or turned
        // into a disabled item.
        throw ex
    } catch (ex: ParsingException) {
        app.handleError(ex)
        false
    } catch (ex: Throwable) {
        app.handleError(ex)
        false
    }
}

/**
 * Runs the operation with no arguments and maps each value in its result list to a menu element;
 * on any failure the list is empty.
 */
suspend fun listChildren(op: OperationValue, app: MuiApp): List<MenuElement> {
    return try {
        val context = app.services.createExecutionContext(app)
        updateOperationValue(op, context)
            .runWithValues(context as EvaluationContext, context.stack.currentNode, listOf()).asValueList
            .map { it.toMenuElement() }
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: ParsingException) {
        app.handleError(ex)
        listOf()
    } catch (ex: Throwable) {
        app.handleError(ex)
        listOf()
    }
}

@Composable
private fun MenuScope.MenuElement(element: MenuElement, app: MuiApp) {
    // Experimental elements are dropped unless the app is in experimental mode.
    if (element.experimental && !app.experimental) return
    when (element) {
        is MenuAction -> {
            val shortcut = loadable("Shortcut for ${element.label}", app, app.services.timestamp) {
                // The first (shortcut, operation) pair whose operation has the same qualified name
                // wins. The lookup reloads when the services timestamp changes.
                app.services.operationShortcuts.firstOrNull { it.second.operation.qualifiedName == element.op.operation.qualifiedName }?.first?.shortcut
            }
            // Before the check finishes the value is null, so the item shows disabled until the
            // result is true.
            val enabled = loadable("Menu ${element.label} enabled", app, app.checksum()) {
                enabledState(element.enable, app)
            }
            val icon = loadable("Menu ${element.label} icon", app, element.icon) {
                element.icon?.let { painter(it, app) }
            }
            Item(
                element.label,
                icon.value,
                enabled.value == true,
                element.mnemonic?.get(0),
                shortcut.value,
                remember(element, app) { { app.launchOperation(element.op) } },
            )
        }
        is MenuState -> {
            val shortcut = loadable("Shortcut for ${element.label}", app, app.services.timestamp) {
                app.services.operationShortcuts.firstOrNull { it.second.operation.qualifiedName == element.op.operation.qualifiedName }?.first?.shortcut
            }
            val enabled = loadable("Menu ${element.label} enabled", app, app.checksum()) {
                enabledState(element.enable, app)
            }
            val checked = loadable("Menu ${element.label} state", app, app.checksum()) {
                // The state operation reuses enabledState, so a null state operation counts as
                // checked.
                enabledState(element.state, app)
            }
            val icon = loadable("Menu ${element.label} icon", app, element.icon) {
                element.icon?.let { painter(it, app) }
            }
            Item(
                if (checked.value == true) element.label else element.labelIfFalse,
                icon.value,
                enabled.value == true,
                element.mnemonic?.get(0),
                shortcut.value,
                remember(element, app) { { app.launchOperation(element.op) } },
            )
        }
        is MenuService -> {
            val shortcut = loadable("Shortcut for ${element.label}", app, app.services.timestamp) {
                // Services take their shortcut from their own presentation rather than from the
                // operation shortcut table.
                element.service.presentation.shortcut?.shortcut
            }
            val icon = loadable("Menu ${element.label} icon", app, element.service.presentation.icon) {
                element.service.presentation.icon?.let { painter(it, app) }
            }
            Item(
                element.service.label,
                icon.value,
                element.service.available(app),
                element.mnemonic?.get(0),
                shortcut.value,
                remember(element, app) { { app.launchService(element.service, element.forcedSource) } },
            )
        }
        is Menu -> {
            Menu(element.label, mnemonic = element.mnemonic?.get(0)) {
                // A static menu with no children gets a disabled "<empty>" placeholder so the
                // submenu still opens.
                if (element.children.isNotEmpty()) {
                    element.children.forEach { MenuElement(it, app) }
                } else Item("<empty>", null, false, onClick = {})
            }
        }
        is MenuDynamic -> {
            // Children are recomputed when the app checksum changes. While they load, or if they
            // come back empty, the placeholder is shown.
            val children = loadable("Menu ${element.label} enabled", app, app.checksum()) {
                listChildren(element.children, app)
            }
            Menu(element.label, mnemonic = element.mnemonic?.get(0)) {
                children.value?.takeIf { it.isNotEmpty() }
                    ?.forEach { MenuElement(it, app) } ?: Item("<empty>", null, false, onClick = {})
            }
        }
        is MenuSeparator -> Separator()
        is MenuExtra -> when (element.id) {
            "tests" -> TestsMenu(app)
            else -> Item("Unknown extra '${element.id}'", null, false, onClick = {})
        }
    }
}

@Composable
private fun MenuBarScope.MenuElement(element: MenuElement, app: MuiApp) {
    // At bar level only Menu and MenuDynamic are drawn; any other element kind is skipped.
    if (element.experimental && !app.experimental) return
    when (element) {
        is Menu -> {
            Menu(element.label, mnemonic = element.mnemonic?.get(0)) {
                element.children.forEach { MenuElement(it, app) }
            }
        }
        is MenuDynamic -> {
            val children = loadable("Menu ${element.label} enabled", app, app.checksum()) {
                listChildren(element.children, app)
            }
            Menu(element.label, mnemonic = element.mnemonic?.get(0)) {
                children.value?.takeIf { it.isNotEmpty() }?.forEach { MenuElement(it, app) } ?: Item("<empty>", null, false, onClick = {})
            }
        }
        else -> Unit
    }
}

@Composable
fun MenuBarScope.BackupMenu(app: MuiApp) {
    // Used when the menu model is empty, so the window still offers a way to reload modules.
    Menu("File", mnemonic = 'F') {
        Item(
            "Reload Modules",
            onClick = remember(app) { { app.newScope().launch { reloadAppModules(app) } } },
        )
    }
}

@Composable
fun FrameWindowScope.MenuBar(app: MuiApp) {
    // On macOS, the application menu's Preferences entry opens settings; remember keeps one
    // handler per app.
    if (macOs) Desktop.getDesktop().setPreferencesHandler(remember(app) { PreferencesHandler { app.openSettings() } })

    val menuBar = app.menuBar
    // Keying on the list rebuilds the whole menu subtree whenever app.menuBar is replaced.
    key(menuBar) {
        MenuBar {
            if (menuBar.isNotEmpty()) {
                menuBar.forEach { MenuElement(it, app) }
            } else BackupMenu(app)
        }

        val frame = this
        LaunchedEffect(menuBar) {
            // Waits one frame so Compose has pushed the new menus into the Swing menu bar before
            // it is re-attached.
            withFrameNanos {}
            // Re-attach the Swing menu bar so the window picks up the new menus
            SwingUtilities.invokeLater {
                // Runs on the Swing event thread; with no menu bar installed there is nothing to
                // do.
                val menubar = frame.window.jMenuBar ?: return@invokeLater
                // Clearing and then setting the same instance detaches it from the root pane and
                // adds it back. The revalidate and repaint that follow lay out and redraw the new
                // menus.
                frame.window.jMenuBar = null
                frame.window.jMenuBar = menubar
                frame.window.rootPane.revalidate()
                frame.window.rootPane.repaint()
            }
        }
    }
}
