/*
 * Renders notifications as rows of a lazy list, choosing a view by the runtime type of each
 * notification's data: plain or formatted text, a live run with stop control and spinner, a run
 * status summary or a test result. Every notification emits one header item, and only when the
 * app's detailedNotifications collection contains it does it also emit detail items (parse errors,
 * exceptions, run events and log lines), keyed from the notification id. The details toggle in
 * each header edits that shared collection, which is what switches the detail items on and off.
 * Log views turn events and log entries into annotated lines and offer a button that copies them
 * as plain text to the system clipboard. A horizontal scroll state can be passed down so that all
 * items in one list scroll sideways together.
 */
package com.sellefen.mpt.ui.model

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Clipboard
import com.composables.icons.fontawesome.solid.Square
import com.composables.icons.fontawesome.solid.Vials
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.format
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.RunStatus
import com.sellefen.mpt.ui.model.run.TestSetsResult
import com.sellefen.mpt.ui.tab.testResults
import com.sellefen.mpt.ui.util.ExceptionView
import com.sellefen.mpt.ui.util.LazyListHorizontalScroll
import com.sellefen.mpt.ui.util.ParsingErrorView
import com.sellefen.mpt.ui.util.lazyItemHorizontalScroll
import com.sellefen.mpt.ui.util.lazyListHorizontalScroll
import com.sellefen.mpt.ui.util.rememberLazyListHorizontalScroll
import com.sellefen.mpt.ui.view.formatResultHeader
import com.sellefen.mpt.ui.view.text.InvisibleLineFeed
import com.sellefen.parser.ParsingError
import com.sellefen.ui.mpt.annotated
import com.sellefen.widget.Notification

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.launch

/**
 * True when the status has at least one event, log line or exception, which is exactly the content
 * that runStatusNotificationDetails can show.
 */
val RunStatus.hasDetails
    get() = events.isNotEmpty() || log.isNotEmpty() || exceptions.isNotEmpty()

/**
 * Decides whether a header offers a details toggle; it must agree with the detail branch in
 * notificationView, so a type returning true here needs detail items there. Runs delegate to their
 * status, so a run with an empty log and no exceptions shows no toggle.
 */
val Notification.hasDetails
    get() = when (val message = data) {
        is FormattedText -> false
        is ParsingError -> true
        is Throwable -> true
        is TestSetsResult -> false
        is MptRun -> message.status.hasDetails
        is RunStatus -> message.hasDetails
        else -> false
    }

/**
 * Base key for the lazy items; detail items add suffixes such as "-details", "-log-3" or
 * "-exception-0", so keys stay unique as long as notification ids are.
 */
private val Notification.key
    get() = "notification-$id"

/**
 * Adds the header item and, if the notification is expanded, its detail items to the list; the
 * caller decides the order of notifications and whether a shared horizontal scroll is used.
 */
fun LazyListScope.notificationView(notification: Notification, app: MuiApp, horizontalScroll: LazyListHorizontalScroll? = null) {
    val key = notification.key
    item(key = key) {
        val message = notification.data
        // A run row is kept to the list width instead of joining the horizontal scroll, so its
        // weighted label and step columns have a bounded width to share.
        Box(if (message is MptRun) Modifier.fillParentMaxWidth().padding(8.dp) else Modifier.lazyItemHorizontalScroll(horizontalScroll).padding(8.dp)) {
            when (message) {
                is FormattedText -> {
                    // The annotated form is rebuilt only when the message instance changes, not on
                    // every recomposition.
                    val text = remember(message) { message.annotated }
                    TextNotification(notification, text, app)
                }

                is MptRun -> MptRunNotification(notification, message, app)
                is TestSetsResult -> TestResultNotification(notification, message, app)
                is RunStatus -> RunStatusNotification(notification, message, app)
                else -> BasicNotificationView(notification, app)
            }
        }
    }
    // Indents detail items under their header.
    val detailModifier = Modifier.padding(start = 24.dp)
    val itemModifier = Modifier.lazyItemHorizontalScroll(horizontalScroll).then(detailModifier)
    if (app.detailedNotifications.contains(notification)) {
        // Data types not matched here add no detail items even when expanded.
        when (val message = notification.data) {
            is ParsingError -> item(key = "$key-details") {
                Box(itemModifier) {
                    ParsingErrorView(message, app)
                }
            }

            is Throwable -> item(key = "$key-details") {
                Box(itemModifier) {
                    ThrowableNotification(message, app)
                }
            }

            is MptRun -> runStatusNotificationDetails(message.status, app, detailModifier, key, horizontalScroll)
            is RunStatus -> runStatusNotificationDetails(message, app, detailModifier, key, horizontalScroll)
        }
    }
}

/**
 * Fallback for data with no dedicated view: shows the notification label in the theme's monospace
 * style, cached until the label or theme changes.
 */
@Composable
fun BasicNotificationView(notification: Notification, app: MuiApp) {
    val text = remember(notification.label, app.theme) {
        buildAnnotatedString {
            pushStyle(app.theme.span(app.theme.monospaceText))
            append(notification.label)
            pop()
        }
    }
    TextNotification(notification, text, app)
}

