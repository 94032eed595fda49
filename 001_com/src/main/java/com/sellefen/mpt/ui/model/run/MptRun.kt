/*
 * Defines the shared contract for runs, which also act as a Logger: log and warn both append text
 * to the run's status. The lifecycle is prepare posting a notification, then start, then close,
 * which dismisses this context's input dialogs and publishes the final status. stop closes the
 * context and cancels the job.
 */
package com.sellefen.mpt.ui.model.run

import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.LeafText
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.view.dialog.InputDialog
import com.sellefen.widget.NotificationLevel
import kotlinx.coroutines.Job
import mui.RunState

sealed interface MptRun : Logger {
    val mptTimestamp: Long
    val app: MuiApp
    val parent: MptRun?
    val arguments: List<Value>
    val result: Value?
    val context: MptExecutionContext
    var job: Job?

    var status: RunStatus
    val exceptions: List<Throwable>
        get() = status.exceptions

    val running: Boolean
        get() = status.status == RunState.Running

    override fun log(content: FormattedText, newLine: Boolean) {
        // Each entry replaces status with a copy instead of mutating it, so a state-backed status
        // setter sees every line.
        status = status.copy(log = status.log + content)
    }

    override fun log(message: String, newLine: Boolean) {
        log(LeafText(message), newLine)
    }

    override fun warn(content: FormattedText, newLine: Boolean) {
        // Warnings are stored exactly like log entries, with no separate marking.
        log(content, newLine)
    }

    override fun warn(message: String, newLine: Boolean) {
        warn(LeafText(message), newLine)
    }

    override fun data(content: Value) {
        // Only the value's label is logged, and it goes through the context's logger rather than
        // straight into status.
        context.log(content.label())
    }

    val label: String
    val notificationLevel: NotificationLevel get() = NotificationLevel.Info
    /**
     * This default always returns true after posting the notification at this run's level.
     */
    suspend fun prepare(): Boolean {
        app.notification(notificationLevel, label, this)
        return true
    }

    suspend fun start(): Value?

    suspend fun close() {
        // Close input dialogs still open for this run's context
        app.dialogs.keys.filterIsInstance<InputDialog>()
            .filter { it.context == context }
            .forEach { app.closeDialog(it) }
        // The final flag is true only when the run ended in Error.
        app.notificationUpdateData(this, status, status.status == RunState.Error)
    }

    suspend fun stop() {
        context.close()
        job?.cancel()
        // With job cleared, a repeated stop finds no job to cancel.
        job = null
    }

    suspend fun dispose() {
        // Disposing only stops the run; it does not call close, so dialogs and the notification
        // are not updated here.
        stop()
    }
}
