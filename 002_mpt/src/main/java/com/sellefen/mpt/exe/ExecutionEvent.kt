package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

/**
 * Every event carries the source position and stack depth it was emitted at.
 */
sealed interface ExecutionEvent {
    val position: Position
    val depth: Int
}
