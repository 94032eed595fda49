/*
 * Host implementations of the file and path operations for the mpt interpreter. Each mpt* function
 * reads typed values from the named argument map with asString, asPath, asBoolean and similar
 * helpers. It then queries or changes the filesystem through FS, or computes a path with okio
 * Path, and wraps the result back into a Value; operations run only for their side effect return
 * NullValue. Errors go through executionFail, which carries the calling node when one is passed.
 * mptNewTmpPath can register a close handler on the context, so the generated path is deleted when
 * the context shuts down, not when the operation returns.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asPathList
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.getPathValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.lexer.Lexer
import com.sellefen.utilities.FS
import com.sellefen.utilities.appendText
import com.sellefen.utilities.exists
import com.sellefen.utilities.extension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.isFile
import com.sellefen.utilities.list
import com.sellefen.utilities.nameWithoutExtension
import java.nio.charset.Charset
import kotlin.random.Random
import okio.Path
import okio.Path.Companion.toPath

/**
 * Pool of characters for random temp names; newTmpFileName picks from it by index up to its size.
 */
val tmpCharacters = Lexer.digits + Lexer.lowercaseLetters

/**
 * Returns the directory that holds the source file of the calling node, so scripts can locate
 * files next to themselves; a path with no parent segment fails instead of returning an empty
 * path.
 */
