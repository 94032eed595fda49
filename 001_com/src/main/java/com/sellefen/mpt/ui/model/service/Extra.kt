/*
 * Collects service-facing data from a parsed model. It scans parsed units that have no severe
 * error for annotated constants and declarations, and turns their values into resource sets,
 * environments or caller-defined results. Resource sets and environments are ordered so that each
 * one follows the one it names as "after". Environment paths are expanded against a name-to-path
 * map shaped like the one findResourceSets returns. Other helpers map concatenated line numbers
 * back to files, build project trees filtered by extension, and derive labels, availability and
 * background colours for services and runs.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.ui.graphics.Color
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.project.available
import com.sellefen.mpt.ui.project.isEquivalent
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.parser.Severity
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.utilities.extension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.list
import com.sellefen.utilities.readText
import mui.Element
import mui.Environment
import mui.FileElement
import mui.FileSource
import mui.NoSource
import mui.Position
import mui.Project
import mui.ProjectSource
import mui.ResourceSet
import mui.ServiceDescription
import mui.ServiceSource
import mui.Source
import mui.toEnvironment
import mui.toResourceSet
import okio.Path

val emptyServiceSource = ServiceSource("empty", null, emptyList(), emptyList(), emptyList())

/**
 * Only an OperationResolvedType yields a value, built with a null first argument. Any other
 * resolved type is reported through executionFail.
 */
fun OperationDeclaration.toValue(parser: MptParserContext): OperationValue {
    return when (val type = parser.typeForNamed(this)) {
        is OperationResolvedType -> OperationDeclarationValue(null, this, type)
        else -> parser.executionFail("Operation '${qualifiedName}' hasn't an operation type (shouldn't happen)", this)
    }
}

// Maps a line number over the concatenation of the given files to a position in one of them.
fun decodeFileAndLine(line: Int, model: List<Path>): Position? {
    var currentLine = line
    for (currentPath in model) {
        val sourceText = currentPath.readText()
        // The concatenation joins files with a newline, so each file takes its newlines plus one line.
        val currentLines = sourceText.count { it == '\n' } + 1
        if (currentLine <= currentLines) {
            return Position(path = currentPath, line = currentLine)
        }
        currentLine -= currentLines
    }
    return null
}

/**
 * Does the same mapping as decodeFileAndLine but reads and counts each file once for all lines. An
 * empty lines list returns before any file is read, and lines past the total map to null.
 */
fun decodeFilesAndLines(lines: List<Int>, model: List<Path>): List<Position?> {
    if (lines.isEmpty()) return emptyList()
    val fileLines = model
        .map { it to it.readText().count { c -> c == '\n' } + 1 }
    return lines.map { line ->
        var currentLine = line
        var position: Position? = null
        for ((file, numberOfLines) in fileLines) {
            if (currentLine <= numberOfLines) {
                position = Position(path = file, line = currentLine)
                break
            }
            currentLine -= numberOfLines
        }
        position
    }
}

fun <T> MptParserContext.findAnnotatedConstants(
    annotations: Array<String>,
    transform: (StructureValue, Value) -> T
): List<T> {
    // Only the first annotation that matches any of the names counts per constant. A pair is
    // dropped when either the annotation value or the constant value is null, and the transform
    // gets the StructureValue half of the annotation value.
    return sortedParsedUnits.asSequence()
        .filterNot { it.errors.any { e -> e.severity == Severity.Severe } }
        .mapNotNull { it.model }
        .flatMap { it.declarations.filterIsInstance<ConstantDeclaration>() }
        .mapNotNull { declaration ->
            declaration.findAnnotations(this, *annotations)
                .firstOrNull()
                ?.let { annotation ->
                    val annotationValue = valueForAnnotation(annotation)
                    val constant = valueForDeclaration(declaration)
                    if (annotationValue != null && constant != null) annotationValue.second to constant else null
                }
        }
        .map { transform(it.first, it.second) }
        .toList()
}

