/*
 * Contract for an open text document; dirty and savable flags derive from code.contentChanged, and
 * saving returns a model.
 */
package com.sellefen.mpt.ui.model.code

import mui.TextModel
import okio.Path

sealed interface TextEditorModel {

    val model: TextModel
    val path: Path?
    val name: String
    val extension: String
    val readOnly: Boolean

    val contentChanged: Boolean get() = code.contentChanged
    val canBeSaved: Boolean get() = contentChanged

    val code: CodeState

    fun save(): TextEditorModel
    fun saveAs(path: Path): TextEditorModel
}
