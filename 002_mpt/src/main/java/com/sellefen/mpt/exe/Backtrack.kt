package com.sellefen.mpt.exe

/**
 * Represents an element we must backtrack to
 */
internal object Backtrack : SearchedElement
