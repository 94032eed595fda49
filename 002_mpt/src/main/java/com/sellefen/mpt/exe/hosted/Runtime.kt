package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

/**
 * Builds a new read-only map on each call, keyed by qualified operation name. Each handler is a
 * suspending function that gets the context, the call node, the declaration and the arguments by
 * name, and returns the result value.
 */
fun executionHostedOperations(): Map<String, suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> =
    buildMap<String, suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> {
        val operations = this
        // Put first, so any same-named entry from initialization is replaced by the explicit
        // assignments below. Extenders can likewise replace any of these.
        operations.putAll(initializationHostedOperations())
        // A repeated key never fails; the later assignment silently replaces the earlier handler.
        operations["mpt::execute"] = ::mptExecute
        operations["mpt::writeToProcess"] = ::mptWriteToProcess
        operations["mpt::closeProcessStdin"] = ::mptCloseProcessStdin
        operations["mpt::executeDetached"] = ::mptExecuteDetached
        operations["mpt::log"] = ::mptLog
        operations["mpt::warn"] = ::mptWarn
        operations["mpt::dataLog"] = ::mptDataLog
        operations["mpt::fail"] = ::mptFail
        operations["mpt::newTmpPath"] = ::mptNewTmpPath
        operations["mpt::isDirectory"] = ::mptIsDirectory
        operations["mpt::isFile"] = ::mptIsFile
        operations["mpt::fileSize"] = ::mptFileSize
        operations["mpt::writeText"] = ::mptWriteText
        operations["mpt::appendText"] = ::mptAppendText
        operations["mpt::concatenate"] = ::mptConcatenate
        operations["mpt::copyFile"] = ::mptCopyFile
        operations["mpt::moveFile"] = ::mptMoveFile
        operations["mpt::deleteFile"] = ::mptDeleteFile
        operations["mpt::createDirectory"] = ::mptCreateDirectory
        operations["mpt::listFiles"] = ::mptListFiles
        operations["mpt::listFilesRecursively"] = ::mptListFilesRecursively
        operations["mpt::wait"] = ::mptWait
        operations["mpt::waitFor"] = ::mptWaitFor
        operations["mpt::waitEventFrom"] = ::mptWaitEventFrom
        operations["mpt::connectSocket"] = ::mptConnectSocket
        operations["mpt::writeToSocket"] = ::mptWriteToSocket
        operations["mpt::closeSocket"] = ::mptCloseSocket
        operations["mpt::httpRequest"] = ::mptHttpRequest
        operations["mpt::toJson"] = ::mptToJson
        operations["mpt::toToml"] = ::mptToToml
        operations["mpt::assertTrue"] = ::mptAssertTrue
        operations["mpt::assertFalse"] = ::mptAssertFalse
        operations["mpt::assertEquals"] = ::mptAssertEquals
        operations["mpt::assertTextEquals"] = ::mptAssertTextEquals
        operations["mpt::assertNotEquals"] = ::mptAssertNotEquals
        operations["mpt::assertNull"] = ::mptAssertNull
        operations["mpt::assertNotNull"] = ::mptAssertNotNull
        operations["mpt::assertFails"] = ::mptAssertFails

        // operations contributed by the available extenders, added last
        availableHostedOperationExtenders.forEach { extender ->
            operations.putAll(extender.extendedOperations)
        }
    }
