package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.Include
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.UserTypeDeclaration

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class MptParserContext(
    private val paths: List<Path>,
    private val binPaths: List<Path>,
    tmpDirectory: Path,
    private val eventConsumer: suspend (EventFlag, () -> ExecutionEvent) -> Unit,
    private val hostedConstants: Map<String, Value>,
) : EvaluationContext {

    /**
     * A "model/" name is accepted without checking that it exists, but a "system/" name only when
     * it exists on the system filesystem, resolved against the working directory when relative.
     * Anything else yields null.
     */
    private fun considerAsModelSource(includedFilename: String): String? {
        return if (includedFilename.startsWith("model/")) {
            includedFilename
        } else if (includedFilename.startsWith("system/") && FileSystem.SYSTEM.exists(includedFilename.toPath())) {
            includedFilename
        } else {
            null
        }
    }

    companion object {
        suspend fun new(
            paths: List<Path> = listOf(),
            whiteList: List<Regex> = listOf(),
            blackList: List<Regex> = listOf(),
            binPaths: List<Path> = listOf(),
            tmpDirectory: Path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY,
            eventConsumer: suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
            hostedConstants: Map<String, Value> = mapOf(),
        ): MptParserContext {
            val context =
                MptParserContext(paths, binPaths, tmpDirectory, eventConsumer, hostedConstants)
            // Without any filter every source is loaded, otherwise only the filtered ones
            if (whiteList.isEmpty() && blackList.isEmpty()) {
                context.initializeAll()
            } else context.initializeProvided(whiteList, blackList)
            return context
        }

    }

    /**
     * Only the direct entries of each path are listed, with no recursion and no extension filter,
     * so every entry is scanned as a source.
     */
    private suspend fun initializeAll() {
        paths.forEach { path ->
            FileSystem.SYSTEM.list(path).forEach { innerPath ->
                val scanner = MptIScanner.from(innerPath)
                // MptParser.Default is the receiver here so that readDeclarations is available on
                // the scanned tokens.
                with(MptParser.Default) {
                    val tokens = scanner.invoke()
                    tokens.readDeclarations().forEach(this@MptParserContext::register)
                }
            }
        }
    }

    suspend fun initializeProvided(whiteList: List<Regex>, blackList: List<Regex>) {

    }

    /**
     * Declarations are appended in scan order and duplicates are kept.
     */
    val registry = mutableListOf<Declaration>()

    private fun register(declaration: Declaration) {
        when (declaration) {
            is Include -> {

            }

            is UserTypeDeclaration -> {
                registry.add(declaration)
            }

            is OperationDeclaration -> {
                registry.add(declaration)
            }

            is ConstantDeclaration -> {
                registry.add(declaration)
            }
        }
    }

}
