/*
 * Finds, loads and reads MPT test units. Test files are the .mpt files in a "tests" directory next
 * to a given path. Loading one adds it to the parser context, parses the modules named in its uses
 * clauses that are not yet parsed, recursively loads the ::tests units it references, and then
 * refreshes references and types. Reading turns operations that carry an mpt::Test annotation into
 * TestDescription values. Bulk loading holds the refresh back until every file has been added.
 */
package com.sellefen.mpt.exe.test

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asStringList
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.resolveTestPath
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.utilities.FS
import com.sellefen.utilities.extension
import okio.Path

/**
 * Directory name resolved against the parent of the given path, not against the path itself.
 */
const val moduleTestsFileName = "tests"

/**
 * Returns null when the path has no parent or the directory cannot be listed. For example,
 * a/b/main.mpt scans a/b/tests and keeps x.mpt. The extension is compared with its leading dot.
 */
fun listTestFiles(path: Path): List<Path>? {
    val modulePath = path.parent ?: return null
    val moduleTestDirectory = modulePath.resolve(moduleTestsFileName)

    val testFiles = FS.listOrNull(moduleTestDirectory)?.filter { it.extension == ".mpt" }

    return testFiles;
}

suspend fun MptParserContext.loadAllTestFiles(path: Path): List<MptParsedUnit>? {
    val files = listTestFiles(path) ?: return null
    // Passing false skips the per-file refresh, so the single refresh on the next line runs after
    // all files are added.
    val tests = files.map { loadTest(it,false) }
    refreshReferencesAndTypes()
    return tests
}

/**
 * Nested loads of ::tests units use the default refresh, so each of them refreshes on its own.
 */
suspend fun MptParserContext.loadTest(testPath: Path, refresh: Boolean = true): MptParsedUnit {
    val testUnit= addFile(testPath)

    val moduleReferences = testUnit.model
            ?.uses
            ?.map {
                // Only a last segment that starts with tests_ is dropped. For example,
                // "app::tests_core" becomes "app", while "app::core" is left unchanged.
                val mainModuleName = it.module.reference.split("::");
                // remove tests_ part of module name
                val parsedName =  if (mainModuleName.last().startsWith("tests_")) mainModuleName.dropLast(1) else mainModuleName
                return@map parsedName.joinToString("::");
            } ?: listOf()
    // Parse additional dependent modules
    moduleReferences.filter { parsedModule(it)==null }.forEach { parseModuleAndDependencies(it) }
    // Parse additional test files (use ::tests)
    testUnit.model
        ?.uses
        ?.filter { it.module.reference.contains("::tests") }
        ?.mapNotNull { module -> resolveTestPath(module.module.reference) }
        ?.forEach { loadTest(it) };

    // Callers that load many files pass false and refresh once themselves afterwards.
    if (refresh) {
        refreshReferencesAndTypes()
    }

    return testUnit;
}

/**
 * Removes the parsed unit for this path, without refreshing references or types.
 */
fun MptExecutionContext.unloadTest(testPath: Path) {
    parser.removeUnit(testPath)
}

/**
 * Returns null when no annotation resolves to mpt::Test, or when its value is null. With a focus
 * list, only operations whose names are listed are kept, and those are never ignored; a null list
 * keeps every test operation. Each forcedHosted entry must have op and result, or the non-null
 * assertions throw.
 */
private fun MptParserContext.filterTestOperation(
        operation: OperationDeclaration,
        focusOperations: List<String>?
): TestDescription? {
    // Check if there is a test annotation
    val unit = operation.annotations
            .mapNotNull { ann -> valueForAnnotation(ann) }
            .firstOrNull { pair -> pair.first.qualifiedName == "mpt::Test" }
            ?: return null;

    val test = (unit.second as StructureValue?) ?: return null

    // Only keep focused operations
    val focused = focusOperations?.contains(operation.name.name()) ?: false
    // For example, with focus ["a"], operation "b" is dropped here.
    if (focusOperations!=null && !focused) {
        return null
    }

    // Test set
    val set = test.valueAt("set")?.asString ?: "unit"

    // Ignore (focused operations are never ignored)
    val ignore = !focused && (test.valueAt("ignore")?.asBoolean ?: false)

    // Platforms
    val platforms = test.valueAt("platforms")?.asStringList ?: listOf();

    // Minimum time
    val minimumTime = test.valueAt("minimumTime")?.asIntOrNull?.toLong();

    // Maximum time
    val maximumTime = test.valueAt("maximumTime")?.asIntOrNull?.toLong();

    // Forced hosts
    val forcedHosted = test.valueAt("forcedHosted")?.asValueList
            ?.associateBy(
                    { it.valueAt("op")!!.asOperation.operation },
                    { it.valueAt("result")!! }
            ) ?: mapOf();

    // The time limits stay null when they are absent or are not integers.
    return TestDescription(
            operation = operation,
            set = set,
            ignore = ignore,
            platforms = platforms,
            minimumTime = minimumTime,
            maximumTime = maximumTime,
            forcedHosted = forcedHosted
    );
}

/**
 * Reads the mpt::Test annotation the same way as filterTestOperation, but finds the operation by
 * name. It returns null if that name does not resolve to an OperationDeclaration. Here focus only
 * clears ignore; it never filters anything out.
 */
fun MptParserContext.getTestOperation(name: String, focus: Boolean): TestDescription? {
     // Get operation
     val operation = named(name)?.node as? OperationDeclaration
             ?: return null;

    // Check if there is a test annotation
    val unit = operation.annotations
            .mapNotNull { ann -> valueForAnnotation(ann) }
            .firstOrNull { pair -> pair.first.qualifiedName == "mpt::Test" }
            ?: return null;

    val test = (unit.second as StructureValue?) ?: return null

    // Test set
    val set = test.valueAt("set")?.asString ?: "unit"

    // Ignore (focused operations are never ignored)
    val ignore = !focus && (test.valueAt("ignore")?.asBoolean ?: false)

    // Platforms
    val platforms = test.valueAt("platforms")?.asStringList ?: listOf();

    // Minimum time
    val minimumTime = test.valueAt("minimumTime")?.asIntOrNull?.toLong();

    // Maximum time
    val maximumTime = test.valueAt("maximumTime")?.asIntOrNull?.toLong();

    // Forced hosts
    val forcedHosted = test.valueAt("forcedHosted")?.asValueList
            ?.associateBy(
                    { it.valueAt("op")!!.asOperation.operation },
                    { it.valueAt("result")!! }
            ) ?: mapOf();

    return TestDescription(
            operation = operation,
            set = set,
            ignore = ignore,
            platforms = platforms,
            minimumTime = minimumTime,
            maximumTime = maximumTime,
            forcedHosted = forcedHosted
    );
}

/**
 * Returns an empty list when the unit has no model. Declarations that are not operations, and
 * operations without a test annotation, are skipped.
 */
fun MptParserContext.listTestOperations(testUnit: MptParsedUnit, focusOperations: List<String>? = null): List<TestDescription> {
    return testUnit.model
            ?.declarations
            ?.filterIsInstance<OperationDeclaration>()
            ?.mapNotNull { op -> filterTestOperation(op, focusOperations) }
            ?: listOf();
}
