/*
 * Derives a string key for GUI nodes: an explicit id when present, otherwise a hex hash of the
 * node's class name and a chosen set of its properties. Nodes with the same type and equal hashed
 * properties therefore share a key.
 */
package com.sellefen.mpt.ui.view.gui

import gui.Box
import gui.Button
import gui.Column
import gui.Data
import gui.DropDown
import gui.Icon
import gui.Node
import gui.Row
import gui.Scrollable
import gui.Spacer
import gui.Split
import gui.Text
import gui.TextField

val Node?.key: String
    get() {
        return when {
            this == null -> "<null>"
            id != null -> id!!
            else -> getFingerprint(this)
        }
    }

// Hashes the non-null values into a hex string, starting from 7 with a factor of 31
@OptIn(ExperimentalStdlibApi::class)
private fun fingerprint(vararg values: Any?): String {
    // Nulls are dropped before hashing, so a null property and an absent one give the same result;
    // for two values a and b the hash is (7*31 + a.hashCode())*31 + b.hashCode().
    return values
        .filterNotNull()
        .fold(7L) { acc, v -> acc * 31 + v.hashCode() }
        .toHexString()
}

/**
 * Children are not hashed, except for Scrollable, whose child's fingerprint is folded in
 * recursively.
 */
private fun getFingerprint(node: Node): String = when (node) {
    is Box        -> fingerprint(node::class.simpleName, node.modifier, node.alignment)
    is Column     -> fingerprint(node::class.simpleName, node.modifier, node.alignment, node.arrangement)
    is Row        -> fingerprint(node::class.simpleName, node.modifier, node.alignment, node.arrangement)
    is Data       -> fingerprint(node::class.simpleName, node.modifier)
    is DropDown   -> fingerprint(node::class.simpleName, node.modifier, node.onChange, node.editable)
    is Button     -> fingerprint(node::class.simpleName, node.modifier, node.onClick)
    is TextField  -> fingerprint(node::class.simpleName, node.modifier, node.onChange)
    is Text       -> fingerprint(node::class.simpleName, node.modifier)
    is Icon       -> fingerprint(node::class.simpleName, node.modifier, node.icon, node.width, node.height)
    is Scrollable -> fingerprint(node::class.simpleName, node.modifier, getFingerprint(node.child))
    is Spacer     -> fingerprint(node::class.simpleName, node.modifier)
    is Split      -> fingerprint(node::class.simpleName, node.modifier, node.weights, node.vertical)
}
