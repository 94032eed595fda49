package com.sellefen.diagram

/** The modifier keys held down at the last key event. */
data class KeyboardModifiers(
    val shift: Boolean = false,
    val ctrl: Boolean = false,
    val alt: Boolean = false,
    val meta: Boolean = false,
)
