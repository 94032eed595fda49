/*
 * Runs external programs for the script runtime and exposes them as operations. mptExecute starts
 * a program through executeDetached, optionally feeds it stdin, and polls stdout and stderr every
 * 50 ms until the program exits or the coroutine is cancelled. It then hands the status and output
 * to the validateExit operation and returns a ProcessResult structure once the task signals
 * completion through a mutex. mptExecuteDetached returns the task id and pid at once, then streams
 * complete output lines to the stdout and stderr operations as posted commands. mptWriteToProcess
 * and mptCloseProcessStdin use that pid to find the registered Process and write to or close its
 * stdin.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.RunOperationCommand
import com.sellefen.mpt.exe.Task
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asStringList
import com.sellefen.mpt.exe.value.asStringMap
import com.sellefen.mpt.exe.value.getAsBoolean
import com.sellefen.mpt.exe.value.getAsInt
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.structure
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okio.Path

public suspend fun ExecutionContext.mptExecute(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val exe = arguments.asString("exe")
    // The program comes first, then its arguments. For example, exe "git" with arguments
    // ["status"] gives ["git", "status"].
    val parameters = listOf(exe) + arguments.asStringList("arguments")
    val workingDirectory = arguments.asPath("workingDirectory")
    val environment = arguments.asStringMap("env")
    val stdin = arguments["stdin"]?.asStringOrNull
    val statusConsumer = arguments.asOperation("validateExit")
    // Both output keys start as NullValue, so they exist even before any output is stored.
    val builder = mutableMapOf<String, Value>("stdout" to NullValue, "stderr" to NullValue)
    // Locked until the process task has completed
    val mutex = Mutex(locked = true)
    // The block runs inside the task that executeDetached starts, concurrently with this function,
    // which goes on to wait on the mutex.
    executeDetached(source, parameters, workingDirectory, environment) { pid, process, _ ->
        suspend fun kill() {
            // The process is destroyed only while it is still running, because kill is called on
            // both the failure path and the normal path.
            if (process.isAlive) {
                infoEvent(EventFlag.Process) { "Killing process '${parameters.joinToString(" ")}'" }
                process.destroy()
            }
        }

        try {
            // The whole stdin text is written and then the stream is closed, so the program sees
            // end of input. With no stdin the stream stays open.
            if (stdin != null) {
                process.outputStream.apply {
                    write(stdin.toByteArray(Charsets.UTF_8))
                    flush()
                    close()
                }
            }
            val stdout = StringBuilder()
            val stderr = StringBuilder()
            // The loop stops when the process exits or the coroutine is cancelled. The 50 ms wait
            // bounds each pass, so output is drained and cancellation is checked regularly.
            while (isActive && process.isAlive) {
                process.waitFor(50L, TimeUnit.MILLISECONDS)
                var output = process.inputStream.readAvailable()
                if (output != null) stdout.append(output)
                output = process.errorStream.readAvailable()
                if (output != null) stderr.append(output)
            }
            // This final drain picks up output written between the last poll and the process exit.
            process.inputStream.readAvailable()?.let { stdout.append(it) }
            process.errorStream.readAvailable()?.let { stderr.append(it) }
            // Output that is empty or whitespace only, such as "\n ", becomes null.
            val filledStdout = stdout.takeIf { it.isNotBlank() }?.toString()
            val filledStderr = stderr.takeIf { it.isNotBlank() }?.toString()
            // The process can still be alive here only if the loop ended through cancellation. It
            // is then destroyed and its status is reported as -1.
            val stillAlive = process.isAlive
            if (stillAlive) {
                process.destroy()
            }
            val status = if (!stillAlive) process.exitValue() else -1
            builder["status"] = status.getValue()
            // validateExit receives status, stdout and stderr. A missing "success" field counts as
            // true. For a failure without a message and status 2, the text is "Process 'x' failed
            // with status 2".
            val result = statusConsumer.runWithValues(
                this@mptExecute,
                source,
                listOf(status.getValue(), filledStdout.getValue(), filledStderr.getValue()),
            )
            val success = result.valueAt("success")?.getAsBoolean() ?: true
            if (!success) {
                executionFail(result.valueAt("message")?.asStringOrNull ?: "Process '$exe' failed with status $status")
            }
            // Output is logged and stored only after validation.
            if (filledStdout != null) {
                infoEvent(EventFlag.Stdout) { filledStdout }
            }
            builder["stdout"] = filledStdout.getValue()
            if (filledStderr != null) {
                infoEvent(EventFlag.StdErr) { filledStderr }
            }
            builder["stderr"] = filledStderr.getValue()
        } catch (t: Throwable) {
            kill()
            clearResource(pid)
            mutex.unlock()
            throw t
        }
        kill()
        clearResource(pid)
        mutex.unlock()
    }
    // The mutex is created locked and only the task unlocks it, so this suspends until the task
    // has finished its cleanup.
    mutex.lock()
    infoEvent(EventFlag.Process) { "Process ended '${parameters.joinToString(" ")}'" }
    return builder.structure(mptModuleName + "::ProcessResult")
}

public suspend fun ExecutionContext.mptExecuteDetached(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>,
): Value {
    val exe = arguments.asString("exe")
    val parameters = listOf(exe) + arguments.asStringList("arguments")
    val workingDirectory = arguments.asPath("workingDirectory")
    val environment = arguments.asStringMap("env")
    // killOnExit decides whether a process still running when the reading loop ends is destroyed.
    val killOnExit = arguments.asBoolean("killOnExit")
    val statusConsumer = arguments.asOperation("validateExit")
    // The function returns as soon as the task is started. Output handling continues in the
    // background.
    val (task, pid) = executeDetached(source, parameters, workingDirectory, environment) { pid, process, task ->
        val stdout = arguments.asOperation("stdout")
        val stderr = arguments.asOperation("stderr")

        val stdoutLine = StringBuilder()
        val stderrLine = StringBuilder()
        // Sends all complete lines of the buffer and keeps the unterminated rest in it
        suspend fun sendLines(buffer: StringBuilder, operation: OperationValue, flag: EventFlag) {
            // For example, a buffer holding "a\nb\nc" sends "a\nb\n" and keeps "c". A buffer
            // without any newline sends nothing and keeps growing.
            val content = buffer.toString()
            val lastNewLineIndex = content.lastIndexOf('\n')
            if (lastNewLineIndex == -1) return

            val sendString = content.substring(0, lastNewLineIndex + 1)
            buffer.clear()
            buffer.append(content.substring(lastNewLineIndex + 1))

            infoEvent(flag) { sendString }
            postCommand(RunOperationCommand(
                operation.source ?: source,
                task,
                operation,
                listOf(sendString.getValue())
            ))
        }
        // Flushes whatever partial line is left once the process has ended. Unlike sendLines, it
        // logs no event.
        suspend fun StringBuilder.sendBufferIfChange(operation: OperationValue) {
            if (isNotEmpty()) {
                val output = toString()
                postCommand(RunOperationCommand(
                    operation.source ?: source,
                    task,
                    operation,
                    listOf(output.getValue()),
                ))
            }
        }
        try {
            while (isActive && process.isAlive) {
                // The blocking wait runs on the IO dispatcher so it does not hold the caller's
                // thread.
                withContext(Dispatchers.IO) {
                    process.waitFor(50L, TimeUnit.MILLISECONDS)
                }
                val nStdOut = process.inputStream.readAvailable()
                if (nStdOut != null) {
                    stdoutLine.append(nStdOut)
                    sendLines(stdoutLine, stdout, EventFlag.Stdout)
                }
                val nStdErr = process.errorStream.readAvailable()
                if (nStdErr != null) {
                    stderrLine.append(nStdErr)
                    sendLines(stderrLine, stderr, EventFlag.StdErr)
                }
            }
            // After exit, the remaining output is drained and any unterminated rest is sent even
            // without a trailing newline.
            process.inputStream.readAvailable()?.let { stdoutLine.append(it) }
            stdoutLine.sendBufferIfChange(stdout)
            process.errorStream.readAvailable()?.let { stderrLine.append(it) }
            stderrLine.sendBufferIfChange(stderr)
        } finally {
            // This cleanup runs on normal exit, on cancellation and on error.
            if (killOnExit && process.isAlive) {
                infoEvent(EventFlag.Process) { "Killing process '${parameters.joinToString(" ")}'" }
                process.destroy()
            }
            // The status is validated only when the process has actually ended. A process left
            // running because killOnExit is false gets no validateExit call.
            if (!process.isAlive) {
                val status = process.exitValue()
                val command = RunOperationCommand(
                    source,
                    task,
                    statusConsumer,
                    listOf(status.getValue())
                )
                postCommand(command)
                var result: Value? = null
                // The callback matches the posted command by identity and keeps its value. It
                // returns false for that command and true for any other.
                onCommand { executed, value ->
                    if (executed === command) result = value
                    executed !== command
                }
                // As in mptExecute, a missing "success" field counts as true.
                val success = result?.valueAt("success")?.getAsBoolean() ?: true
                if (!success) {
                    executionFail(result?.valueAt("message")?.asStringOrNull ?: "Process '$exe' failed with status $status")
                }
            }
            clearResource(pid)
        }
    }
    // The pid is the id from registerResource, which mptWriteToProcess and mptCloseProcessStdin
    // later use for lookup.
    return mapOf("task" to task.id.getValue(), "pid" to pid.getValue())
        .structure(mptModuleName + "::Process")
}

public suspend fun ExecutionContext.executeDetached(
    source: TreeNode,
    args: List<String>,
    workingDirectory: Path,
    env: Map<String, String>,
    block: suspend CoroutineScope.(pid: Int, process: Process, task: Task) -> Unit,
): RunningProcess {
    return try {
        val process = ProcessBuilder(args)
        // The environment of ProcessBuilder starts as a copy of the current one. Entries in env
        // are added on top and replace keys with the same name.
        process.directory(workingDirectory.toFile())
        process.environment().putAll(env)
        // Starting the process can block, so it runs on the IO dispatcher.
        val built = withContext(Dispatchers.IO) {
            process.start()
        }
        // The resource id returned here serves as the pid for the whole file.
        val pid = registerResource(built)
        infoEvent(EventFlag.Process) { "Starting ($pid) '${args.joinToString(" ")}'" }
        // RunningProcess pairs the started task with the pid.
        RunningProcess(startTask(source) { task ->
            block(pid, built, task)
        }, pid)
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged so it is not reported as a start failure.
        throw e
    } catch (e: Exception) {
        // Other start errors, such as a missing program or directory, become an execution failure
        // carrying the exception message.
        executionFail(e.message ?: "Can't start process")
    }
}

public suspend fun ExecutionContext.mptWriteToProcess(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    // The "process" argument is the Process structure returned by mptExecuteDetached, and its
    // "pid" field selects the resource.
    val pid = arguments["process"]?.valueAt("pid")?.getAsInt() ?: throw IllegalArgumentException("No argument process")
    val line = arguments.asString("content")
    val newLine = arguments.asBoolean("newLine")
    when (val p = getResource(pid)) {
        is Process -> {
            val send = if (newLine) line + '\n' else line
            // A new writer wraps the same stdin on each call. It is flushed but not closed,
            // because closing it would close stdin and stop later writes.
            val bufferedWriter = BufferedWriter(OutputStreamWriter(p.outputStream, Charsets.UTF_8), 8192)
            withContext(Dispatchers.IO) {
                bufferedWriter.write(send)
                bufferedWriter.flush()
            }
        }
        // A missing resource and a resource of another type are reported as separate errors.
        null -> throw IllegalArgumentException("Resource $pid doesn't exist")
        else -> throw IllegalArgumentException("Resource $pid isn't ${Process::class.simpleName}")
    }
    return NullValue
}

public suspend fun ExecutionContext.mptCloseProcessStdin(source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>): Value {
    val pid = arguments["process"]?.valueAt("pid")?.getAsInt() ?: throw IllegalArgumentException("No argument process")
    // Closing stdin lets the program see end of input.
    withContext(Dispatchers.IO) {
        when (val p = getResource(pid)) {
            is Process -> p.outputStream.close()
            null -> throw IllegalArgumentException("Resource $pid doesn't exist")
            else -> throw IllegalArgumentException("Resource $pid isn't ${Process::class.simpleName}")
        }
    }
    return NullValue
}
