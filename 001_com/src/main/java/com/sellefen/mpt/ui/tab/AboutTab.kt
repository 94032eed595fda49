/*
 * Builds the About tab's content: one selectable, scrollable styled text made of app, license,
 * shortcut, service, plugin, cache, module-path and JVM-property sections, plus a button that
 * copies that text. buildInfo runs the section builders in a fixed order on one
 * AnnotatedString.Builder, and the builders share small styling helpers that read span styles from
 * app.theme. Paths and declarations become clickable link spans: paths run the reveal-file
 * operation, declarations open the editor at their position. View caches the built text and
 * rebuilds it only when app.services.timestamp changes.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.cache.FileCacheHandler
import com.sellefen.mpt.exe.cache.MemoryCacheHandler
import com.sellefen.mpt.exe.cache.NoCacheHandler
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptUnitKind
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.ui.license.DefaultMachineFingerprint
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.label
import com.sellefen.mpt.ui.util.foldAppVariables
import com.sellefen.mpt.ui.util.toPosition
import com.sellefen.parser.Severity
import com.sellefen.utilities.startsWith
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import java.awt.datatransfer.StringSelection
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import mui.ShortcutDescription
import mui.revealFileOperation
import okio.Path
import okio.Path.Companion.toPath

/**
 * A singleton tab, so its two scroll states live in the object itself and keep their positions
 * across recompositions and across every place the tab is shown.
 */
object AboutTab : Tab<MuiApp> {
    override val uuid: UUID = newUuid("AboutTab")
    val horizontalState: ScrollState = ScrollState(0)
    override val verticalState: ScrollState = ScrollState(0)

    override fun name(app: MuiApp): String = "About"
    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/InfoCircle".toPath()

