/*
 * Predicate that accepts only service run tabs, whatever value it is given.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.ui.tab.ServiceRunTab

internal val ServiceRunFilter : (Any?) -> Boolean = { it is ServiceRunTab }
