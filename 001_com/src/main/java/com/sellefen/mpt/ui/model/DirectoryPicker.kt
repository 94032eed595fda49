/*
 * Describes a directory pick, and onSelect receives the app and chosen path.
 */
package com.sellefen.mpt.ui.model

import okio.Path

data class DirectoryPicker(
    val initialDirectory: Path? = null,
    val onSelect: (MuiApp, Path) -> Unit,
) : Picker
