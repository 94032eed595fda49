package com.sellefen.mpt.ui.license

/**
 * Stable, per-install identifier.
 */
public fun interface MachineFingerprint {
    /**
     * Must return the same value on every call for one install.
     */
    public fun get(): String
}
