package com.sellefen.mpt.ui.view

/**
 * Applies the [key] selector to the entry of [items] at the given index.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items; otherwise List.get throws IndexOutOfBoundsException.
        val keep = this.items[index]
        return key(keep)
    }
}
