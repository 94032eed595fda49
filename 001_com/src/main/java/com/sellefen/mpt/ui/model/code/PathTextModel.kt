/*
 * Ties a file path to an editable CodeState seeded from initialContent; saving writes the current
 * code to that path and commits the state's changes.
 */
package com.sellefen.mpt.ui.model.code

import com.sellefen.utilities.getExtension
import com.sellefen.utilities.writeText
import mui.TextModel
import okio.Path

data class PathTextModel(
    override val path: Path,
    val initialContent: String,
    val syntaxHighlighter: SyntaxHighlighter? = null,
    override val readOnly: Boolean = false,
): TextEditorModel {
    override val code = CodeState(initialContent, syntaxHighlighter)
    override val name = path.name
    override val extension = path.getExtension()
    override val model get() = TextModel(path, name, extension, false, code.code)
    /**
     * Equality ignores content and settings: two models with the same path are equal.
     */
    override fun equals(other: Any?) = other is PathTextModel && path == other.path
    override fun hashCode() = path.hashCode()
    override fun saveAs(path: Path): TextEditorModel =
        PathTextModel(path, code.code, syntaxHighlighter, readOnly).save()
    /**
     * Changes are committed only after writeText returns, so a write that throws leaves them
     * uncommitted.
     */
    override fun save(): TextEditorModel = apply {
        path.writeText(code.code)
        code.commitChanges()
    }
}
