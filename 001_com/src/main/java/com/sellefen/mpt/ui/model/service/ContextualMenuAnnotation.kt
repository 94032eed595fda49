/*
 * Pairs a menu element with a kind and an optional position and reference list.
 */
package com.sellefen.mpt.ui.model.service

import mui.MenuElement

data class ContextualMenuAnnotation(
    val menu: MenuElement,
    val kind: String,
    val position: String?,
    val reference: List<String>?
)
