package com.sellefen.widget.tab

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.sellefen.widget.App
import com.sellefen.widget.theme.Theme
import java.util.UUID
import okio.Path

/** One tab of a tab set: its header (name, icon, close action) and its view. */
interface Tab<A : App> {
    val uuid: UUID

    /** Identifies the view: a new key starts the view afresh. */
    val key: Any get() = uuid

    /** Changes whenever something the header or view shows changes. */
    val checksum: Long get() = 0L

    val verticalState: ScrollableState

    fun name(app: A): String

    fun icon(app: A): Path?

    fun visible(app: A): Boolean = true

    fun textStyle(theme: Theme): TextStyle = theme.text

    /** What closing the tab does, or null when it can't be closed. */
    fun close(app: A): ((MutableTabs<A>) -> Unit)?

    fun onActivate(tabs: Tabs<A>, app: A) {}

    /** Brings [position] (a tab-specific anchor) into view. */
    fun scrollTo(position: String) {}

    @Composable
    fun View(tabs: MutableTabs<A>, app: A)
}
