/*
 * Lists three access levels, ordered from most closed to most open.
 */
package com.sellefen.mpt.model.parser

enum class Visibility {
    Private,
    Protected,
    Public
}
