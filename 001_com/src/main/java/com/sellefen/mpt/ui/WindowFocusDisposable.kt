/*
 * Cleanup result for a Compose disposable effect: on dispose it detaches the app's focus listener
 * from the frame window.
 */
package com.sellefen.mpt.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

private class WindowFocusDisposable(
  private val windowScope: FrameWindowScope,
  private val focusListener: AppFocusListener
) : DisposableEffectResult {

  override fun dispose() {
    windowScope.window.removeWindowFocusListener(focusListener)
  }
}
