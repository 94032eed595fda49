package com.sellefen.widget.tab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.sellefen.widget.App

/** A read-only view of a tab set. */
interface Tabs<A : App> {
    val tabs: List<Tab<A>>
    val active: Tab<A>?
    val selection: Selection<A>
    val checksum: Long
}

/** The tab shown in a tab set. */
class Selection<A : App>(private val owner: MutableTabs<A>) {
    val primary: Tab<A>? get() = owner.active

    @Composable
    fun Content(app: A) {
        primary?.let { tab -> key(tab.key) { tab.View(owner, app) } }
    }
}

/**
 * Shows a fixed list of [tabs] with [active] open, its header only when [header] is set. The view
 * works on the tab set [target] gives.
 */
@Composable
fun <A : App> Tabs(app: A, tabs: List<Tab<A>>, active: Tab<A>?, header: Boolean, target: () -> MutableTabs<A>) {
    TabsView(app, tabs, active, header, onSelect = null, onClose = null) {
        active?.let { tab -> key(tab.key) { tab.View(target(), app) } }
    }
}