/**
 * Shared header layout: severity icon and coloured level name, then the details toggle, then the
 * message text.
 */
@Composable
private fun TextNotification(notification: Notification, text: AnnotatedString, app: MuiApp) =
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            app.theme.severityIcon(notification.level.severity),
            notification.level.name,
            Modifier.size(16.dp).align(Alignment.CenterVertically),
            app.theme.colors.severityColor(notification.level.severity)
        )
        Text(
            "${notification.level.name}: ",
            color = app.theme.colors.severityColor(notification.level.severity),
            style = app.theme.textBold
        )
        NotificationDetailAction(notification, app)
        Text(text, softWrap = true, style = app.theme.monospaceText)
        InvisibleLineFeed()
    }

/**
 * Shows "(details)" or "(hide)" only when hasDetails is true; clicking adds or removes this
 * notification in app.detailedNotifications, which decides whether notificationView emits detail
 * items.
 */
@Composable
private fun NotificationDetailAction(notification: Notification, app: MuiApp) {
    if (notification.hasDetails) {
        val detailed = app.detailedNotifications.contains(notification)
        // The lambda reads the captured detailed flag, so detailed is part of the remember key;
        // without it a stale lambda would repeat the same add or remove instead of toggling.
        val detail = remember(detailed, app, notification) {
            {
                if (detailed) {
                    // Assigns the whole collection from the result of minus or plus instead of
                    // changing it in place.
                    app.detailedNotifications = app.detailedNotifications - notification
                } else {
                    app.detailedNotifications = app.detailedNotifications + notification
                }
            }
        }
        Text(
            if (detailed) "(hide)" else "(details)",
            Modifier.clickable(onClick = detail).padding(4.dp),
            color = app.theme.colors.primary,
            style = app.theme.smallText
        )
    }
}

/**
 * Detail body for a Throwable, delegated to ExceptionView.
 */
@Composable
private fun ThrowableNotification(message: Throwable, app: MuiApp) =
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ExceptionView(message, app)
    }

/**
 * Header for a run still in progress: same icon, level and toggle as TextNotification, followed by
 * the live Run row.
 */
@Composable
private fun MptRunNotification(notification: Notification, message: MptRun, app: MuiApp) =
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            app.theme.severityIcon(notification.level.severity),
            notification.level.name,
            Modifier.size(16.dp).align(Alignment.CenterVertically),
            app.theme.colors.severityColor(notification.level.severity)
        )
        Text(
            "${notification.level.name}: ",
            color = app.theme.colors.severityColor(notification.level.severity),
            style = app.theme.textBold
        )
        NotificationDetailAction(notification, app)
        Run(message, app)
        InvisibleLineFeed()
    }

/**
 * Header for a finished run status: label in monospace, a tab, then the result header from
 * formatResultHeader(true) in small text, cached by label, status and theme.
 */
@Composable
private fun RunStatusNotification(notification: Notification, message: RunStatus, app: MuiApp) =
    TextNotification(
        notification,
        remember(notification.label, message, app.theme) {
            buildAnnotatedString {
                pushStyle(app.theme.span(app.theme.monospaceText))
                append(notification.label)
                pop()
                append("\t")
                pushStyle(app.theme.span(app.theme.smallText))
                append(message.formatResultHeader(true).annotated)
                pop()
            }
        },
        app
    )

/**
 * Detail items for a run status: the log lines from statusLog first, then one item per exception.
 * With a null key the items have no keys at all.
 */
private fun LazyListScope.runStatusNotificationDetails(
    message: RunStatus,
    app: MuiApp,
    detailModifier: Modifier = Modifier,
    key: String? = null,
    horizontalScroll: LazyListHorizontalScroll? = null
) {
    statusLog(message, app, detailModifier, key, horizontalScroll)
    for ((i, x) in message.exceptions.withIndex()) {
        item(key = key?.let { "$it-exception-$i" }) {
            Box(Modifier.lazyItemHorizontalScroll(horizontalScroll).then(detailModifier)) {
                ExceptionView(x, app)
            }
        }
    }
}

/**
 * Emits one item per log line, with all events first, formatted according to the developer
 * showVariables setting, and then the raw log entries. An empty status emits no items, so no copy
 * button appears.
 */
