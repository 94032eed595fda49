/*
 * Single-file picker with default title, no filter, no start directory.
 */
package com.sellefen.mpt.ui.model

suspend fun MuiApp.resumeSingleFilePicker() = singleFilePicker(null, null, null)
