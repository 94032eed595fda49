package com.sellefen.mpt.ui.model

/**
 * Compile-time constant, inlined where read, so users must be recompiled after changes.
 */
const val serviceCountLimit = 3
