/*
 * Shows a dialog whose body is drawn by GuiView from a Value and a presenter operation, inside a
 * scrollable area above an Ok and a Cancel button. The dialog passes itself to GuiView as the
 * ValueHolder, so the view reads and writes its state-backed value. Ok or an Enter key release
 * closes the dialog and keeps whatever value the view left. Cancel or an Escape key release first
 * sets value to NullValue and then closes.
 */
package com.sellefen.mpt.ui.view.dialog

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.ValueHolder
import com.sellefen.mpt.ui.view.gui.GuiView

/**
 * The value parameter only seeds the state-backed property below; later reads and writes go
 * through that property.
 */
class GuiDialog(
    val title: String,
    value: Value,
    val presenter: OperationValue,
    override val context: MptExecutionContext,
) : Dialog<Value>, ValueHolder {

    /** Held as state, so the view follows the changes its events make. */
    override var value: Value by mutableStateOf(value)

    override fun title(app: MuiApp): String = title

    @Composable
    override fun show(
        verticalState: ScrollState,
        app: MuiApp,
        close: () -> Unit,
    ) {
        // Enter confirms the dialog, Escape cancels it and clears the value
        val onKeyEvent = remember(close, this) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyUp && event.key == Key.Enter) {
                    // The value is kept as the view last set it.
                    close()
                } else if (event.type == KeyEventType.KeyUp && event.key == Key.Escape) {
                    // The value is cleared before close() runs, so NullValue is already in place
                    // when close() runs.
                    value = NullValue
                    close()
                }

                // Returning false marks even Enter and Escape as not consumed, so the same key
                // release can still reach other key handlers.
                false
            }
        }

        // focusable() lets the column take focus, which onKeyEvent needs before it receives any
        // key events.
        Column(
            modifier = Modifier
                .focusable()
                .onKeyEvent(onKeyEvent)
        ) {
            // weight(1f) gives this box the height left over after the button row, so the buttons
            // stay in view while the content scrolls.
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .weight(1f)
            ) {
                Box(
                    modifier = Modifier
                        .verticalScroll(verticalState)
                ) {
                    GuiView(
                        app = app,
                        holder = this@GuiDialog,
                        presenter = presenter
                    )
                }
                // The scrollbar shares verticalState with the scrolled box, so both follow the
                // same offset; it sits at the box's right edge.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter2(verticalState),
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = close,
                    colors = with(app.theme.colors) { primaryButton() }
                ) {
                    Text(
                        text = "Ok",
                        style = app.theme.text
                    )
                }
                // Clears the value and closes, the same as an Escape key release.
                TextButton(
                    onClick = {
                        value = NullValue
                        close()
                    },
                    colors = with(app.theme.colors) { lightButton() },
                ) {
                    Text(
                        text = "Cancel",
                        style = app.theme.text
                    )
                }
            }
        }
    }
}
