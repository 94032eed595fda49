package com.sellefen.mpt.exe

/**
 * Stateless singleton element, visible only within this file.
 */
private object ReplaceBacktrack : ReplaceElement
