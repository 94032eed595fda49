package com.sellefen.mpt.ui.view

/**
 * Applies the [contentType] selector to the entry of [items] at the given index.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Null entries reach contentType unchanged, so the selector must accept null.
        val type = this.items[index]
        return contentType(type)
    }
}
