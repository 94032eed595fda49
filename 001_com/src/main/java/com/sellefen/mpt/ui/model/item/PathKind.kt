/*
 * Tells whether a path is absent, a directory or a file.
 */
package com.sellefen.mpt.ui.model.item

enum class PathKind {
    Missing, Directory, File
}
