package com.sellefen.mpt.ui.model

import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.exe.hosted.parseUuid
import com.sellefen.mpt.ui.model.code.ContentTextModel
import com.sellefen.mpt.ui.model.code.LanguageFactory
import com.sellefen.mpt.ui.model.code.PathTextModel
import com.sellefen.mpt.ui.model.code.SyntaxHighlighter
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.mpt.ui.tab.ServiceRunTab
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.utilities.readText
import com.sellefen.widget.App
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import mui.ContentElement
import mui.DividerItem
import mui.Element
import mui.FileElement
import mui.FilePartElement
import mui.Item
import mui.Operation
import mui.OtherItem
import mui.PathItem
import mui.Position
import mui.Project
import mui.ProjectItem
import mui.ResultItem
import mui.SearchItem
import mui.ServiceResult
import okio.Path
import okio.Path.Companion.toPath

open class MuiApp(
    private val centerTabs: MutableTabs<MuiApp>,
) : App, UriHandler {
    suspend fun multipleFilesPicker(
        title: String? = null,
        extensions: List<String>? = null,
        initialDirectory: Path? = null,
    ): List<Path>? {
        val files = FileKit.openFilePicker(
            FileKitType.File(extensions?.map { it.substringAfter(".") }?.toSet()),
            FileKitMode.Multiple(),
            initialDirectory?.let { PlatformFile(it.toFile()) },
            FileKitDialogSettings(
                title ?: ("Select files " + (extensions?.joinToString(prefix = " (", postfix = ")") ?: ""))
            ),
        )
        // Null when the picker returns no selection.
        return files?.map { it.path.toPath() }
    }

    suspend fun saveFilePicker(
        basename: String,
        extension: String,
        initialDirectory: Path? = null,
    ): Path? {
        val file = FileKit.openFileSaver(
            suggestedName = basename + extension,
            directory = initialDirectory?.let { PlatformFile(it.toFile()) },
        )
        return file?.path?.toPath()
    }

    fun openTab(item: Item) {
        // A model tab already showing an item with the same uuid is reused before any new tab is
        // built.
        val openTab = centerTabs.tabs.filterIsInstance<ModelTab>().firstOrNull { it.item?.uuid == item.uuid }
        if (openTab != null) {
            openModelTab(openTab)
        } else {
            // Dividers open nothing, and other items run their click operation instead of opening
            // a tab.
            when (item) {
                is PathItem -> openEditor(item.path, null, item)
                is ProjectItem -> openEditor(item.element, item)
                is SearchItem -> openEditor(item.search.position, item)
                is ResultItem -> openRun(item.result, item)
                is OtherItem -> launchOperation(item.onClick) { item }
                is DividerItem -> {}
            }
        }
    }

    fun openEditor(
        path: Path,
        line: Int?,
        item: Item?,
    ) {
        // The line defaults to 1 and app variables in the path are expanded first.
        openEditor(Position(expandAppVariables(path, resourceSets), line ?: 1), item)
    }

    fun openEditor(
        position: Position,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(
        expandAppVariables(position.path, resourceSets),
        item
    )?.let { openModelTab(it)?.apply { scrollTo(position.line.toString()) } }

    fun openEditor(
        element: Element,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(element, item)?.also { openModelTab(it) }

    fun openEditor(
        model: TextEditorModel,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(model, item)?.also { openModelTab(it) }

    private fun openModelTab(tab: ModelTab): Tab<MuiApp>? {
        // Tabs are matched by model equality, so a newly built tab whose model is already shown is
        // dropped and the existing tab is activated instead.
        val openEditor = centerTabs.tabs.firstOrNull { it is ModelTab && it.model == tab.model }
        return if (openEditor != null) {
            centerTabs.activate(openEditor, this)
            openEditor
        } else {
            centerTabs.open(tab, this)
        }
    }

    fun openRun(
        run: ServiceResult,
        item: Item?,
    ): Tab<MuiApp>? {
        val uuid = parseUuid(run.uuid)
        // Returns null when no known service run has the parsed uuid.
        return serviceRuns.firstOrNull { it.uuid == uuid }?.let { tabFor(it, item) }?.also {
            openModelTab(it)
        }
    }

    fun openRun(
        run: MptRun,
        item: Item?,
    ): Tab<MuiApp>? {
        return tabFor(run, item)?.also { openModelTab(it) }
    }

    fun presentRun(
        run: MptRun,
        item: Item?,
    ) {
        val openRun = centerTabs.tabs.firstOrNull { it is ServiceRunTab && it.model == run }
        if (openRun != null) {
            centerTabs.activate(openRun, this)
        } else {
            // Most recent matching service tab, replaced by the new run's tab
            val tab = if (run is ServiceRun) {
                centerTabs.tabs.asSequence()
                    .filterIsInstance<ServiceRunTab>()
                    .filter { it.model.service.id == run.service?.id }
                    .filter { it.model in serviceRuns }
                    .maxByOrNull { it.model.status.timeStamp }
            } else {
                null
            }
            val modelTab = tabFor(run, item)
            // When no tab can be built for the run, nothing is opened or replaced.
            if (modelTab != null) {
                if (tab != null) {
                    centerTabs.replace(tab, modelTab, this)
                } else {
                    centerTabs.open(modelTab, this)
                }
            }
        }
    }

    fun contentTextModel(element: ContentElement): ContentTextModel {
        // No syntax highlighting for very large content
        val factory = if (element.content.length > 100000) {
            null
        } else {
            SyntaxHighlighter(LanguageFactory.getFor(element.name, this), theme)
        }
        return ContentTextModel(element, factory)
    }

    fun tabFor(
        element: Element,
        item: Item?,
    ): ModelTab? = when (element) {
        is Project ->
            getReadme(element)
                .let {
                    if (it != null) {
                        tabFor(it, item)
                    } else if (element.path != null) {
                        tabFor(element.path, item)
                    } else {
                        null
                    }
                }

        is FileElement -> tabFor(element.path, item)
        is FilePartElement -> tabFor(element.path, item)
        is Operation -> null
        is ContentElement -> tabFor(contentTextModel(element), item)
    }

    /**
     * The whole file is read when the model is built, and highlighting follows the file name.
     */
    private fun pathTextModel(path: Path) = PathTextModel(
        path = path,
        initialContent = readText(path),
        syntaxHighlighter = SyntaxHighlighter(LanguageFactory.getFor(path.name, this), theme)
    )

}
