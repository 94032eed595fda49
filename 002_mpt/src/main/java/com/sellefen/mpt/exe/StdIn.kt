package com.sellefen.mpt.exe

/**
 * Standard input emitter.
 */
object StdIn: CommandEmitter {
    override val label: String
        get() = "<stdin>"
    /**
     * Fixed id, the same for every use of this singleton emitter.
     */
    override val id: Int = -1 // hardcoded
}
