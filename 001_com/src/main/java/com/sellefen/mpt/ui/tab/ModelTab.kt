package com.sellefen.mpt.ui.tab

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.tab.Tab
import mui.Item
import okio.Path

/**
 * A center tab that shows a model (a file, an editor model or a run), opened from [item] when it
 * came from a tree.
 */
interface ModelTab : Tab<MuiApp> {
    val model: Any
    val item: Item?
    val path: Path?

    /** A new model starts the view afresh. */
    override val key: Any get() = model
}
