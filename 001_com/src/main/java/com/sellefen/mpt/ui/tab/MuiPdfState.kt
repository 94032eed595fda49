/*
 * Serves PDF pages from an ICEpdf document. pageCount is read once at construction, each
 * renderPage rasterizes one page, and close disposes the document.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import org.icepdf.core.pobjects.Document

class MuiPdfState(private val document: Document) : PdfState {
    override val pageCount: Int = document.numberOfPages
    override fun renderPage(index: Int, density: Float): Painter {
        // The last argument is 2f * density, so a density of 1.5 passes 3; the AWT image is
        // flushed after the Compose bitmap is made.
        val buffered = document.getPageImage(
            index,
            1,
            2,
            0f,
            2f * density,
        ) as BufferedImage
        val bmp = buffered.toComposeImageBitmap()
        buffered.flush()
        return BitmapPainter(bmp)
    }

    override fun close() {
        document.dispose()
    }
}
