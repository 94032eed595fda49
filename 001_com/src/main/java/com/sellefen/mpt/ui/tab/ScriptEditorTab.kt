/*
 * Builds an anonymous Tab from fixed values and a composable content lambda. name, icon and close
 * return their arguments whatever app is passed, visible defers to the given predicate, and View
 * feeds the stored scroll state, tabs and app into content.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.widget.App
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.Tabs

import java.util.UUID

import okio.Path

fun <A : App, VS : ScrollableState> basicTab(
    name: String,
        icon: Path,
        close: ((Tabs<A>) -> Unit)? = null,
        visible: (A) -> Boolean = { true },
        verticalState: VS,
        content: @Composable (VS, Tabs<A>, A) -> Unit,
): Tab<A> {
    return object : Tab<A> {
        /**
         * Computed once from name, when the tab object is created.
         */
        override val uuid: UUID = newUuid(name)
        override fun name(app: A) = name
        override fun icon(app: A) = icon
        override fun visible(app: A) = visible(app)
        /**
         * Returns the same handler, possibly null, for every app.
         */
        override fun close(app: A) = close

        override val verticalState: VS = verticalState

        @Composable
        override fun View(tabs: MutableTabs<A>, app: A) {
            content(verticalState, tabs, app)
        }
    }
}
