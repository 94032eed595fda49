/*
 * Adapts a ContentElement into an editor model whose CodeState is built from the element's
 * content. Saving writes through a PathTextModel and returns that model, while this one only
 * commits its own change tracking.
 */
package com.sellefen.mpt.ui.model.code

import com.sellefen.mpt.ui.project.extension

import mui.ContentElement
import mui.TextModel

import okio.Path

data class ContentTextModel(
    val content: ContentElement,
    val syntaxHighlighter: SyntaxHighlighter? = null,
    override val readOnly: Boolean = false,
) : TextEditorModel {

    override val code = CodeState(content.content, syntaxHighlighter)
    override val path: Path? = content.path
    override val name: String = content.name
    override val extension: String = content.extension

    override val model: TextModel
        get() = TextModel(
            content.path,
            content.name,
            content.extension,
            false,
            code.code
        )

    override val canBeSaved: Boolean
        get() = super.canBeSaved && path != null

    override fun save(): TextEditorModel {
        val path = content.path ?: return this
        val saved = PathTextModel(path, code.code, syntaxHighlighter).save()
        // Changes are committed only after the write returns, so if the save throws they stay
        // pending.
        code.commitChanges()
        return saved
    }

    override fun saveAs(path: Path): TextEditorModel {
        // Unlike save, this does not commit changes on the current state.
        return PathTextModel(path, code.code, syntaxHighlighter).save()
    }

}
