/*
 * Turns a position into its last two path segments plus its line, e.g. "exe/Event.kt:12".
 */
package com.sellefen.mpt.exe

import com.sellefen.parser.ast.Position

val Position.label: String get() = path.segments.takeLast(2).joinToString("/")+":$line"
