/*
 * Shows a PDF file as a tab: the file at `model` is read into an ICEpdf `Document` through
 * `loadable`, wrapped in `MuiPdfState` and drawn by `PdfColumn`. A placeholder text is shown until
 * loading finishes. The loaded state is closed when the view leaves composition.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.utilities.FS
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tool.loadable

import mui.Item

import okio.Path
import okio.Path.Companion.toPath

import org.icepdf.core.pobjects.Document

class PdfViewerTab(
    override val model: Path,
    override val item: Item? = null
) : Tab<MuiApp>, ModelTab {

    override val uuid = newUuid(model.toString())
    override val path = model
    /**
     * Kept on the tab object rather than remembered in `View`, so the scroll position lives as
     * long as the tab object and not only as long as one composition.
     */
    override val verticalState: LazyListState = LazyListState()

    override fun name(app: MuiApp) = model.name
    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/FilePdf".toPath()

    /**
     * Returns an action for the caller to apply to the tab collection instead of closing anything
     * itself.
     */
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { it.close(this) }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        Surface(Modifier.fillMaxSize(), color = app.theme.colors.backgroundDark) {
            Box(Modifier.fillMaxSize()) {
                // `model` is passed as a key, and `pdfState.value` stays null until the block
                // returns.
                val pdfState = loadable("Loading PDF '$model'", app, model) {
                    val document = Document()
                    FS.read(model) {
                        // The path string is handed to ICEpdf as the document's location name
                        // alongside the stream.
                        document.setInputStream(inputStream(), model.toString())
                    }
                    MuiPdfState(document)
                }
                // Release the loaded document when the tab leaves composition.
                DisposableEffect(Unit) {
                    // `pdfState.value` is read when disposal happens, so a load that has not
                    // finished by then leaves nothing to close here.
                    onDispose {
                        pdfState.value?.close()
                    }
                }
                pdfState.value?.let { state ->
                    PdfColumn(
                        state = state,
                        verticalState = verticalState,
                        modifier = Modifier.align(Alignment.Center)
                    )
                    // The scrollbar and `PdfColumn` share `verticalState`, so dragging one moves
                    // the other.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(verticalState),
                        Modifier.align(Alignment.CenterEnd)
                    )
                } ?: Text("Loading PDF...")
            }
        }
    }
}
