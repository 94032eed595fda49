/*
 * Builds what a tree row shows for each kind of item: its children, its label, its text style and
 * its icon, which ItemView puts together in one row. baseChildren expands a parent into child
 * items by kind. Labels and styles are read from the app's theme, open editor tabs and service
 * runs. Icons for file-backed items depend on whether the path is missing, a directory or a file.
 * That check runs on the IO dispatcher, and pathKindCache keeps the last answer per key so that a
 * row composed again starts from it rather than from a guess.
 */
package com.sellefen.mpt.ui.model.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.regular.FolderOpen
import com.composables.icons.fontawesome.regular.TimesCircle
import com.composables.icons.fontawesome.solid.Globe
import com.composables.icons.fontawesome.solid.ProjectDiagram
import com.composables.icons.fontawesome.solid.Satellite
import com.composables.icons.fontawesome.solid.Search
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.exe.hosted.parseUuid
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.background
import com.sellefen.mpt.ui.model.service.isSourceEquivalentToProject
import com.sellefen.mpt.ui.project.IconForExtension
import com.sellefen.mpt.ui.project.extension
import com.sellefen.mpt.ui.project.label
import com.sellefen.mpt.ui.project.resolve
import com.sellefen.mpt.ui.tab.TextEditorTab
import com.sellefen.utilities.exists
import com.sellefen.utilities.extension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.list
import com.sellefen.widget.icon.DrawIcon
import com.sellefen.widget.icon.aadlProject

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mui.ContentElement
import mui.Element
import mui.FileElement
import mui.FilePartElement
import mui.HttpElement
import mui.InternalItem
import mui.Item
import mui.OtherItem
import mui.PathItem
import mui.Project
import mui.ProjectItem
import mui.ResultItem
import mui.RunState
import mui.SearchItem
import mui.toItem

import okio.Path

// Matches names that do not start with a dot.
val nonHiddenFilter = Regex("^(?!\\.).*$")

// Last known kind per key, used as the initial value until the real check completes.
private val pathKindCache = ConcurrentHashMap<Any, PathKind>()

/**
 * Builds the children on each call, so nothing is cached here. Directory listings skip
 * dot-prefixed names through nonHiddenFilter, and their ids are built from each child's path
 * string.
 */
suspend fun baseChildren(parent: Item, context: MptExecutionContext): List<Item> {
    // A ProjectItem has children only when its element is a Project. InternalItem and SearchItem
    // never have children. A ResultItem lists only the paths in result.extra that still exist.
    return when (parent) {
        is ProjectItem -> if (parent.element is Project) {
            parent.element.elements.map { ProjectItem(project = parent.element, element = it, uuid = it.uuid) }
        } else {
            listOf()
        }
        is PathItem -> parent.path.list(nonHiddenFilter).map { PathItem(path = it, uuid = newUuid(it.toString()).toString()) }.toList()
        is OtherItem -> parent.children.runWithValues(context as EvaluationContext, context.stack.currentNode, listOf()).asValueList.map { it.toItem() }
        is InternalItem -> listOf()
        is SearchItem -> listOf()
        is ResultItem -> parent.result.extra.filter { it.exists }.map { PathItem(path = it, uuid = newUuid(it.toString()).toString()) }
    }
}

/**
 * An explicit label always wins. Otherwise the text is chosen by item kind, and the item's uuid is
 * the fallback for any other kind.
 */
fun Item.label(app: MuiApp): AnnotatedString {
    val item = this
    return item.label?.let {
        AnnotatedString(it)
    } ?: when {
        item is InternalItem -> AnnotatedString(text = item.id)
        item is PathItem -> AnnotatedString(text = item.path.name)
        // This must come before the plain ProjectItem case, or content elements would lose their
        // brackets.
        item is ProjectItem && item.element is ContentElement -> AnnotatedString(text = "[${item.element.label}]")
        item is ProjectItem -> AnnotatedString(text = item.element.label)
        item is ResultItem -> AnnotatedString(text = item.result.label)
        // Shows a search match with up to six characters of context on each side. For example,
        // with the line "    val result = compute(x)" and the match "compute", the text before it
        // trims to "val result = " (13 chars) and becomes "…ult = ", while "(x)" stays as is.
        item is SearchItem -> buildAnnotatedString {
            val m = item.search
            val maxChars = 6
            pushStyle(app.theme.span(app.theme.monospaceText))
            // Needs 0 <= start <= end <= line length, or substring throws. Leading indentation is
            // trimmed before the six-character limit is applied, so it does not use up the
            // context.
            val before = m.line.substring(0, m.start).trimStart()
            append(if (before.length > maxChars) "…${before.takeLast(maxChars)}" else before)
            // The match is highlighted with the medium background on top of the monospace style.
            pushStyle(SpanStyle(background = app.theme.colors.backgroundMedium))
            append(m.line.substring(m.start, m.end))
            pop()
            val after = m.line.substring(m.end).trimEnd()
            append(if (after.length > maxChars) "${after.take(maxChars)}…" else after)
            // Closes the monospace style so the line number that follows uses only the small text
            // style.
            pop()

            append(" ")
            pushStyle(app.theme.span(app.theme.smallText))
            append("line ${m.position.line}")
            pop()
        }
        else -> AnnotatedString(item.uuid)
    }
}

/**
 * Looks at the first open text editor tab showing this item's uuid. Returns false if there is no
 * such tab or it has no model.
 */
private fun Item.contentChanged(app: MuiApp): Boolean {
    val tab = app.centerTabs.tabs.filterIsInstance<TextEditorTab>().firstOrNull { it.item?.uuid == uuid }
    return tab?.model?.contentChanged ?: false
}

/**
 * Picks the row text style.
 */
