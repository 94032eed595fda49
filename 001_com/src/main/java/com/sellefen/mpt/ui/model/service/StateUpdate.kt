/*
 * Stores an annotation's default value through mpt.updateValue, passing the declaration as a tree
 * node and the value's own type.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.parser.ast.TreeNode

internal suspend fun Services.updateStateValue(annotation: AnnotationDeclaration, defaultValue: Value) =
    mpt.updateValue(annotation as TreeNode, defaultValue, defaultValue.type)
