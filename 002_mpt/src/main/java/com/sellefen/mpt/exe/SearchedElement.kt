package com.sellefen.mpt.exe

/**
 * Describes a value searched within contexts.
 */
internal sealed interface SearchedElement
