/*
 * A key selector that ignores its item and always returns null.
 */
package com.sellefen.mpt.ui.view

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
