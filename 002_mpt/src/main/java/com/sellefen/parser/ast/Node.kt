package com.sellefen.parser.ast

/**
 * A node of a syntax tree. Leaves keep the text read from the source, together with the spaces and
 * comments before it, so the whole source can be written back from a tree.
 */
interface Node {
    /**
     * Where the node's text starts, after its leading spaces and comments.
     */
    val position: Position

    /**
     * Just after the node's last character.
     */
    val endPosition: Position

    /**
     * The text of the node without its leading spaces and comments.
     */
    val content: String

    /**
     * Appends the node's text to builder. The spaces and comments before the first leaf are
     * written only when withSpace is true; those inside the node always are. replace, given the
     * parent (null at the top) and a node, returns the node to write in its place.
     */
    fun textTo(builder: StringBuilder, withSpace: Boolean, replace: ((Node?, Node) -> Node)? = null)

    /**
     * The source text of the node, with its leading spaces and comments.
     */
    fun text(): String = StringBuilder().also { textTo(it, true) }.toString()

    /**
     * The source text of the node; a root drops the spaces and comments before it.
     */
    fun shortenText(root: Boolean = true): String = StringBuilder().also { textTo(it, !root) }.toString()
}

/**
 * A node made of other nodes; its text is theirs, in order.
 */
interface TreeNode : Node {
    val children: List<Node>

    // A child tree without children of its own, as an empty body, has no place and is passed over.
    override val position: Position
        get() = children.first { it !is TreeNode || it.children.isNotEmpty() }.position

    override val endPosition: Position
        get() = children.last { it !is TreeNode || it.children.isNotEmpty() }.endPosition

    override val content: String
        get() = shortenText()

    override fun textTo(builder: StringBuilder, withSpace: Boolean, replace: ((Node?, Node) -> Node)?) {
        var leading = !withSpace
        children.forEach { child ->
            val actual = replace?.invoke(this, child) ?: child
            // A replacement is written as it is; only the original nodes are searched further.
            actual.textTo(builder, !leading, if (actual === child) replace else null)
            if (actual !is TreeNode || actual.children.isNotEmpty()) leading = false
        }
    }
}

/**
 * A node that can be written in place of a reference, as a keyword or a reference itself.
 */
interface ReferenceNode : Node

/**
 * A leaf: one piece of source text with the spaces and comments read before it.
 */
open class TokenNode(
    override val position: Position,
    val previousSpace: String,
    override val content: String
) : Node {
    override val endPosition: Position
        get() = position + content

    override fun textTo(builder: StringBuilder, withSpace: Boolean, replace: ((Node?, Node) -> Node)?) {
        if (withSpace) builder.append(previousSpace)
        builder.append(content)
    }

    override fun toString() = content
}

/**
 * A token that is one of the language's keywords.
 */
class KeywordNode<out K : Keyword>(
    position: Position,
    previousSpace: String,
    val keyword: K
) : TokenNode(position, previousSpace, keyword.text), ReferenceNode

class IdentifierNode(position: Position, previousSpace: String, text: String) :
    TokenNode(position, previousSpace, text)

/**
 * The text of a literal as written in the source.
 */
class LiteralNode(position: Position, previousSpace: String, content: String) :
    TokenNode(position, previousSpace, content)

/**
 * Spaces and comments kept as a node of their own, as a script's first line.
 */
class SpaceAndCommentNode(position: Position, text: String) : TokenNode(position, "", text)

/**
 * A reserved word of a language.
 */
interface Keyword {
    val text: String
}

/**
 * A change to a source file: length characters at position are replaced by text.
 */
data class Edit(val position: Position, val length: Int, val text: String)