    /**
     * Returns an action rather than closing right away; the caller passes the tab container, and
     * the action removes this tab from it.
     */
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { it.close(this) }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun View(
        tabs: MutableTabs<MuiApp>,
        app: MuiApp,
    ) {
        // The Box stacks its children, so the copy button and both scrollbars are aligned onto the
        // edges of the text area.
        Box(modifier = Modifier.padding(10.dp)) {
            // Keyed on the services timestamp, so the whole text is rebuilt after services change
            // and reused otherwise.
            val aboutContent = rememberSaveable(app.services.timestamp) { buildInfo(app) }
            SelectionContainer {
                Text(
                    aboutContent,
                    modifier = Modifier
                        .verticalScroll(verticalState)
                        .horizontalScroll(horizontalState)
                )
            }
            // Copies the about text to the clipboard
            Button(
                onClick = remember(app, aboutContent){{
                    // Only the plain text is copied, so styles and link annotations are dropped;
                    // if clipboardManager is null the copy does nothing.
                    app.launch {
                        val clipboardContent = StringSelection(aboutContent.text)
                        app.clipboardManager?.setClipEntry(ClipEntry(clipboardContent))
                    }
                }},
                modifier = Modifier.padding(top = 10.dp, end = 20.dp).size(30.dp).align(Alignment.TopEnd),
                colors = app.theme.colors.primaryButton(),
                contentPadding = PaddingValues(5.dp),
            ) {
                Icon(
                    painter = painterResource("fontawesome/fill/Copy"),
                    contentDescription = "Copy console text",
                )
            }
            // Each scrollbar is bound to the same ScrollState the Text modifiers use, so dragging
            // a bar and scrolling the text stay in sync.
            VerticalScrollbar(
                rememberScrollbarAdapter(verticalState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            )
            HorizontalScrollbar(
                rememberScrollbarAdapter(horizontalState),
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
            )
        }
    }

    /**
     * Sections are appended in this order into one builder; most of them end with a newline so
     * that the next header starts on its own line.
     */
    fun buildInfo(app: MuiApp): AnnotatedString {
        return buildAnnotatedString {
            appInfo(app)
            licenseInfo(app)
            shortcuts(app)
            services(app)
            plugins(app)
            mptInfo(app)
            systemProperties(app)
        }
    }

    /**
     * The newline is appended inside the style, so the header span also covers the line break.
     */
    fun AnnotatedString.Builder.appendLineHeader(content: String, app: MuiApp) {
        withStyle(app.theme.span(app.theme.textHeader)) {
            append(content)
            append('\n')
        }
    }

    fun AnnotatedString.Builder.appendBold(content: String, app: MuiApp) {
        withStyle(app.theme.span(app.theme.textBold)) {
            append(content)
        }
    }

    fun AnnotatedString.Builder.appendLineBold(content: String, app: MuiApp) {
        withStyle(app.theme.span(app.theme.textBold)) {
            append(content)
            append('\n')
        }
    }

    fun AnnotatedString.Builder.appendMonospace(content: String, app: MuiApp) {
        withStyle(app.theme.span(app.theme.monospaceText)) {
            append(content)
        }
    }

    fun AnnotatedString.Builder.licenseInfo(app: MuiApp) {
        val licenseResult = app.licenseResult
        appendLineHeader("License", app)
        // The license file path is displayed folded but is still clickable.
        showPathItem(app, true, "License file is ", app.config.app.licensePath.toPath())
        when(licenseResult) {
            is LicenseVerificationResult.Valid -> {
                val claims = licenseResult.claims
                // issuedAt is read as epoch seconds and printed in RFC 1123 form.
                append("${claims.identifier} issued by ${claims.issuer} the ")
                append(Instant.fromEpochSeconds(claims.issuedAt).format(DateTimeComponents.Formats.RFC_1123))
                appendLine(":")
                appendLine("- ${claims.subject} ${claims.kind}")
                if (claims.machineId != null)
                    appendLine("- with machine lock")
                // Exactly one of four version lines is written: no bounds is stressed in bold, and
                // otherwise only the bounds that are present are printed, e.g. min 2 with no max
                // gives "from version 2 and above".
                if (claims.versionRange.min == null && claims.versionRange.max == null) appendLineBold("- no version restriction", app)
                else if (claims.versionRange.min == null) appendLine("- version up to ${claims.versionRange.max}")
                else if (claims.versionRange.max == null) appendLine("- from version ${claims.versionRange.min} and above")
                else  appendLine("- version ${claims.versionRange.min} to ${claims.versionRange.max}")
                if (claims.notBefore != null) {
                    val expiration = Instant.fromEpochSeconds(claims.notBefore)
                    appendLine("- not before ${expiration.format(DateTimeComponents.Formats.RFC_1123)}")
                }
                if (claims.expires != null) {
                    val expiration = Instant.fromEpochSeconds(claims.expires)
                    // remaining is a Duration, and inWholeDays truncates it: an expiry 36 hours
                    // away prints "in 1 days", and a past expiry gives a negative count.
                    val remaining = expiration - Clock.System.now()
                    appendLine("- expires ${expiration.format(DateTimeComponents.Formats.RFC_1123)} (in ${remaining.inWholeDays} days)")
                } else appendLineBold("- no expiration date", app)
                if (claims.features.isNotEmpty())
                    appendLine("- features ${claims.features.joinToString(", ")}")
            }
            is LicenseVerificationResult.Invalid -> {
                // Only the failure message gets the failure style; the surrounding words stay
                // plain.
                append("Invalid license: ")
                withStyle(app.theme.span(app.theme.textBoldFailure)) {
                    append(licenseResult.message)
                }
                append(".")
                append('\n')
            }
        }
        append('\n')
        append("Machine ID: ")
        // The machine ID is printed after either branch, so it is visible whether or not the
        // license verified.
        appendMonospace(DefaultMachineFingerprint.get(), app)
        append('\n')
        append('\n')
    }

    fun AnnotatedString.Builder.appInfo(app: MuiApp) {
        appendLineHeader("${app.config.app.name} (${app.config.app.shortName})", app)
        appendLineBold("Version ${app.config.app.version}", app)
        append('\n')
    }

    /**
     * Folding changes only the displayed label; the click handler always passes the unfolded path.
     */
    fun AnnotatedString.Builder.showPathItem(app: MuiApp, fold: Boolean, prefix: String, path: Path, suffix: String = "\n") {
        append(prefix)
        val pathLabel = if (fold) path.foldAppVariables(app.resourceSets).toString() else path.toString()
        // pushLink and pop wrap only the label, so the prefix and suffix are not clickable.
        pushLink(
            LinkAnnotation.Clickable("path", null) {
                // The reveal operation is looked up when the link is clicked, not when the text is
                // built.
                val operation = revealFileOperation(app.services.mpt)
                app.launchOperation(operation) {
                    listOf(path.value)
                }
            }
        )
        append(pathLabel)
        pop()
        append(suffix)
    }

    fun AnnotatedString.Builder.showMptDeclaration(app: MuiApp, prefix: String, declaration: Declaration, suffix: String = "\n") {
        append(prefix)
        pushLink(
            LinkAnnotation.Clickable("mptDeclaration", null, {
                // Clicking opens the editor at the declaration's source position; the link text is
                // the qualified name.
                app.launch { app.openEditor(declaration.position.toPosition(), null) }
            })
        )
        append(declaration.qualifiedName)
        pop()
        append(suffix)
    }

    /**
     * Modifiers always appear in the order control, Shift, Alt, then the key: control with shift
     * on key S gives "Cmd+Shift+S" on macOS and "Ctrl+Shift+S" elsewhere.
     */
    fun label(shortcut: ShortcutDescription, app: MuiApp): String {
        return buildString {
            if (shortcut.control) {
                append("${if (app.isMacOS) "Cmd" else "Ctrl"}+")
            }
            if (shortcut.shift) {
                append("Shift+")
            }
            if (shortcut.alt) {
                append("Alt+")
            }
            append(shortcut.key)
        }
    }

    fun AnnotatedString.Builder.shortcuts(app: MuiApp) {
        appendLineHeader("Shortcuts", app)
        // Null entries are dropped before destructuring; each remaining operation is described by
        // its raw documentation rendered as Markdown with the theme's text style and annotator.
        for ((shortcut, operationValue) in app.services.operationShortcuts.filterNotNull()) {
            append("- ")
            appendMonospace(label(shortcut, app), app)
            append(": ")
            appendLine(
                operationValue.operation.rawDocumentation.buildMarkdownAnnotatedString(
                    app.theme.text,
                    app.theme.markdownAnnotator
                )
            )
        }
        // Service shortcuts follow the operation shortcuts and use the service label instead of
        // documentation.
        for ((shortcut, service) in app.services.serviceShortcuts) {
            append("- ")
            appendMonospace(label(shortcut, app), app)
            append(": ")
            appendLine(service.label)
        }
        append('\n')
    }

    /**
     * An empty list yields a bold "No <title>" line in place of the title; either way a blank line
     * follows.
     */
    fun AnnotatedString.Builder.listItem(app: MuiApp, title: String, elements: List<String>) {
        if (elements.isNotEmpty()) {
            appendLineBold(title, app)
            // One monospace style is pushed for all items and popped once after the loop.
            pushStyle(app.theme.span(app.theme.monospaceText))
            for (element in elements) {
                appendLine("- $element")
            }
            pop()
        } else {
            appendLineBold("No $title", app)
        }
        append('\n')
    }

    /**
     * The map function turns each element into a prefix and a path, and every path is written as a
     * clickable item.
     */
    fun <T> AnnotatedString.Builder.listPaths(
        app: MuiApp,
        title: String,
        elements: List<T>,
        fold: Boolean,
        map: (T) -> Pair<String, Path>,
    ) {
        if (elements.isNotEmpty()) {
            appendLineBold(title, app)
            for (element in elements) {
                val (prefix, v) = map(element)
                showPathItem(app, fold, prefix, v)
            }
        } else {
            appendLineBold("No $title", app)
        }
        append('\n')
    }

    fun <T> AnnotatedString.Builder.listOperations(
        app: MuiApp,
        title: String,
        elements: List<T>,
        map: (T) -> Pair<String, OperationValue>,
    ) {
        if (elements.isNotEmpty()) {
            appendLineBold(title, app)
            for (element in elements) {
                val (prefix, v) = map(element)
                // The operation is cast to Declaration, whose position and qualified name back the
                // editor link.
                showMptDeclaration(app, prefix, v.operation as Declaration)
            }
        } else {
            appendLineBold("No $title", app)
        }
        append('\n')
    }

    fun AnnotatedString.Builder.services(app: MuiApp) {
        appendLineHeader("Services", app)
        // Resource sets are shown with folding off, so the full path is printed after the name.
        listPaths(app,"Resources Sets", app.services.resourceSetsMap.toList(), fold = false) {
            ("- ${it.first} = " to it.second)
        }
        listOperations(app,"Tree Roots", app.services.treeRoots) {
            ("-" to it._operation)
        }
        listOperations(app,"Item Contributors", app.services.itemChildrenContributors) {
            ("-" to it._operation)
        }
        listOperations(app,"States", app.services.states) {
            ("-" to it.getter)
        }
        listOperations(app,"Menubar Contributors", app.services.menuBarContributors) {
            ("-" to it._operation)
        }
        listOperations(app,"Contextual Menu Contributors", app.services.contextualMenuContributors) {
            ("-" to it._operation)
        }
        listOperations(app,"On Start", app.services.onStart) {
            ("- " to it._operation)
        }
        listOperations(app,"On Window Focus", app.services.onWindowsFocus) {
            ("- " to it._operation)
        }
        // Each GUI entry is a presenter name paired with its value, listed as "<name> uses"
        // followed by the operation link.
        listOperations(app,"GUI", app.services.guiPresenter.presenters.toList()) {
            ("- ${it.first} uses " to it.second._operation)
        }
    }
    fun AnnotatedString.Builder.plugins(app: MuiApp) {
        appendLineHeader("Plugins", app)
        if (app.services.plugins.jars.isNotEmpty()) {
            appendLineBold("External jars", app)
            // Jar paths are folded for display and stay clickable like other paths.
            for (jar in app.services.plugins.jars) {
                showPathItem(app, true,"-", jar._constant)
            }
        } else {
            appendLineBold("No external jars", app)
        }
        append('\n')
        val languages = app.services
            .plugins.languagesFactories
            .mapNotNull { it::class.qualifiedName }
        listItem(app,"Languages", languages)
        val presenters = app.services
            .plugins.presenterFactories
            .mapNotNull { it::class.qualifiedName }
        listItem(app,"Presenters", presenters)
    }

    fun AnnotatedString.Builder.mptInfo(app: MuiApp) {
        appendLineHeader("Cache handling", app)
        val cache = app.services.cache
        // Only these three cache kinds produce a line; any other handler leaves just the trailing
        // newline.
        when(cache) {
            is NoCacheHandler -> appendLineBold("No cache handling", app)
            is MemoryCacheHandler -> {
                appendBold("In-Memory cache", app)
                append(" ${cache.entryCount} entries")
            }
            is FileCacheHandler -> {
                showPathItem(app, true, "File cache in ", cache.cacheDirectory)
            }
        }
        append('\n')
        appendLineHeader("AppUser path", app)
        // The AppUser directory is listed as a single clickable item.
        showPathItem(app, true, "- ", app.config.actualAppUserDirectory)
        append('\n')
        appendLineHeader("MPT modules paths", app)
        // Each configured path is printed, followed by the names of the modules parsed from under
        // it.
        for (path in app.config.actualPaths()) {
            showPathItem(app, true, "- ", path)
            // Units under the path, other than test modules, are grouped by name in first-seen
            // order, and a name is flagged when any of its units has a Severe error.
            val modules = app.services.mpt.sortedParsedUnits
                .filter { it.path.startsWith(path) && it.unit.kind != MptUnitKind.TestModule }
                .groupBy { it.name }
                .map { it.key to it.value.flatMap { u -> u.errors  }.any { e -> e.severity == Severity.Severe } }
            append("      ")
            withStyle(app.theme.span(app.theme.monospaceText)) {
                // The wrap check runs before a name is appended, so a row can exceed 60
                // characters: with 20-character names each adds 22, current reaches 66 after
                // three, and the fourth starts a new indented row.
                val lineSize = 60
                var current = 0
                for ((next, hasErrors) in modules) {
                    if (current > lineSize) {
                        current = 0
                        append("\n      ")
                    }
                    if (hasErrors)
                        append(
                            buildAnnotatedString {
                                append(next)
                                // The error color and strike-through cover the whole module name.
                                addStyle(SpanStyle(app.theme.colors.material.error,  textDecoration = TextDecoration.LineThrough), 0, next.length)
                            }
                        )
                    else
                        append(next)
                    append(", ")
                    // The counter adds two for the ", " separator as well as the name.
                    current += next.length + 2
                }
            }
            append('\n')
        }
    }

    fun AnnotatedString.Builder.systemProperties(app: MuiApp) {
        appendLineHeader("System Properties", app)
        // Keys and values are printed with toString in the iteration order of the Properties
        // table, which is not sorted.
        for ((key, value) in System.getProperties()) {
            append("- ")
            appendBold(key.toString(), app)
            append(": ")
            appendMonospace(value.toString(), app)
            append('\n')
        }
    }
}
