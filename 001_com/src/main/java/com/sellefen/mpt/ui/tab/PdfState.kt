/*
 * Contract for a PDF page source: page count, rendering one page at a density, and closing.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.ui.graphics.painter.Painter

/** Абстракция источника страниц PDF. */
interface PdfState : AutoCloseable {
    val pageCount: Int
    fun renderPage(index: Int, density: Float): Painter
}
