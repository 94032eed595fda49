/*
 * Sealed source of commands, identified by an integer id and a label.
 */
package com.sellefen.mpt.exe

sealed interface CommandEmitter {
    val id: Int
    val label: String
}
