package com.sellefen.mpt.ui.model.code

/**
 * Describes a single splice applied to source text.
 *
 * The region between [start] and [oldEnd] was replaced by a new region ending at [newEnd].
 */
data class TextEdit(val start: Int, val oldEnd: Int, val newEnd: Int)
