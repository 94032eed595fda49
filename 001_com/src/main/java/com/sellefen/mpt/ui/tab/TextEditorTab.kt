/*
 * Presents a text document in an editor tab, with a name that gains an asterisk when edited, an
 * icon chosen by file extension and a checksum built from the watched file's checksum and the
 * unsaved-edit flag. View starts a watcher that registers the file path, polls the cache's
 * checksum once a second and reloads from disk only when the file changed and nothing is unsaved.
 * scrollTo only stores a line, which View applies after the editor is composed.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.code.CodeEditor
import com.sellefen.mpt.ui.model.code.ContentTextModel
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.code.TextPosition
import com.sellefen.utilities.readText
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.theme.Theme

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

import mui.Item

import okio.Path
import okio.Path.Companion.toPath

open class TextEditorTab(
    override val model: TextEditorModel,
    override val item: Item? = null
): Tab<MuiApp>, ModelTab {
    override val key: Any get() = super<ModelTab>.key

    override val uuid: UUID = newUuid()

    override val path: Path? = model.path

    /**
     * Compose state holding the file checksum last seen by the watcher in WatchModelContent.
     */
    var modelChecksum: Long by mutableStateOf(0L)

    /**
     * With modelChecksum 2 and unsaved edits, this gives 7 + 62 + 31 = 100.
     */
    override val checksum: Long get() {
        var h = 7L
        h += 31 * modelChecksum
        if (model.code.contentChanged) h += 31
        return h
    }

    override val verticalState = LazyListState()

    /** Line requested by [scrollTo], applied once the editor is displayed;
     *  `null` when there is no pending jump. */
    private var pendingLine: Int? by mutableStateOf(null)

    /** Bumped each time [pendingLine] is applied, asking the editor to reveal the caret. */
    private var caretRevealRequest by mutableStateOf(0)

    /** Document line to flash after a jump, `null` otherwise. */
    private var flashLine: Int? by mutableStateOf(null)

    /** Bumped each time [flashLine] should be flashed. */
    private var flashRequest by mutableStateOf(0)

    /**
     * With 101 lines and first visible index 50, this gives 50 / 100 = 0.5; it is 0 for documents
     * of one line or none.
     */
    protected val editorScrollFraction: Float get() {
        val total = model.code.totalLines
        return if (total > 1) verticalState.firstVisibleItemIndex.toFloat() / (total - 1) else 0f
    }

    /**
     * Inverse of editorScrollFraction: 0.5 with 101 lines maps to index 50. The upper bound is
     * floored at 0, so an empty document scrolls to index 0.
     */
    protected suspend fun scrollEditorTo(fraction: Float) {
        val max = model.code.totalLines - 1
        val index = (fraction * max).roundToInt()
        verticalState.scrollToItem(index.coerceIn(0, max.coerceAtLeast(0)))
    }

    override fun textStyle(theme: Theme): TextStyle = if (model is ContentTextModel) theme.textItalic else theme.text

    override fun name(app: MuiApp) = "${model.name}".let {
        val modified = model.contentChanged
        if (modified) "$it*" else it
    }

    override fun icon(app: MuiApp): Path =
        if (model.extension == ".aadl") "<mui>/AADL/AADL".toPath() else "<fontawesome>/Regular/FileAlt".toPath()

    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { tabs -> tabs.close(this) }

    /**
     * Text that is not an integer is ignored; the number is a 1-based line, as View subtracts one.
     */
    override fun scrollTo(position: String) {
        position.toIntOrNull()?.let { pendingLine = it }
    }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        WatchModelContent(app = app)

        // Highlighting reruns only when the model.code instance changes.
        LaunchedEffect(model.code) { model.code.highlight() }
        CodeEditor(model.code, app.theme, verticalState,
            readOnly = model.readOnly,
            showLineNumbers = true,
            caretRevealRequest = caretRevealRequest,
            flashLine = flashLine,
            flashRequest = flashRequest)

        // Once the document is displayed, select the requested line and bring it into view.
        pendingLine?.let { line ->
            LaunchedEffect(line) {
                val position = TextPosition(line - 1, 0)
                model.code.select(position, position)
                caretRevealRequest += 1
                flashLine = position.line
                flashRequest += 1
                // Clearing the request drops this effect from composition, so a later request,
                // even for the same line, runs again.
                pendingLine = null
            }
        }
    }

    @Composable
    protected fun WatchModelContent(app: MuiApp) {

        val model = model
        // Keyed on the model, so the watch restarts for a new model.
        LaunchedEffect(model) {
            // Models without a path are not watched.
            val path = model.path ?: return@LaunchedEffect
            try {
                // Registration yields the starting checksum, so the first pass only waits.
                modelChecksum = app.fileInfoCache.registerPathToWatch(path)
                var first = true
                while (true) {
                    if (first) {
                        first = false
                    } else {
                        // Reload from disk when the file changed and there are no unsaved edits.
                        val checksum = app.fileInfoCache.lastComputedChecksum(path)
                        if (checksum != modelChecksum && !model.contentChanged) {
                            val text = path.readText()
                            model.code.updateText(text)
                            model.code.commitChanges()
                        }
                        // Adopted even when unsaved edits blocked the reload, so that disk version
                        // is not reloaded later unless the file changes again.
                        modelChecksum = checksum
                    }
                    delay(1000.toDuration(DurationUnit.MILLISECONDS))
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine normally; other errors are reported
                // and stop the polling.
                throw e
            } catch (e: Exception) {
                app.handleError(e)
            } finally {
                // Runs on cancellation or error, so every registration is paired with an
                // unregistration.
                app.fileInfoCache.unregisterPathToWatch(path)
            }
        }
    }
}
