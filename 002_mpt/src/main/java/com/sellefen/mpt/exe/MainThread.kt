/*
 * Fixed emitter identity for the main thread: id 0, label "<main>".
 */
package com.sellefen.mpt.exe

object MainThread : CommandEmitter {
  override val id: Int = 0
  override val label: String
    get() = "<main>"
}
