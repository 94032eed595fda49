/*
 * Builds the lookup table that maps qualified operation names to the suspend handlers that carry
 * them out against an ExecutionContext. Entries go in from three sources in a fixed order:
 * initialization handlers first, then the built-in "mpt::" handlers, then those of each available
 * extender. Because map insertion replaces an existing key, a later source overrides an earlier
 * one that uses the same name.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

/**
 * Each call builds and returns a new read-only map. A handler receives the context, the tree node,
 * the operation's declaration and its arguments keyed by name, and returns a Value.
 */
fun executionHostedOperations(): Map<String, suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> =
    buildMap<String, suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> {
        val operations = this
        // Added first, so a built-in or extender entry with the same key below replaces the
        // initialization handler.
        operations.putAll(initializationHostedOperations())
        // Each reference is an extension function on ExecutionContext, so its receiver becomes the
        // first parameter and it matches the handler type without an adapter lambda.
        operations["mpt::execute"] = ExecutionContext::mptExecute
        operations["mpt::writeToProcess"] = ExecutionContext::mptWriteToProcess
        operations["mpt::closeProcessStdin"] = ExecutionContext::mptCloseProcessStdin
        operations["mpt::executeDetached"] = ExecutionContext::mptExecuteDetached
        operations["mpt::log"] = ExecutionContext::mptLog
        operations["mpt::warn"] = ExecutionContext::mptWarn
        operations["mpt::dataLog"] = ExecutionContext::mptDataLog
        operations["mpt::fail"] = ExecutionContext::mptFail
        operations["mpt::newTmpPath"] = ExecutionContext::mptNewTmpPath
        operations["mpt::isDirectory"] = ExecutionContext::mptIsDirectory
        operations["mpt::isFile"] = ExecutionContext::mptIsFile
        operations["mpt::fileSize"] = ExecutionContext::mptFileSize
        operations["mpt::writeText"] = ExecutionContext::mptWriteText
        operations["mpt::appendText"] = ExecutionContext::mptAppendText
        operations["mpt::concatenate"] = ExecutionContext::mptConcatenate
        operations["mpt::copyFile"] = ExecutionContext::mptCopyFile
        operations["mpt::moveFile"] = ExecutionContext::mptMoveFile
        operations["mpt::deleteFile"] = ExecutionContext::mptDeleteFile
        operations["mpt::createDirectory"] = ExecutionContext::mptCreateDirectory
        operations["mpt::listFiles"] = ExecutionContext::mptListFiles
        operations["mpt::listFilesRecursively"] = ExecutionContext::mptListFilesRecursively
        operations["mpt::wait"] = ExecutionContext::mptWait
        operations["mpt::waitFor"] = ExecutionContext::mptWaitFor
        operations["mpt::waitEventFrom"] = ExecutionContext::mptWaitEventFrom
        // The key, not the function name, is what callers use, so these socket handlers sit under
        // "mpt::" like the rest.
        operations["mpt::connectSocket"] = ExecutionContext::connectSocket
        operations["mpt::writeToSocket"] = ExecutionContext::writeToSocket
        operations["mpt::closeSocket"] = ExecutionContext::closeSocket
        operations["mpt::httpRequest"] = ExecutionContext::mptHttpRequest
        operations["mpt::toJson"] = ExecutionContext::mptToJson
        operations["mpt::toToml"] = ExecutionContext::mptToToml
        operations["mpt::assertTrue"] = ExecutionContext::mptAssertTrue
        operations["mpt::assertFalse"] = ExecutionContext::mptAssertFalse
        operations["mpt::assertEquals"] = ExecutionContext::mptAssertEquals
        operations["mpt::assertTextEquals"] = ExecutionContext::mptAssertTextEquals
        operations["mpt::assertNotEquals"] = ExecutionContext::mptAssertNotEquals
        operations["mpt::assertNull"] = ExecutionContext::mptAssertNull
        operations["mpt::assertNotNull"] = ExecutionContext::mptAssertNotNull
        // The last built-in entry; any extender that reuses one of these keys wins.
        operations["mpt::assertFails"] = ExecutionContext::mptAssertFails

        // operations contributed by the available extenders, added last
        availableHostedOperationExtenders.forEach { extender ->
            operations.putAll(extender.extendedOperations)
        }
    }
