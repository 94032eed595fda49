/*
 * Groups a menu, position, reference and separator-before/after settings, each held as a Value.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.Value

data class MenuBarAnnotation(
    val menu: Value,
    val position: Value,
    val reference: Value,
    val separatorBefore: Value,
    val separatorAfter: Value,
)
