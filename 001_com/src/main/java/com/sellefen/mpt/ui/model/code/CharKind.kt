/*
 * Names the three character classes that Char.kind assigns to characters.
 */
package com.sellefen.mpt.ui.model.code

internal enum class CharKind { Word, Space, Symbol }
