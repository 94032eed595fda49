/*
 * Disposal handle that drops the cached text layout stored under its index when the owning effect
 * is disposed.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.text.TextLayoutResult

import java.util.HashMap

private class LayoutRemover(
    private val layouts: HashMap<Int, TextLayoutResult>,
    private val index: Int,
) : DisposableEffectResult {
    override fun dispose() {
        layouts.remove(index)
    }
}
