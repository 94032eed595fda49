/*
 * Lets the user edit a Value of a resolved type in a dialog, with the dialog itself acting as the
 * ValueHolder that the editor box reads and writes. When the editor finishes, its result is
 * stored, with a null result stored as NullValue, and the dialog closes.
 */
package com.sellefen.mpt.ui.view.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.ValueHolder
import com.sellefen.ui.mpt.ValueEditorBox

class InputDialog(
    val title: String,
    start: Value?,
    val type: ResolvedType,
    override val context: MptExecutionContext
) : Dialog<Value>, ValueHolder {

    /**
     * A null start and a NullValue start both fall back to the type's default, so the editor
     * begins with a typed value, while any other start is kept as is.
     */
    override var value by mutableStateOf(if (start is NullValue) type.defaultValue() else start ?: type.defaultValue())

    var errorMessage = mutableStateOf<String?>(null)

    override fun title(app: MuiApp) = title

    @Composable
    override fun show(
        verticalState: ScrollState,
        app: MuiApp,
        close: () -> Unit
    ) = ValueEditorBox(
        type = type,
        valueHolder = this,
        errorMessage = errorMessage,
        context = context,
        theme = app.theme,
        verticalState = verticalState,
        finish = {
            value = it ?: NullValue
            close()
        }
    )

}