fun LazyListScope.statusLog(
    status: RunStatus,
    app: MuiApp,
    modifier: Modifier = Modifier,
    key: String? = null,
    horizontalScroll: LazyListHorizontalScroll? = null
) {
    // The list is built when the items are declared, so it reflects the status at that time.
    val logger: List<AnnotatedString> = buildList {
        for (x in status.events) add(format(x, app.settings.developer.showVariables).annotated)
        for (x in status.log) add(x.annotated)
    }
    val itemModifier = Modifier.lazyItemHorizontalScroll(horizontalScroll)
    itemsIndexed(logger, key = key?.let { { i, _ -> "$it-log-$i" } }) { i, x ->
        if (i == 0) {
            Row(
                itemModifier,
                Arrangement.Start,
                Alignment.Top
            ) {
                // copies the whole log to the clipboard
                val action: () -> Unit = remember(app, logger) {
                    {
                        // Copies plain text only: each line's styling is dropped and lines are
                        // joined with "\n".
                        app.launch {
                            Toolkit.getDefaultToolkit().systemClipboard
                                .setContents(StringSelection(logger.joinToString("\n") { it.text }), null)
                        }
                    }
                }
                Button(
                    action,
                    Modifier.padding(start = 8.dp, end = 4.dp).size(16.dp),
                    colors = app.theme.colors.primaryButton(),
                    contentPadding = PaddingValues(4.dp)
                ) {
                    Icon(
                        FontAwesome.Solid.Clipboard,
                        "Copy Log"
                    )
                }
                Text(x)
            }
        } else {
            Text(x, itemModifier.then(modifier))
        }
    }
}

/**
 * Standalone scrollable view of a run status log with both scrollbars and a copy button at the top
 * end; the vertical state can be passed in so the caller can control or observe scrolling.
 */
@Composable
fun ScrollableStatusLog(verticalState: LazyListState = rememberLazyListState(), status: RunStatus, app: MuiApp) {
    // The list is reset for each new status and then filled by the effect below, so the lines
    // appear after the first composition and not during it.
    val logger = rememberSaveable(status) { mutableStateListOf<AnnotatedString>() }
    // Runs once per status value; events go in before log entries, in the same order as statusLog.
    LaunchedEffect(status) {
        for (x in status.events) logger.add(format(x, app.settings.developer.showVariables).annotated)
        for (x in status.log) logger.add(x.annotated)
    }
    Box {
        val horizontalScroll = rememberLazyListHorizontalScroll()
        SelectionContainer {
            LazyColumn(
                Modifier.lazyListHorizontalScroll(horizontalScroll),
                state = verticalState
            ) {
                // Keyed by index, which is stable because lines are only ever appended.
                itemsIndexed(logger, key = { i, _ -> i }) { _, x ->
                    val itemModifier = Modifier.lazyItemHorizontalScroll(horizontalScroll)
                    Text(x, itemModifier)
                }
            }
        }
        // copies the whole log to the clipboard
        val action: () -> Unit = remember(app, logger) {
            {
                app.launch {
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(logger.joinToString("\n") { it.text }), null)
                }
            }
        }
        // Declared after the list inside the Box, so it is drawn on top of the list at the top-end
        // corner.
        Button(
            action,
            Modifier.padding(top = 10.dp, end = 20.dp).size(30.dp).align(Alignment.TopEnd),
            colors = app.theme.colors.primaryButton(),
            contentPadding = PaddingValues(5.dp)
        ) {
            Icon(
                FontAwesome.Solid.Clipboard,
                "Copy Log"
            )
        }
        VerticalScrollbar(
            rememberScrollbarAdapter(verticalState),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
        )
        // The end padding leaves room at the bottom-right corner where the vertical scrollbar
        // runs.
        HorizontalScrollbar(
            horizontalScroll,
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
        )
    }
}

/**
 * Live row for a running MptRun: a stop icon, a progress spinner, the run label and, when known,
 * the operation of the current step.
 */
@Composable
fun Run(run: MptRun, app: MuiApp) =
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val stop: () -> Unit = remember(app, run) {
            {
                // The stop call runs in a new scope from app.newScope() and not in the
                // composition, so a click does not block the UI thread.
                app.newScope().launch { run.stop() }
            }
        }
        Icon(
            FontAwesome.Solid.Square,
            "Stop",
            Modifier.size(25.dp).onClick(onClick = stop),
            app.theme.colors.error
        )
        CircularProgressIndicator(
            Modifier.align(Alignment.CenterVertically).size(25.dp),
            color = app.theme.colors.material.primary
        )
        // The label takes weight 3 and the step name weight 1, so with a step shown the label gets
        // three quarters of the leftover width (for example 300 of 400 dp) and the step gets the
        // rest. Without a step the label takes all of it.
        Text(
            run.label,
            Modifier.weight(3f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = app.theme.text
        )
        val step = run.status.currentStep
        if (step != null) {
            Text(
                step.operation.qualifiedName,
                Modifier.weight(1f),
                color = Color.DarkGray,
                fontSize = 10.sp,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

/**
 * Header for test results. Because hasDetails is false for TestSetsResult,
 * NotificationDetailAction adds no toggle here, and the summary comes from testResults.
 */
@Composable
private fun TestResultNotification(notification: Notification, results: TestSetsResult, app: MuiApp) =
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            FontAwesome.Solid.Vials,
            "Test",
            Modifier.size(16.dp).align(Alignment.CenterVertically),
        )
        Text(
            "Tests: ",
            style = app.theme.textBold
        )
        NotificationDetailAction(notification, app)
        Text(
            run {
                testResults(app, results.tests, results.status, true, results.stopped)
            }, style = app.theme.text
        )
    }
