/*
 * Describes a file pick limited to extensions, and onSelect receives the chosen path.
 */
package com.sellefen.mpt.ui.model

import okio.Path

data class FilePicker(
    val extensions: List<String>,
    val initialDirectory: Path? = null,
    val onSelect: (MuiApp, Path) -> Unit,
) : Picker
