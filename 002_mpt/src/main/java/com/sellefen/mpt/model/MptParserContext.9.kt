package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.structure
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import okio.FileSystem
import okio.Path

class MptParserContext(
    private val paths: List<Path>,
    private val initialModulesPaths: List<Path>
) : EvaluationContext {

    private suspend fun evaluateAnnotation(annotation: AnnotationUsage): Pair<AnnotationDeclaration, StructureValue>? {
        // An unknown name, or one that is not an annotation declaration, yields null.
        val declaration = namedForReference(annotation.annotation)?.node as? AnnotationDeclaration
        ?: return null
        // Arguments that match no declared field are dropped by the filter, so every remaining
        // pair has a parameter.
        val pairs = associateParametersAndArguments(
            parser,
            declaration.fields,
            annotation.arguments
        ).filter { it.first != null }

        val values = pairs.associate { (p, a) ->
            val type = p?.type ?: anyResolvedType
            val name = p?.name ?: ""
            // An explicit argument wins over the field's default, and a field with neither becomes
            // NullValue.
            val value = when {
                a != null -> updateValue(a, evaluate(this, a.expression), type)
                p?.default != null -> updateValue(p.default, evaluate(this, p.default), type)
                else -> NullValue
            }
            name to value
        }
        val structure = structure(values, declaration.qualifiedName)
        return declaration to structure
    }

    private suspend fun initializeAll() {
        // Each module directory holds a file named after the directory.
        paths
            .asSequence()
            .filter { FileSystem.SYSTEM.metadataOrNull(it)?.isDirectory == true }
            .flatMap { FileSystem.SYSTEM.list(it) }
            .filter { it.name == "${it.parent()!!.name}.mpt" }
            .map { it.normalized() }
            .filter { !unitIds.contains(it) }
            .forEach(::addFile)
        refreshReferencesAndTypes()
    }

    fun parseModuleAndDependencies(name: String) {
        // A name that matches no module directory is ignored without error.
        parseModuleAndDependencies(resolveModulePath(name) ?: return)
    }

    private fun resolveModulePath(name: String): Path? {
        // A name like "a::b" becomes "a.b", which must equal the name of the directory holding the
        // module file.
        val depFileName = name.replace("::", ".")
        return initialModulesPaths.firstOrNull { it.parent()?.name == depFileName }
    }

    private fun parseModuleAndDependencies(module: Path) {
        // Modules already in unitIds are neither added again nor walked for dependencies.
        if (!unitIds.contains(module)) {
            val parsed = addFile(module)
            for (dep in dependencies(parsed)) parseModuleAndDependencies(dep)
        }
    }
}
