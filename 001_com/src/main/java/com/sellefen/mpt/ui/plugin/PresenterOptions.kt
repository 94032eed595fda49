/*
 * Holds options, a screen flag and an options callback that does nothing by default.
 */
package com.sellefen.mpt.ui.plugin

import com.sellefen.mpt.exe.value.StructureValue

data class PresenterOptions(
    val options: StructureValue,
    val screen: Boolean,
    val updater: (StructureValue) -> Unit = {},
)
