package com.sellefen.mpt.ui.util

import com.sellefen.mpt.exe.hosted.Env
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.ui.appResourcePath
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.project.collectElements
import com.sellefen.mpt.ui.project.label
import com.sellefen.parser.Severity
import com.sellefen.utilities.homeDirectory
import mui.Element
import mui.Position
import mui.Project
import mui.ShortcutDescription
import okio.Path
import okio.Path.Companion.toPath

val ShortcutDescription.actualKey get() = key[0]

val Severity.level
    get() = when (this) {
        Severity.Hint -> 0
        Severity.Information -> 1
        Severity.Warning -> 2
        Severity.Severe -> 3
    }

fun com.sellefen.parser.ast.Position.toPosition() = Position(path, line, column)

val staticVariables: Map<String, Path> = mapOf(
    "APP" to appResourcePath.shortPath(),
    "USER" to homeDirectory.shortPath(),
)
val variablePattern = Regex("""\$([a-zA-Z_]+)""")

/**
 * A relative path is resolved against the reference's directory; with no reference or parent it is
 * returned as given.
 */
fun String.resolvePath(app: MuiApp, reference: Path?): Path {
    val path2 = this.toPath()
    return if (path2.isAbsolute) path2
    else if (startsWith("$")) path2.expandAppVariables(app.resourceSets)
    else reference?.parent?.resolve(path2) ?: path2
}

fun String.expandAppVariables(resourceSets: Map<String, Path>): String {
    val variables = resourceSets.toMap()
    // Unknown variables are left untouched
    return variablePattern.replace(this) { matchResult ->
        val k = matchResult.groupValues[1].uppercase()
        variables[k]?.toString() ?: matchResult.value
    }
}

fun Path.expandAppVariables(resourceSets: Map<String, Path>): Path {
    return toString().expandAppVariables(resourceSets).toPath()
}

fun String.foldAppVariables(resourceSets: Map<String, Path>): String {
    // Longer paths are folded first, so with APP=/a/b/c and USER=/a/b, "/a/b/c/x" becomes "$APP/x"
    // rather than "$USER/c/x".
    return resourceSets.toList().sortedByDescending { it.second.segments.size }
        .fold(this) { acc, (name, path) ->
            acc.replace(Regex(Regex.escape(path.toString()) + """(?=[/\\]|$)""")) { "$$name" }
        }
}

fun Path.foldAppVariables(resourceSets: Map<String, Path>): Path {
    return toString().foldAppVariables(resourceSets).toPath()
}

fun Project.collectProjects(extensions: List<String>? = null): Map<Project, List<Element>> =
    buildMap { collectProjects(extensions, this) }

private fun Project.collectProjects(extensions: List<String>? = null, result: MutableMap<Project, List<Element>>) {
    // The entry is stored before descending, so a project reached again through nested projects is
    // not collected a second time.
    result[this] = collectElements(extensions)
    elements
        .filterIsInstance<Project>()
        .filterNot { result.containsKey(it) }
        .onEach { it.collectProjects(extensions, result) }
}

// Prefers the label of a project holding exactly the given elements, else lists covering projects and leftover elements
fun name(elements: List<Element>, extensions: List<String>?, project: Project?): String {
    if (elements.isEmpty()) return "project"
    val projects = project?.collectProjects(extensions) ?: emptyMap()
    val projects2 = projects
        .filterValues { it.isNotEmpty() && it.all(elements::contains) && elements.all(it::contains) }
    return if (projects2.isNotEmpty()) projects2.keys.first().label
    else {
        val projects3 = projects
            .filterNot { (project, _) -> project in projects2 }
            .filterValues { it.isNotEmpty() && it.all(elements::contains) }
        // Elements already covered by a listed project are dropped so they are not named twice.
        val elements1 = (elements - projects3.values.flatten().toSet())
        (projects3.keys.map(Project::name) + elements1.map(Element::label)).joinToString()
    }
}

/**
 * If the variable is unset, the directory falls back to one under the current working directory.
 */
fun appConfigurationDirectory(shortAppName: String, platform: String = currentPlatform()): Path =
    when (platform) {
        "macosx_arm_64", "macosx_x86_64" -> (Env.get("HOME") ?: ".").toPath() / "Library/Application Support/$shortAppName"
        "windows_arm_64", "windows_x86_64" -> (Env.get("LOCALAPPDATA") ?: ".").toPath() / shortAppName
        else -> (Env.get("HOME") ?: ".").toPath() / ".$shortAppName"
    }

fun <T> cartesianProduct(lists: List<List<T>>): List<List<T>> {
    // An empty input yields no combinations, and any empty inner list also empties the result;
    // [[1,2],[3]] gives [[1,3],[2,3]].
    if (lists.isEmpty()) return emptyList()

    return lists.fold(listOf(listOf())) { acc, list ->
        acc.flatMap { accList -> list.map { accList + it } }
    }
}

/**
 * If the short-path lookup fails, the path is kept unchanged.
 */
internal fun Path.shortPath(): Path =
    if (currentPlatform().startsWith("windows")) runCatching { WindowsShortPath.getShortPath(this) }
        .getOrDefault(this)
    else this
