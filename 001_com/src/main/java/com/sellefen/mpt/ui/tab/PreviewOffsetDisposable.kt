/*
 * Copies the tab's current preview scroll value into previewOffset when the effect is disposed.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewOffsetDisposable(private val tab: MarkdownViewerTab) : DisposableEffectResult {
    override fun dispose() {
        tab.previewOffset = tab.previewState.value
    }
}
