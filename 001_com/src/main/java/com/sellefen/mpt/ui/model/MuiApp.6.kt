package com.sellefen.mpt.ui.model

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.ui.view.dialog.Dialog
import com.sellefen.mpt.ui.view.dialog.DialogTab
import com.sellefen.widget.App
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import okio.Path.Companion.toPath

open class MuiApp : App, UriHandler {

	private val dialogs = mutableStateMapOf<Dialog<*>, Mutex>()
	private val tabMutex = Mutex()
	private val centerTabs = MutableTabs<MuiApp>()

	/**
	 * One mutex serializes tab changes for every place.
	 */
	suspend fun activateTab(tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		tabsFor(place).activate(tab, this)
	}
	suspend fun closeTab(tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		tabsFor(place).close(tab)
	}
	suspend fun replaceTab(old: Tab<MuiApp>, tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		val tabs = tabsFor(place)
		tabs.replace(old, tab, this)
	}

	// Locks a fresh mutex twice: the second lock suspends until closeDialog unlocks it
	suspend fun <T> openDialog(dialog: Dialog<T>): T {
		val mutex = Mutex()
		mutex.lock()
		if(settings.developer.tabDialogs)
			centerTabs.open(DialogTab(dialog, mutex), this)
		// Registered before the second lock so closeDialog can find the mutex and resume the
		// waiting caller.
		dialogs[dialog] = mutex
		mutex.lock()
		return dialog.value
	}

	fun closeDialog(dialog: Dialog<*>) {
		// Unknown or already closed dialogs are skipped, because the entry is removed after its
		// one unlock; unlocking an unlocked Mutex would throw.
		dialogs[dialog]?.also {
			it.unlock()
			dialogs -= dialog
		}
		// The dialog tab is removed even when no waiter was registered.
		centerTabs.tabs.filterIsInstance<DialogTab<*>>()
			.firstOrNull { it.dialog == dialog }?.actualClose(centerTabs)
	}

	suspend fun newDirectoryPicker(title: String? = null, initialDirectory: Path? = null): Path? {
		return FileKit.openDirectoryPicker(initialDirectory?.toFile()?.let { PlatformFile(it) }, FileKitDialogSettings(title ?: "Select a directory"))?.path?.toPath()
	}
	suspend fun singleFilePicker(title: String? = null, extensions: List<String>? = null, initialDirectory: Path? = null): Path? {
		// Extensions lose their leading dot: [".png", "jpg"] gives {"png", "jpg"} and the title
		// "Select a file (.png, jpg)". Null allows any file.
		return FileKit.openFilePicker(FileKitType.File(extensions?.map { it.substringAfter(".") }?.toSet()), FileKitMode.Single, initialDirectory?.toFile()?.let { PlatformFile(it) }, FileKitDialogSettings(title ?: "Select a file${extensions?.joinToString(prefix = " (", postfix = ")") ?: ""}"))?.path?.toPath()
	}
}
