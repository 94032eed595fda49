/*
 * Builds the text edits for renaming a declaration: one edit over the declaration's own name and
 * one for each reference whose shortened text contains the old name. Modules are rejected with a
 * RefactoringException. The combined edits are sorted by file path, then by line.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.Named
import com.sellefen.parser.RefactoringException
import com.sellefen.parser.ast.Edit

fun MptParserContext.rename(named: Named, newName: String): List<Edit> {
    if (named is Module) throw RefactoringException(named.name.position, named.name.text().length, "Can't rename modules")
    val oldName = named.name.name()
    // The edit replaces exactly the old name's length at the declaration's name position.
    val declarationEdit = Edit(named.name.position, oldName.length, newName)
    return (listOf(declarationEdit) + referencesForDeclaration(named).map {
        val text = it.shortenText()
        // Only the last occurrence of the old name in each reference is replaced, and references
        // whose text lacks it produce no edit.
        val i = text.lastIndexOf(oldName)
        // Each edit spans the whole shortened reference text; for example, renaming foo to bar
        // turns "a.foo" into "a.bar".
        if (i >= 0) Edit(
            it.position,
            text.length,
            text.substring(0, i) + newName + text.substring(i + oldName.length)
        ) else null
    }
            .filterNotNull())
            .sortedWith(Comparator { edit1, edit2 ->
                val result = edit1.position.path.compareTo(edit2.position.path)
                // Edits with the same path and line keep their list order because sortedWith is
                // stable; columns are not compared.
                if (result != 0) result
                else edit1.position.line.compareTo(edit2.position.line)
            })
}