/**
 * Reads annotations on the modules themselves, not on their declarations. Null results from
 * valueForAnnotation stay in the lazy sequence.
 */
fun MptParserContext.findFileAnnotations(annotation: String): Sequence<Pair<AnnotationDeclaration, StructureValue>?> {
    return sortedParsedUnits.asSequence()
        .filterNot { it.errors.any { e -> e.severity == Severity.Severe } }
        .mapNotNull { it.model }
        .flatMap { it.findAnnotations(this, annotation) }
        .map { valueForAnnotation(it) }
}

fun MptParserContext.findResourceSets(base: Map<String, Path>): Map<String, Path> {
    // Entries from base become sets with no "after". Annotated paths are expanded only against
    // base, not against sets found here. Keys are uppercased, and on a duplicate name the later
    // set in dependency order wins.
    return (base.map { (name, constant) -> ResourceSet(name = name, _constant = constant) } +
            findAnnotatedConstants(arrayOf(ResourceSet.mptName)) { a, p ->
                val path = p.asPath.expandAppVariables(base)
                // Null when "after" is absent or asPathOrNull yields null, in which case the set
                // depends on nothing.
                val after = a.valueAt("after")?.asPathOrNull?.let { it.expandAppVariables(base) }
                try {
                    if (!path.exists) {
                        FS.createDirectories(path)
                    }
                } catch (e: Throwable) {
                    // A missing directory is not fatal here
                }
                a.toResourceSet(path, after = after)
            })
        .sortedByDependencies { l, r -> dependencyOrder(l._constant to l.after, r._constant to r.after) }
        .associate { it.name.uppercase() to it._constant }
}

fun MptParserContext.findEnvironments(resourceSets: Map<String, Path>): Map<String, Project> {
    // Each environment path becomes a project tree filtered by its extensions. Names keep their
    // case, and a later duplicate replaces an earlier one.
    return findAnnotatedConstants(arrayOf(Environment.mptName)) { a, c ->
        val path = c.asPath.expandAppVariables(resourceSets)
        val after = a.valueAt("after")?.asPathOrNull?.let { it.expandAppVariables(resourceSets) }
        a.toEnvironment(path, after = after)
    }.sortedByDependencies { l, r -> dependencyOrder(l._constant to l.after, r._constant to r.after) }
        .associate { it.name to it._constant.toProject(it.extensions) }
}

inline fun <reified D: Declaration, C> MptParserContext.findDeclarations(
    annotation: String,
    transform: (Triple<D, AnnotationUsage, StructureValue>) -> C?
): List<C> {
    // Each D is cast to Annotated, so a D that isn't annotated throws. Only the first usage is
    // tried: if its value is null, the declaration is skipped even when a later usage has a value.
    // The transform runs after the whole list is built and drops nulls.
    return sortedParsedUnits.asSequence()
        .filterNot { it.errors.any { e -> e.severity == Severity.Severe } }
        .mapNotNull { it.model }
        .flatMap { module ->
            module.declarations.filterIsInstance<D>().mapNotNull { declaration ->
                (declaration as Annotated).findAnnotations(this, annotation).map { usage ->
                    valueForAnnotation(usage)?.let { Triple(declaration, usage, it.second) }
                }.firstOrNull()
            }
        }
        .toList().mapNotNull(transform)
}

// Orders (constant, after) pairs so that an element comes after the one it depends on.
fun <T> dependencyOrder(l: Pair<T, T>, r: Pair<T, T>): Int {
    // For l = (C, B) and r = (B, null), l.second equals r.first, so the result is 1 and l goes
    // after r. Pairs with no link either way compare as 0.
    return if (l.second == null && r.second == null) 0
    else if (l.second == r.first) 1
    else if (r.second == l.first) -1
    else 0
}

