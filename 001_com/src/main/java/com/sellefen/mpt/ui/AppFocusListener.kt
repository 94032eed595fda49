/*
 * Relays AWT window focus changes to the app model as a boolean: true when the window gains focus,
 * false when it loses it.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.ui.model.MuiApp

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Forwards window focus changes to [app].
 */
class AppFocusListener(private val app: MuiApp) : WindowFocusListener {

  override fun windowGainedFocus(e: WindowEvent?) {
    app.onWindowsFocusChange(true)
  }

  override fun windowLostFocus(e: WindowEvent?) {
    app.onWindowsFocusChange(false)
  }
}
