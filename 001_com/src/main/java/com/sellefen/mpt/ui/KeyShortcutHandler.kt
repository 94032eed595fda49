/*
 * Handles Compose key events for the app held in a mutable state, acting only on key releases: it
 * records which modifier keys were down, then passes the event to the app's global shortcuts.
 */
package com.sellefen.mpt.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.type

import com.sellefen.diagram.KeyboardModifiers
import com.sellefen.mpt.ui.model.MuiApp

internal class KeyShortcutHandler(
  private val appState: MutableState<MuiApp?>
) : (KeyEvent) -> Boolean {

  override fun invoke(keyEvent: KeyEvent): Boolean {
    // Any event other than a key release is reported as handled (true) without touching the app.
    return if (keyEvent.type != KeyEventType.KeyUp) {
      true
    } else {
      app?.keyboard = KeyboardModifiers(
        keyEvent.isShiftPressed,
        keyEvent.isCtrlPressed,
        keyEvent.isAltPressed,
        keyEvent.isMetaPressed
      )
      // When the state holds no app yet, the result is true.
      app?.globalKeyboardShortcut(keyEvent) ?: true
    }
  }

  /**
   * Read on every access, so a later app in the state is seen.
   */
  private val app get() = appState.value
}
