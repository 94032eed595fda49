/*
 * A no-argument callback that asks the app to close the dialog it was given.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.view.dialog.Dialog

private class CloseDialogFirst(
  private val app: MuiApp,
  private val dialog: Dialog<*>
) : () -> Unit {

  override fun invoke() {
    app.closeDialog(dialog)
  }
}
