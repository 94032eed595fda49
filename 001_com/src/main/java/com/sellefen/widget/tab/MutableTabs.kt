package com.sellefen.widget.tab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.widget.App

/**
 * A tab set that opens, switches and closes tabs. [content], when given, replaces the view of the
 * active tab under the headers.
 */
class MutableTabs<A : App>(tabs: List<Tab<A>> = emptyList(), val content: (@Composable () -> Unit)? = null) : Tabs<A> {
    override var tabs: List<Tab<A>> by mutableStateOf(tabs)
        private set

    override var active: Tab<A>? by mutableStateOf(tabs.firstOrNull())
        private set

    override val selection = Selection(this)

    override val checksum: Long
        get() {
            var h = 7L
            for (tab in tabs) h = 31 * (31 * h + tab.uuid.hashCode()) + tab.checksum
            return 31 * h + (active?.uuid?.hashCode() ?: 0)
        }

    /** Adds [tab] after the active one (unless it is already there) and activates it. */
    fun open(tab: Tab<A>, app: App): Tab<A>? {
        activate(tab, app)
        return tab
    }

    /** Makes [tab] the active one, adding it after the active tab when it isn't open. */
    fun activate(tab: Tab<A>, app: App) {
        if (tab !in tabs) {
            val at = active?.let { tabs.indexOf(it) + 1 } ?: tabs.size
            tabs = tabs.toMutableList().apply { add(at, tab) }
        }
        active = tab
        @Suppress("UNCHECKED_CAST")
        tab.onActivate(this, app as A)
    }

    /** Removes [tab]; when it was active, its neighbour becomes active. */
    fun close(tab: Tab<A>) {
        val index = tabs.indexOf(tab)
        if (index < 0) return
        tabs = tabs - tab
        if (active == tab) active = tabs.getOrNull(index.coerceAtMost(tabs.size - 1))
    }

    fun closeActive() {
        active?.let { close(it) }
    }

    fun closeAll() {
        tabs = emptyList()
        active = null
    }

    /** Puts [new] in the place of [old] (or opens it when [old] isn't open). */
    fun replace(old: Tab<A>, new: Tab<A>, app: App) {
        val index = tabs.indexOf(old)
        if (index < 0) {
            open(new, app)
            return
        }
        tabs = tabs.toMutableList().apply { set(index, new) }
        if (active == old) activate(new, app)
    }

    /** Shows [list] instead; the active tab stays active when it is in the list. */
    fun replaceAll(list: List<Tab<A>>, app: App) {
        tabs = list
        active?.let { if (it in list) activate(it, app) else active = null }
    }
}

fun <A : App> mutableTabs(tabs: List<Tab<A>> = emptyList(), content: (@Composable () -> Unit)? = null): MutableTabs<A> =
    MutableTabs(tabs, content)

fun <A : App> List<Tab<A>>.mutableTabs(): MutableTabs<A> = MutableTabs(this)
