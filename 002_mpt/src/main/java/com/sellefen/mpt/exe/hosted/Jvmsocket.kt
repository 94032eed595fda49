/*
 * Hosted operations that open, write to and close TCP sockets for scripts, keeping each Socket as
 * a registered resource whose id travels inside a Socket structure. connectSocket opens the
 * connection with retries, registers it and starts a background task that posts each chunk of
 * received data as a call to the script's input operation. writeToSocket and closeSocket look the
 * socket up again through the structure's sid field. The reader task clears the registration when
 * it ends, whether by end of stream, by close or by error.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.RunOperationCommand
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.structure
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import java.io.PushbackInputStream
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Returns a Socket structure that holds the reader task's id and the socket id. writeToSocket and
 * closeSocket expect this structure in their socket argument.
 */
suspend fun ExecutionContext.connectSocket(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val host = arguments.asString("host")
    val port = arguments.asInt("port")
    val input = arguments.asOperation("input")

    // A retry of 0 or less still gives one attempt. With retry 3 the loop tries to connect at most
    // three times.
    val retryCount = arguments.asInt("retry").let {
        if (it <= 0) 1 else it
    }

    val retryDelay = arguments.asInt("retryDelay").toLong()

    var tries = 0
    var connectionException: Exception? = null
    // Any failure during the whole setup (connect, register, start reading) triggers a retry
    while (true) {
        try {
            // The Socket constructor blocks until connected, so it runs on the IO dispatcher. A read
            // waits at most soTimeout.
            val socket = withContext(Dispatchers.IO) { Socket(host, port).apply { soTimeout = 1 } }

            val socketId = registerResource(socket)
            infoEvent(EventFlag.Socket) { "Opened socket '$host:$port' with id $socketId" }

            // The reader runs as its own task, so this call returns right after connecting. Each
            // chunk it reads becomes a command that runs the input operation with the data as its
            // single argument.
            val task = startTask(source) { _executedTask ->
                try {
                    val stream = PushbackInputStream(socket.getInputStream())
                    while (isActive && !socket.isClosed) {
                        val data = stream.readAvailable()
                        if (data != null) {
                            val command = RunOperationCommand(source, _executedTask, input, listOf(data.value))
                            postCommand(command)
                        } else {
                            // Nothing available also at the end of the stream, which only a read
                            // tells: -1 there, else a byte that is put back or a timeout.
                            val next = withContext(Dispatchers.IO) {
                                try { stream.read() } catch (_: SocketTimeoutException) { null }
                            }
                            // -1 means the peer ended the stream, so the socket is closed and the
                            // loop is left, which ends the task.
                            if (next == -1) {
                                socket.close()
                                break
                            }
                            // A real byte is put back so it is not lost and comes first on the
                            // next readAvailable.
                            if (next != null) stream.unread(next)
                            // The 10 ms pause keeps the idle loop from spinning.
                            delay(10)
                        }
                    }
                } catch (exception: Exception) {
                    socket.close()
                    throw exception
                } finally {
                    // Runs on every exit from the reader, so the socket id stops resolving once
                    // reading ends.
                    clearResource(socketId)
                }
            }

            return mapOf(
                "task" to task.id.value,
                "sid" to socketId.value,
            ).structure("$mptModuleName::Socket")
        } catch (exception: Exception) {
            // The wait also follows the last failed try, before the exception is rethrown. For
            // example, retry 2 with retryDelay 500 fails after two attempts and about 1000 ms of
            // waiting.
            warn("${exception.message} (try ${tries + 1} for $retryCount)")
            connectionException = exception
            delay(retryDelay)
            tries += 1
            if (tries >= retryCount) {
                throw (connectionException
                    ?: IllegalArgumentException("No exception from while connecting (shouldn't happen)"))
            }
        }
    }
}

suspend fun ExecutionContext.writeToSocket(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // The socket argument must be a structure with an integer sid field, and a missing argument
    // fails here.
    val socketId = arguments["socket"]?.valueAt("sid")?.asInt ?: throw IllegalArgumentException("No argument socket")
    val content = arguments.asString("content")
    val newLine = arguments.asBoolean("newLine")

    val resource = getResource(socketId)
    // An id that was cleared fails the call instead of writing, and so does an id that belongs to
    // another kind of resource.
    if (resource !is Socket) {
        if (resource != null) {
            throw IllegalArgumentException("Resource $socketId isn't ${Socket::class.simpleName}")
        }else{
            throw IllegalArgumentException("Resource $socketId doesn't exist")
        }
    }else{
        // The newline is added to the bytes that are sent, while the log shows it as a literal
        // backslash-n.
        val send = if(newLine) "$content\n" else content
        infoEvent(EventFlag.Socket) { "Writing '$content${if(newLine) "\\n" else ""}'  to socket id $socketId" }
        withContext(Dispatchers.IO) {
            val stream = resource.getOutputStream()
            // Text is sent as UTF-8 and flushed so it does not wait in a buffer.
            stream.write(send.toByteArray(Charsets.UTF_8))
            stream.flush()
        }
        return NullValue
    }
}

suspend fun ExecutionContext.closeSocket(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val socketId = arguments["socket"]?.valueAt("sid")?.asInt ?: throw IllegalArgumentException("No argument socket")

    withContext(Dispatchers.IO) {
        val resource = getResource(socketId)
        if (resource !is Socket) {
            if (resource != null) {
                throw IllegalArgumentException("Resource $socketId isn't ${Socket::class.simpleName}")
            }else{
                throw IllegalArgumentException("Resource $socketId doesn't exist")
            }
        } else{
            // Closing makes the reader task of connectSocket leave its loop, and that task then
            // clears the resource id.
            resource.close()
        }
    }

    infoEvent(EventFlag.Socket) { "Closed socket id $socketId" }

    return NullValue
}