// Sorts by an order that sees only direct links, which sortedWith can't chain: each step takes the
// first element left that comes after none of the others left (on a cycle, the first one left).
fun <E> List<E>.sortedByDependencies(order: (E, E) -> Int): List<E> {
    // For [C after B, B after A, A], the first step skips C and B and takes A, the next takes B,
    // and the last takes C. Each step is quadratic.
    val left = toMutableList()
    return List(size) {
        // indexOfFirst gives -1 on a cycle, and coerceAtLeast turns that into the first element
        // left.
        left.removeAt(left.indexOfFirst { l -> left.none { r -> order(l, r) > 0 } }.coerceAtLeast(0))
    }
}

/**
 * The when has no else branch, so these three cases cover every Source.
 */
val Source.extensions: List<String>?
    get() = when (this) {
        is ProjectSource -> extensions
        is FileSource -> extensions
        is NoSource -> null
    }

/**
 * Only file-sourced services have steps, which label marks with an ellipsis.
 */
val ServiceDescription.hasSteps: Boolean
    get() = source is FileSource

fun ServiceDescription.available(app: MuiApp): Boolean {
    // Every service needs canRunService. A project-sourced one also needs the project to be
    // available for its extensions.
    return (app.canRunService && (when (source) {
        is ProjectSource -> app.project.available(source.extensions)
        is FileSource, is NoSource -> true
    }))
}

val ServiceDescription.label: String
    get() = buildString {
        append(presentation.label)
        if (hasSteps) {
            append("…")
        }
    }

/**
 * The fallback label includes the ellipsis when the service has steps.
 */
val ServiceDescription.tooltip: String
    get() = presentation.tooltip ?: label

fun ServiceDescription.isEquivalent(other: ServiceDescription): Boolean {
    // Operations are compared by qualified name only. Presentation, source and extra are compared
    // with equals.
    return presentation == other.presentation &&
            source == other.source &&
            extra == other.extra &&
            op.operation.qualifiedName == other.op.operation.qualifiedName
}

// The parameters that calls fill: those of the type, and for an incomplete type the declared ones not yet filled.
fun OperationValue.inParameters(context: MptParserContext): List<TypeWithName> = callParameters(context)

fun ServiceDescription.sourceParameter(context: MptParserContext): TypeWithName? {
    // Falls back to a declared parameter whose shortened name is "source" when there are no
    // in-parameters.
    return op.inParameters(context).firstOrNull() ?: op.operation.parameters.firstOrNull { it.name.shortenText() == "source" }?.typeWithName(context)
}

fun Path.toProject(extensions: List<String>): Project {
    // A directory becomes the Project itself, and a single file is wrapped in a Project at the
    // same path as its only element.
    val result = toElement(this, extensions)
    return result as? Project ?: Project(
        path = this,
        elements = listOf(result))
}

private fun toElement(path: Path, extensions: List<String>): Element {
    // Subdirectories are always kept, even if they end up with no elements. Files are kept only
    // when their extension is listed, and the order follows path.list().
    return if (path.isDirectory) {
        val elements = buildList {
            for(file in path.list()) {
                if (!file.isDirectory && file.extension !in extensions)
                    // Only consider project element that matches the extension for this service
                    continue
                add(toElement(file, extensions))
            }
        }
        Project(
            path = path,
            elements = elements)
    } else FileElement(path = path)
}

val ServiceDescription.unique: Boolean
    get() = (source as? NoSource)?.unique == true

fun ServiceRun.isSourceEquivalentToProject(app: MuiApp): Boolean {
    // Only project-sourced runs are compared with the project. Every other run counts as
    // equivalent.
    if (service.source !is ProjectSource) return true
    return app.project.isEquivalent(
        source,
        app
    )
}

fun ServiceRun.background(app: MuiApp, equivalent: Boolean): Color {
    // A source-less run gets the dark background. An equivalent, unchanged run sets no colour.
    // Anything else, such as a changed source, gets a half-transparent medium colour.
    return if (service.source is NoSource) {
        app.theme.colors.backgroundDark
    } else if (equivalent && !sourceChanged) {
        Color.Unspecified
    } else {
        app.theme.colors.backgroundMedium.copy(alpha = 0.5f)
    }
}
