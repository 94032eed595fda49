package com.sellefen.mpt.exe

/**
 * Stateless singleton element marking the end of a searched subtree.
 */
internal object ReplaceBacktrack : ReplaceElement
