package com.sellefen.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode
import okio.Path

/**
 * A source file and its text.
 */
open class FileUnit(val path: Path, val content: String) {
    open val name: String
        get() = path.name
}

/**
 * A unit once parsed: the parser keeps its errors, and model is null when parsing failed.
 */
open class ParsedUnit<P : Parser, M>(open val unit: FileUnit, val parser: P, val model: M?) {
    val path: Path
        get() = unit.path

    open val name: String
        get() = unit.name

    val errors: List<ParsingError>
        get() = parser.lexer.errors
}

/**
 * A node with the file it comes from and the tree nodes above it, outermost first.
 */
class LocatedNode<out T : Node>(val path: Path, val node: T, val parents: List<TreeNode>) {
    constructor(unit: FileUnit, node: T, parents: List<TreeNode>) : this(unit.path, node, parents)

    constructor(unit: ParsedUnit<*, *>, node: T, parents: List<TreeNode>) : this(unit.path, node, parents)

    constructor(position: Position, node: T, parents: List<TreeNode>) : this(position.path, node, parents)
}

/**
 * Calls visitor on this node and on every node below it, in source order, each time with the tree
 * nodes above it (outermost first). The list is the one the walk works on: copy it to keep it.
 */
fun Node.walkWithContext(parents: MutableList<TreeNode>? = null, visitor: (List<TreeNode>, Node) -> Unit) {
    val current = parents ?: mutableListOf()
    visitor(current, this)
    if (this is TreeNode) {
        current.add(this)
        try {
            for (child in children) {
                child.walkWithContext(current, visitor)
            }
        } finally {
            current.removeAt(current.lastIndex)
        }
    }
}