fun textStyleForItem(item: Item, parents: List<Item>, app: MuiApp): TextStyle {
    return when (item) {
        is ProjectItem -> {
            // The changed style for the project itself applies only to a top-level row for the
            // app's current project while projectChanged is set. Any project item also gets it
            // when its editor tab has unsaved content.
            if (parents.isEmpty() && app.project.uuid == item.project.uuid && app.projectChanged) {
                app.theme.textChanged
            } else if (item.contentChanged(app)) {
                app.theme.textChanged
            } else {
                app.theme.text
            }
        }
        is ResultItem -> {
            // The result's uuid string is parsed to match a service run. With no matching run, the
            // plain text style is used.
            val uuid = parseUuid(item.uuid)
            app.serviceRuns.firstOrNull { it.uuid == uuid }?.let { run ->
                val equivalent = run.isSourceEquivalentToProject(app)
                // The background colour depends on whether the run's source is still equivalent to
                // the current project.
                app.theme.text.copy(background = run.background(app, equivalent))
            } ?: app.theme.text
        }
        else -> app.theme.text
    }
}

@Composable
fun DrawIconForItem(item: Item, parents: List<Item>, app: MuiApp) {
    // An item's own icon takes priority over any icon chosen by kind.
    item.icon?.let { icon ->
        DrawIcon(icon, app, Modifier)
    } ?: run {
        if (item is ProjectItem) {
            when (val element = item.element) {
                is Project -> Image(if (parents.isEmpty()) rememberVectorPainter(FontAwesome.Solid.ProjectDiagram) else aadlProject, "Project")
                is FileElement -> IconForElement(item.project, element, element.path.extension, Modifier)
                is FilePartElement -> {
                    // A file part uses its own icon if it has one. Otherwise it falls back to the
                    // icon of the file it resolves to.
                    element.icon?.let { icon ->
                        DrawIcon(icon, app, Modifier)
                    } ?: run { IconForElement(item.project, element, element.path.extension, Modifier) }
                }
                is HttpElement -> Icon(FontAwesome.Solid.Globe, "Others")
                is ContentElement -> IconForExtension(element.extension, Modifier)
            }
        } else if (item is PathItem) {
            IconForPath(item.path, Modifier)
        } else if (item is OtherItem) {
        } else if (item is InternalItem) {
        } else if (item is SearchItem) {
            Icon(FontAwesome.Solid.Search, "SearchMatch")
        } else if (item is ResultItem && item.result.state == RunState.Running) {
            // A running result shows a spinner sized to the text height. This is checked before
            // the service icon, so it overrides that icon while running.
            CircularProgressIndicator(Modifier.size(app.theme.textHeight.dp), color = app.theme.colors.material.primary)
        } else if (item is ResultItem && item.result.service.presentation.icon != null) {
            val icon = item.result.service.presentation.icon
            DrawIcon(icon!!, app, Modifier)
        } else if (item is ResultItem) {
            Icon(FontAwesome.Solid.Satellite, item.label, Modifier)
        }
    }
}

/**
 * Uses blocking filesystem calls, so it is only called on the IO dispatcher. A null or nonexistent
 * path is Missing.
 */
private fun pathKind(path: Path?): PathKind {
    return if (path?.exists == true) {
        if (path.isDirectory()) PathKind.Directory else PathKind.File
    } else {
        PathKind.Missing
    }
}

/**
 * The first value is the cached kind for cacheKey. With no cached kind, a path with an empty
 * extension is guessed to be a Directory and any other path a File. The check restarts whenever
 * one of the keys changes.
 */
@Composable
private fun rememberPathKind(cacheKey: Any, extension: String, vararg keys: Any?, resolve: () -> Path?): PathKind {
    val kind by produceState(
        initialValue = pathKindCache[cacheKey] ?: if (extension.isEmpty()) PathKind.Directory else PathKind.File,
        *keys,
    ) {
        val actual = withContext(Dispatchers.IO) {
            pathKind(resolve())
        }
        // Writing the cache before publishing the value means that later compositions with the
        // same cacheKey start from this result.
        pathKindCache[cacheKey] = actual
        value = actual
    }
    return kind
}

@Composable
fun IconForPath(path: Path, modifier: Modifier) {
    val extension = path.extension
    // Keyed on the path itself, for both the cache and the restart of the check.
    val kind = rememberPathKind(path, extension, path) { path }
    IconForPathKind(kind, extension, modifier)
}

@Composable
private fun IconForElement(project: Project, element: Element, extension: String, modifier: Modifier) {
    // The cache key pairs the project path with the element, so the same element under different
    // project roots is cached separately.
    val kind = rememberPathKind(project.path to element, extension, project.path, element) { project.resolve(element) }
    IconForPathKind(kind, extension, modifier)
}

@Composable
private fun IconForPathKind(kind: PathKind, extension: String, modifier: Modifier) {
    when (kind) {
        // A missing target is drawn as a red cross instead of an icon for its extension.
        PathKind.Missing -> Icon(FontAwesome.Regular.TimesCircle, "Others", modifier, Color.Red)
        PathKind.Directory -> Icon(FontAwesome.Regular.FolderOpen, "Others", modifier)
        PathKind.File -> IconForExtension(extension, modifier)
    }
}

@Composable
fun ItemView(item: Item, parents: List<Item>, app: MuiApp) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        DrawIconForItem(item, parents, app)
        // The style is kept across recompositions and recreated only when modelChecksum or the
        // item changes. Other changes in app state, including parents, leave the stored style in
        // place.
        val style = rememberSaveable(app.modelChecksum, item) { textStyleForItem(item, parents, app) }
        Text(item.label(app), style = style)
    }
}
