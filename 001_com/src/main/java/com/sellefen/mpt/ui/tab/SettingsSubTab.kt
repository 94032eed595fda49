/*
 * Builds a settings tab for one prepared state. The tab reads the state's current value from the
 * app by the annotation key, or uses NullValue if there is none. View keeps two values:
 * `original`, the last applied value, and `value`, a deep copy that the ValueEditor changes. Each
 * edit is checked and normalised by the parser in a background launch. Apply passes the edited
 * value to the state's setter and then records it as the new original. Reset brings back a copy of
 * the original. The tab's id, title and icon come from the state key and the presentation.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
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
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.PreparedState
import com.sellefen.mpt.ui.model.service.key
import com.sellefen.ui.mpt.ValueEditor
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import mui.Presentation
import okio.Path.Companion.toPath
import java.util.concurrent.CancellationException

/**
 * Ties one prepared state to its presentation, so each instance edits exactly one setting.
 */
internal class SettingsSubTab(
    val state: PreparedState,
    val presentation: Presentation
) : Tab<MuiApp> {

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        // `original` is the last applied value, `value` the copy being edited
        var original by remember { mutableStateOf<Value>(app.states[state.annotation.key] ?: NullValue) }
        // The editor gets a copy, so `original` keeps the applied value that isEqualTo compares
        // against.
        var value by remember { mutableStateOf(original.deepCopy()) }
        // Null while the latest edit passed its checks; a message here disables Apply and shows
        // the text in the bottom row.
        var errorMessage by remember { mutableStateOf<String?>(null) }
        Column {
            Box(
                modifier = Modifier
                    .padding(8.dp)
                    .weight(1f),
            ) {
                Box(
                    modifier = Modifier
                        .verticalScroll(verticalState)
                ) {
                    ValueEditor(
                        modifier = Modifier,
                        type = value.type,
                        value = value,
                        mpt = app.services.mpt,
                        theme = app.theme,
                        onChange = {
                            // Shown at once, so the next key is typed on this value; the check
                            // below only acts while this is still the latest edit.
                            value = it
                            app.launchAnonymous("Update $title Settings") { c ->
                                val mpt = c.parser
                                try {
                                    // The value is checked against its own type before updateValue
                                    // runs, so a failing check never reaches the update.
                                    mpt.checkDynamicAssignableTo(mpt.stack.currentNode, it, it.type)
                                    val result = mpt.updateValue(mpt.stack.currentNode, it, it.type)
                                    // This identity check drops stale results. If edit A is still
                                    // being checked when edit B is typed, `value` is then B, so
                                    // A's result and error are both ignored.
                                    if (value === it) {
                                        errorMessage = null
                                        value = result
                                    }
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown rather than shown, so a cancelled
                                    // launch ends normally instead of becoming an error message.
                                    throw e
                                } catch (e: Throwable) {
                                    if (value === it) errorMessage = e.message ?: "Value is invalid"
                                }
                                // The launched block must return a Value, and there is no result
                                // to hand back.
                                NullValue
                            }
                        }
                    )
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(verticalState),
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The message sits on the left, and the weighted spacer after it pushes the
                // buttons to the right edge.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = app.theme.colors.error,
                        style = app.theme.textBold
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Apply takes `value` at the moment of the click, so edits made while the
                    // setter runs are not applied. The setter receives it as "c", with "initial"
                    // set to false.
                    TextButton(
                        onClick = {
                            val applied = value
                            app.launchAnonymous("Setter ${state.annotation.setter.operation.qualifiedName}") { c ->
                                state.setter(c, c.stack.currentNode, state.annotation.setter.operation, mapOf(
                                    "c" to applied,
                                    "initial" to BooleanValue.False,
                                ))
                                // This runs only after the setter returns, so if the setter
                                // throws, `original` stays as it was and Apply remains enabled.
                                original = applied.deepCopy()
                                NullValue
                            }
                        },
                        enabled = !value.isEqualTo(original) && errorMessage == null,
                        colors = app.theme.colors.successButton()
                    ) {
                        Text(text = "Apply", style = app.theme.text)
                    }
                    // The lambda is remembered once. It still works because it reads the delegated
                    // state when clicked. It also clears any error left by an invalid edit.
                    TextButton(
                        onClick = remember { { value = original.deepCopy(); errorMessage = null } },
                        enabled = !value.isEqualTo(original),
                        colors = app.theme.colors.warningButton()
                    ) {
                        Text(text = "Reset", style = app.theme.text)
                    }
                }
            }
        }
    }

    /**
     * The id is derived from the state's annotation key.
     */
    override val uuid = newUuid(state.annotation.key)
    /**
     * Scroll position lives on the tab object, not in composition, and both the scroll modifier
     * and the scrollbar share it.
     */
    override val verticalState = ScrollState(0)
    val title = presentation.label
    override fun name(app: MuiApp) =
        title
    /**
     * A fallback icon path is used when the presentation gives none.
     */
    override fun icon(app: MuiApp) =
        presentation.icon ?: "<fontawesome>/Solid/InfoCircle".toPath()
    /**
     * Returns null instead of a close handler.
     */
    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? = null

}
