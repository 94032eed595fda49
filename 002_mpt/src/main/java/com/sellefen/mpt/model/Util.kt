/*
 * Shared helpers for the MPT model: a placeholder operation for names that fail to resolve,
 * mapping test names to test files, building qualified names from the chain of enclosing tree
 * nodes, recursive tree walks, parsing one expression from text, and reading module search paths
 * from the environment. The two context walks push each TreeNode onto one shared mutable parents
 * list before visiting its children and pop it afterwards, so callbacks see ancestors in
 * root-to-leaf order. The name builders take such ancestor lists and turn them into dotted,
 * module-qualified strings.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.exe.hosted.Env
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.IfExpression
import com.sellefen.mpt.model.parser.Included
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationDeclarationBuilder
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.readExpression
import com.sellefen.parser.LocatedNode
import com.sellefen.parser.ParsingException
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.input.StringInput
import com.sellefen.parser.lexer.Lexer
import com.sellefen.utilities.readText

import okio.Path
import okio.Path.Companion.toPath

private val fakeOperationPosition =
    Position(
        "<unresolved>".toPath(), // Non existing file
        0, 0, 0
    )

/**
 * Placeholder operation with no return type and an empty hosted body, located at offset zero in a
 * nonexistent "<unresolved>" file.
 */
val unresolvedDummyOperation: OperationDeclaration =
    OperationDeclarationBuilder(ModuleBuilderImpl("<unresolved>", "")).apply {
        name = Name(
            IdentifierNode(
                fakeOperationPosition,
                "", "<unresolved>"
            )
        )
        returnType = null
        body = Hosted(emptyList())
    }.build()

/**
 * Matches a whole name of the form module::tests_name. Group 1 is the module, which may itself
 * contain "::", and group 3 is the test; "a::b::tests_run" gives "a::b" and "run".
 */
private val testNameRegex = Regex("([a-zA-Z0-9_:]+)(::tests_)([a-zA-Z0-9_]+)")

/**
 * Separator for splitting MPT_MODULE: ";" when the platform string contains "windows", otherwise
 * ":".
 */
private val pathSeparator = if (currentPlatform().contains("windows")) ";" else ":"

/**
 * @return (module)::tests_(name)
 */
private fun decodeTestName(name: String): Pair<String, String>? =
    testNameRegex.matchEntire(name)?.run { groupValues[1] to groupValues[3] }

/**
 * Yields null if the name is not a test name, the module is not parsed, or its path has no parent;
 * otherwise "m::tests_x" with the module at /src/m.mpt gives /src/tests/x.mpt.
 */
fun MptParserContext.resolveTestPath(name: String) =
    decodeTestName(name)?.let { (module, test) ->
        parsedModule(module)?.unit?.path?.parent?.resolve("tests/$test.mpt")
    }

fun mptUnit(path: Path, content: String = path.readText()) = MptUnit(path, content)

/**
 * Modules add "name::", declarations and control statements add "name." or "id.", and other nodes
 * add nothing. An if expression also records whether its then branch is among the parents, so its
 * two branches get distinct prefixes. Because the IfExpression case is listed first, it wins for
 * any node that is also a ControlStatement. Parents [module m, declaration f] with name x give
 * "m::f.x".
 */
fun buildFullName(parents: List<TreeNode>, name: String) =
    buildString {
        parents.forEach {
            when (it) {
                is Module -> append("${it.name.name()}::")
                is Declaration -> append("${it.name.name()}.")
                is IfExpression -> append("${it.id}[${it.then in parents}].")
                is ControlStatement -> append("${it.id}.")
            }
        }
        append(name)
    }

/**
 * (parent name.)*element.name.name()
 */
fun buildInternalName(parents: List<TreeNode>, element: Named) =
    buildString {
        parents.forEach {
            when (it) {
                is Module -> append("${it.name.name()}::")
                is Declaration -> append("${it.name.name()}.")
                is IfExpression -> append("${it.id}[${it.then in parents}].")
                is ControlStatement -> append("${it.id}.")
                is FieldOrParameter -> append("${it.name.name()}.")
            }
        }
        // Adds a marker before the element's own name so that same-named elements stay distinct:
        // field literals get their position's character, for expressions their id, and included
        // elements an underscore plus their file name.
        when(element) {
            is FieldLiteral -> append("field${element.position.character}")
            is ForExpression -> append(element.id)
            is Included -> append("_${element.position.path.name}")
        }
        append(element.name.name())
    }

/**
 * Returns the first element that is an S, typed as S, or null if there is none.
 */
inline fun <reified S> Collection<Any>.firstIsInstanceOrNull() =
    firstNotNullOfOrNull {
        if (it is S) it else null
    }


inline fun <reified S> Collection<Any>.lastIsInstanceOrNull() =
    findLast { it is S } as S?

fun <T: Named> LocatedNode<T>.fullName(): String = buildFullName(parents, node.name.name())

fun Node.walkNamedWithContext(parents: MutableList<TreeNode> = mutableListOf(), block: (List<TreeNode>, Named) -> Unit) {
    if (this is Named) {
        block(parents, this)
    }
    // The list is restored when the call returns. The block receives the live list, so it must
    // copy it to keep a snapshot.
    if (this is TreeNode) {
        parents += this
        children.forEach { it.walkNamedWithContext(parents, block) }
        parents.removeAt(parents.size - 1)
    }
}

fun Node.walkReferenceWithContext(
    parents: MutableList<TreeNode> = mutableListOf(),
    block: (parents: List<TreeNode>, reference: Reference) -> Unit,
) {
    if (this is Reference) {
        block(parents, this)
    }
    if (this is TreeNode) {
        parents += this
        children.forEach { it.walkReferenceWithContext(parents, block) }
        parents.removeAt(parents.lastIndex)
    }
}

/**
 * Given context free callback, always deterministic
 */
fun Node.walk(childrenFirst: Boolean = false, block: (TreeNode) -> Unit) {
    if (this is TreeNode) {
        if (!childrenFirst) {
            block(this)
        }
        children.forEach { it.walk(childrenFirst, block) }
        if (childrenFirst) {
            block(this)
        }
    }
}

/**
 * Searches in pre-order and stops at the first node that matches.
 */
fun Node.any(predicate: (Node) -> Boolean): Boolean =
    if (this is TreeNode) {
        predicate(this) || children.any { it.any(predicate) }
    } else {
        predicate(this)
    }

fun Node.none(predicate: (Node) -> Boolean): Boolean =
    if (this is TreeNode) {
        !predicate(this) && children.all { it.none(predicate) }
    } else {
        !predicate(this)
    }

fun parseExpression(expression: String, source: Path, line: Int = 1, column: Int = 1): Expression {
    val parser = MptParser(StringInput(source, expression, line, column))
    val e = parser.readExpression()
    // Any leftover text other than line feeds is an error spanning from the current position to
    // the end of that text.
    val rest = parser.tokenNotWith(Lexer.lineFeeds)
    if (!rest.isNullOrBlank()) {
        throw ParsingException(parser.position, parser.position + rest, "Unexpected input '$rest'")
    }
    return e
}

/**
 * Read anew on each access; an unset variable gives an empty list.
 */
val modulePathFromEnv: List<Path> get() =
    Env.get("MPT_MODULE")?.split(pathSeparator)?.map { it.toPath() } ?: listOf()