suspend fun EvaluationContext.mptModulePath(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    (source.position.path.parent ?: executionFail("Can't find parent for path '${source.position.path}", source))
        .getValue()

/**
 * Always ends in executionFail, so its Nothing return type lets callers use it as the final
 * statement; each searched path gets its own line, or the message says no path was given.
 */
fun EvaluationContext.cantFindFileFail(source: TreeNode, name: String, paths: List<Path>): Nothing {
    buildString {
        append("Cant find the file '$name'")
        if (paths.isEmpty()) {
            append(" there is no path provided.")
        } else {
            append(" in paths:")
            paths.forEach {
                append("\n- '$it'")
            }
        }
    }.let { executionFail(it, source) }
}

/**
 * Searches the directories in list order and returns the first hit, so earlier entries shadow
 * later ones with the same file name.
 */
fun EvaluationContext.findFile(name: String, paths: List<Path>): Path? =
    paths.find { it.resolve(name).exists }?.resolve(name)

suspend fun EvaluationContext.mptFindFile(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val name = arguments.asString("name")
    val paths = arguments.asPathList("paths")
    // A found path becomes a Value and is returned; otherwise the failure lists every directory
    // that was searched.
    val return1 = findFile(name, paths)?.getValue()
    if (return1 != null) return return1
    cantFindFileFail(source, name, paths)
}

/**
 * Builds the executable search list: binPaths first, then for each call on the stack the directory
 * of its source file plus that directory's "bin". Each candidate then expands, in this order, to
 * its platform subdirectory, "common", and itself, keeping only entries that exist. For example,
 * module dir /m on platform "linux" contributes /m/linux, /m/common and /m.
 */
fun EvaluationContext.exePaths(source: TreeNode): List<Path> {
    val paths = mutableListOf<Path>()
    val platform = currentPlatform()
    val modulePaths = mutableListOf<Path>().also {
        it.addAll(binPaths)
        stack.stack.forEach { call ->
            call.source.position.path.parent?.also { path ->
                if (path.name != mptModuleName && !it.contains(path)) {
                    it.add(path)
                    it.add(path.resolve("bin"))
                }
            }
        }
    }
    modulePaths.forEach { modulePath ->
        modulePath.resolve(platform).also {
            if (it.exists) paths.add(it)
        }
        modulePath.resolve("common").also {
            if (it.exists) paths.add(it)
        }
        if (modulePath.exists) paths.add(modulePath)
    }
    return paths
}

suspend fun EvaluationContext.mptExePaths(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value = exePaths(source).getPathValue()

/**
 * Name is prefix, then six random characters, then extension, joined with no separator. The caller
 * must include any dot, as in prefix "out-" and extension ".txt" giving "out-k3x9a0.txt".
 */
fun newTmpFileName(prefix: String? = null, extension: String? = null) = buildString {
    prefix?.also { append(it) }
    repeat(6) { append(tmpCharacters[Random.nextInt(tmpCharacters.size)]) }
    extension?.also { append(it) }
}

/**
 * Only picks a name that does not exist yet and creates nothing on disk. The first candidate is
 * followed by up to ten retries, so the eleventh existing candidate triggers the failure.
 */
fun ExecutionContext.newTmpPath(prefix: String? = null, extension: String? = null, root: Path = tmpPath): Path {
    var counter = 0
    var path = root.resolve(newTmpFileName(prefix, extension))
    while (path.exists) {
        if (counter >= 10) executionFail("Can't create a new non existing tmp path (tried $counter times)")
        path = root.resolve(newTmpFileName(prefix, extension))
        counter++
    }
    return path
}

suspend fun ExecutionContext.mptNewTmpPath(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    // Prefix and extension are optional; when absent, nothing is added on that side of the random
    // part.
    val prefix = arguments["prefix"]?.asStringOrNull
    val extension = arguments["extension"]?.asStringOrNull
    val deleteOnExit = arguments.asBoolean("deleteOnExit")
    val parent = arguments.asPath("parent")
    val tmp = newTmpPath(prefix, extension, parent).also {
        // Copies the path into a local so the close handler and the event messages refer to this
        // exact path.
        val path = it
        infoEvent(EventFlag.TmpPath) { "Generating tmp path '$path'" }
        // Deletion needs both the per-call request and the context-wide deleteTmpPaths switch.
        // Deletion is recursive, so a directory later created at this path is removed with its
        // contents.
        if (deleteOnExit && deleteTmpPaths) {
            registerCloseHandler {
                FS.deleteRecursively(path)
                infoEvent(EventFlag.TmpPath) { "Deleted tmp path '$path'" }
            }
        }
    }
    return tmp.getValue()
}

suspend fun EvaluationContext.mptFileExists(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").exists.getValue()

suspend fun ExecutionContext.mptIsDirectory(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").isDirectory().getValue()

suspend fun ExecutionContext.mptIsFile(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").isFile().getValue()

/**
 * A size the metadata does not report becomes 0.
 */
suspend fun ExecutionContext.mptFileSize(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    FS.metadata(arguments.asPath("path")).size?.toInt()?.getValue() ?: 0.getValue()

suspend fun ExecutionContext.mptWriteText(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val target = arguments.asPath("target")
    val content = arguments.asString("content")
    val overwrite = arguments.asBoolean("overwrite")
    // Refuses an existing target unless overwrite is set; when allowed, the new UTF-8 content
    // replaces what the file held.
    if (target.exists && !overwrite) executionFail("Can't write to '$target', it already exist")
    FS.write(target) {
        writeUtf8(content)
    }
    return NullValue
}

suspend fun ExecutionContext.mptAppendText(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val target = arguments.asPath("target")
    val content = arguments.asString("content")
    // Unlike write, append has no existence or overwrite check.
    target.appendText(content)
    return NullValue
}

suspend fun EvaluationContext.mptReadText(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val file = arguments.asPath("source")
    val charset = arguments.asString("charset")
    val default = arguments["default"]?.asStringOrNull
    // Any failure falls back to the default when one is given, including a missing file or an
    // unknown charset name, since Charset.forName throws inside runCatching; without a default it
    // fails.
    return runCatching {
        FS.read(file) { readString(Charset.forName(charset)) }.getValue()
    }.getOrElse {
        default?.getValue() ?: executionFail("Can't read file '$file'", source)
    }
}

suspend fun ExecutionContext.mptConcatenate(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val sources = arguments.asPathList("sources")
    val target = arguments.asPath("target")
    val overwrite = arguments.asBoolean("overwrite")
    if (target.exists && !overwrite) executionFail("Can't concatenate to '$target', it already exist")
    // Every source is read fully into memory before the target is opened, so a target that is also
    // one of the sources is read before it is replaced.
    val sourceBuffers = sources.map { FS.read(it) { readByteArray() } }
    // The buffer size is the sum of all source sizes. Sources of 3 and 5 bytes give an 8-byte
    // buffer, with the second copied starting at offset 3.
    val buffer = ByteArray(sourceBuffers.fold(0) { a, c -> a + c.size })
    var index = 0
    sourceBuffers.forEach {
        it.copyInto(buffer, index)
        index += it.size
    }
    FS.write(target) {
        write(buffer)
    }
    return NullValue
}

suspend fun ExecutionContext.mptCopyFile(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val sourceArgument = arguments.asPath("source")
    val target = arguments.asPath("target")
    val overwrite = arguments.asBoolean("overwrite")
    if (target.exists && !overwrite) executionFail("Can't copy to '$target', it already exist")
    FS.copy(sourceArgument, target)
    return NullValue
}

suspend fun ExecutionContext.mptMoveFile(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val sourceArgument = arguments.asPath("source")
    val target = arguments.asPath("target")
    val overwrite = arguments.asBoolean("overwrite")
    // With overwrite, an existing target is deleted first and the source is then moved into its
    // place.
    if (target.exists) if (!overwrite) executionFail("Can't move to '$target', it already exist") else FS.delete(target, false)
    FS.atomicMove(sourceArgument, target)
    return NullValue
}

suspend fun ExecutionContext.mptDeleteFile(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    val recursively = arguments.asBoolean("recursively")
    val mustExists = arguments.asBoolean("mustExists")
    // mustExists turns a missing path into an explicit failure message before any delete is
    // attempted.
    if (mustExists && !path.exists) executionFail("Can't delete '$path', it doesn't exist")
    if (recursively) {
        FS.deleteRecursively(path)
    } else {
        FS.delete(path)
    }
    return NullValue
}

suspend fun ExecutionContext.mptCreateDirectory(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    val createParents = arguments.asBoolean("createParents")
    val mustNotExist = arguments.asBoolean("mustNotExist")
    if (mustNotExist && path.exists) executionFail("Can't create directory '$path', it already exist")
    // A path with no parent segment fails on either branch, with a different message depending on
    // createParents.
    val parent = path.parent
    if (!createParents && parent == null)
        executionFail("Can't create directory '$path', parent directory doesn't exist")
    // The parent-is-a-directory check runs only without createParents; createDirectories builds
    // any missing ancestors itself.
    if (parent == null || (!createParents && !FS.metadata(parent).isDirectory)) executionFail("Can't create directory '$path', parent isn't a directory")
    if (createParents) {
        FS.createDirectories(path)
    } else {
        FS.createDirectory(path)
    }
    return NullValue
}

suspend fun ExecutionContext.mptListFiles(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    // Filter is optional; when absent, a null regex is passed to list.
    val regex = arguments["filter"]?.asStringOrNull?.toRegex()
    return path.list(regex).toList().getPathValue()
}

suspend fun ExecutionContext.mptListFilesRecursively(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    val regex = arguments["filter"]?.asStringOrNull?.toRegex()
    val action = arguments.asOperation("action")
    // The filter must match the whole file name, not the full path. The action runs once per
    // matching entry with that path as its only value.
    FS.listRecursively(path).forEach { file ->
        if (regex == null || regex.matchEntire(file.name) != null) action.runWithValues(this, operation, listOf(file.getValue()))
    }
    return NullValue
}

suspend fun EvaluationContext.mptIsPathAbsolute(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").isAbsolute.getValue()

suspend fun EvaluationContext.mptPathRelativeTo(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("source")
    val reference = arguments.asPath("reference")
    val current = arguments.asPath("current")
    // Relative inputs are first anchored at current. For example, source "b/c", reference "b" and
    // current "/a" become "/a/b/c" relative to "/a/b", giving "c".
    val absolutePath = if (!path.isAbsolute) current.resolve(path) else path
    val absoluteReference = if (!reference.isAbsolute) current.resolve(reference) else reference
    return absolutePath.relativeTo(absoluteReference).getValue()
}

suspend fun EvaluationContext.mptPathExtension(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    val dot = arguments.asBoolean("dot")
    val longest = arguments.asBoolean("longest")
    val fileName = path.name
    // longest takes everything from the first dot, otherwise from the last one. For "x.tar.gz"
    // this gives "tar.gz" or "gz", with a leading dot when dot is set. A name without a dot gives
    // "".
    val extensionIndex = if (longest) fileName.indexOf(".") else fileName.lastIndexOf(".")
    val extension = if (extensionIndex == -1) "" else fileName.substring(extensionIndex).drop(if (dot) 0 else 1)
    return extension.getValue()
}

suspend fun EvaluationContext.mptPathBasename(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").nameWithoutExtension.getValue()

suspend fun EvaluationContext.mptPathName(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").name.getValue()

suspend fun EvaluationContext.mptPathParent(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value =
    arguments.asPath("path").parent?.getValue() ?: "".getPathValue()

suspend fun EvaluationContext.mptResolvePath(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val path = arguments.asPath("path")
    // Each part defaults to the matching part of path. Base name and extension are concatenated
    // directly, so an extension argument such as ".md" must carry its own dot.
    val parent = arguments["parent"]?.asPathOrNull ?: path.parent ?: "".toPath()
    val name = arguments["baseName"]?.asStringOrNull ?: path.nameWithoutExtension
    val extension = arguments["extension"]?.asStringOrNull ?: if (path.name.contains(".")) path.extension else ""
    val fullName = "$name$extension"
    return parent.resolve(fullName).getValue()
}
