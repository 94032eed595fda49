/*
 * Compose screens for a loading state and for the main window, with the main window's status bar
 * built from the app's notifications and license state. LoadingView needs only a MuiStart and
 * builds its own Theme. MainView takes all of its styling from the MuiApp theme. It supplies the
 * app as the URI handler and a themed context menu to everything below it, then stacks a
 * BorderLayout of tab areas above StatusBar. StatusBar picks which notifications to show, and
 * ShortNotificationView draws each one as an icon plus label.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.ExclamationCircle
import com.dzirbel.contextmenu.ContextMenuColors
import com.dzirbel.contextmenu.ContextMenuMeasurements
import com.dzirbel.contextmenu.ContextMenuParams
import com.dzirbel.contextmenu.MaterialContextMenuRepresentation
import com.dzirbel.contextmenu.MaterialTextContextMenu
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.TabPlace
import com.sellefen.widget.Notification
import com.sellefen.widget.tab.BorderLayout
import com.sellefen.widget.theme.Theme
import kotlin.time.Clock
import kotlin.time.Instant

@Composable
fun LoadingView(main: MuiStart, step: String? = null) {
    // A fresh Theme is built here because only a MuiStart is available. Remember keeps the same
    // instance across recompositions.
    val theme = remember { Theme() }
    MaterialTheme(colors = theme.colors.material) {
        Surface {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is optional. When LoadAppIcon returns null, only the spinner column
                    // is shown, still centred.
                    main.LoadAppIcon()?.let {
                        Image(it, "Application", Modifier.size(250.dp))
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.CenterVertically).size(30.dp),
                                color = theme.colors.material.primary,
                            )
                            Text(
                                text = "Loading",
                                style = TextStyle(fontSize = theme.text.fontSize * 2, fontWeight = FontWeight.Bold),
                            )
                        }
                        // A null step hides the second line, leaving only the spinner and the
                        // "Loading" title.
                        if (step != null) {
                            Text(
                                text = step,
                                style = TextStyle(fontSize = theme.text.fontSize * 1.2),
                            )
                        }
                    }
                }
            }
        }
    }

}

@Composable
fun MainView(app: MuiApp) {
    val theme = app.theme

    MaterialTheme(colors = theme.colors.material, typography = theme.typography) {
        // The app itself is the LocalUriHandler, so any descendant that opens a link is routed
        // through MuiApp.
        CompositionLocalProvider(LocalUriHandler provides app) {
            val materialColors = MaterialTheme.colors
            val textHeight = theme.textHeight
            // The menu style is rebuilt only when the text height or material colors change. Item
            // height is 2.2 times the text height, and icons are one text height square. For
            // example, a textHeight of 14 gives 30.8 dp items with 14 dp icons.
            val contextMenuRepresentation = remember(textHeight, materialColors) {
                MaterialContextMenuRepresentation(
                    ContextMenuParams(
                        measurements = ContextMenuMeasurements(
                            itemHeight = (theme.textHeight * 2.2f).dp,
                            itemPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            iconSize = theme.textHeight.dp,
                            iconPadding = 4.dp,
                        ),
                        colors = ContextMenuColors(materialColors),
                    )
                )
            }
            CompositionLocalProvider(
                LocalContextMenuRepresentation provides contextMenuRepresentation,
                LocalTextContextMenu provides MaterialTextContextMenu,
            ) {
                Surface {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // weight(1f) lets the tab area take all vertical space the status bar
                        // leaves. The West and East tab lists are passed with 0.25f and 0.3f
                        // respectively, and ViewCenterTabs supplies the centre content.
                        BorderLayout(
                            app,
                            Modifier.fillMaxWidth().weight(1f),
                            app.tabsFor(TabPlace.West),
                            0.25f,
                            app.tabsFor(TabPlace.East),
                            0.3f
                        ) { app.ViewCenterTabs() }
                        StatusBar(theme, app)
                    }
                }
            }
        }
    }

}

@Composable
private fun StatusBar(theme: Theme, app: MuiApp) {
    // The bar is one text height plus 14 dp tall, e.g. 28 dp for a text height of 14. A click
    // anywhere on it opens the activity view. SpaceBetween pushes the three boxes below to the
    // left, middle and right.
    Row(
        Modifier
            .background(theme.colors.backgroundMedium)
            .padding(horizontal = 8.dp)
            .height((theme.textHeight + 14).dp)
            .fillMaxWidth()
            .clickable { app.openActivity() },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This keeps unseen notifications whose severity is at or above the configured level and
        // takes the most severe. maxByOrNull returns the first of equal maxima, so reversing first
        // makes ties go to the entry nearest the end of the unseen list. The value is recomputed
        // only when the level setting or the notification count changes.
        val highestNotification = remember(app.settings.view.notificationLevel, app.notifications.size) {
            app.unseenNotifications().filter { app.settings.view.notificationLevel <= it.level.severity }.reversed().maxByOrNull { it.level.severity }
        }
        // Unlike the left box, this searches all notifications, seen or not, for the latest one
        // meeting the level threshold.
        val last = remember(app.settings.view.notificationLevel, app.notifications.size) {
            app.notifications.lastOrNull { app.settings.view.notificationLevel <= it.level.severity }
        }
        Box {
            // When the most severe unseen notification is also the latest one, it is left out here
            // because the right-hand box already shows it.
            if (highestNotification != null && highestNotification != last)
                ShortNotificationView(highestNotification, app, theme)
        }
        Box {
            // The license badge appears both for a failed license and for a valid evaluation
            // license. A valid full license hides it.
            if (!app.licenseOk || app.evaluationLicense) {
                Row(
                    modifier = Modifier
                        .background(theme.colors.backgroundDark, shape = RoundedCornerShape(5.dp))
                        .padding(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each branch yields a text and color pair. Invalid results use the failure
                    // color, and Valid evaluation results use the warning color.
                    val (text, color) = when (val licenseResult = app.licenseResult) {
                        is LicenseVerificationResult.Invalid ->
                            buildString {
                                append(licenseResult.message)
                                append(" (")
                                // When no service can run, "locked" is shown. Otherwise the
                                // remaining count is 3 minus serviceCalls, so 1 call so far reads
                                // "2 services left".
                                if (!app.canRunService)
                                    append("locked")
                                else
                                    append("${3 - app.serviceCalls} services left")
                                append(")")
                            } to app.theme.colors.failure

                        is LicenseVerificationResult.Valid ->
                            buildString {
                                append("Evaluation license")
                                // expires is read as epoch seconds, and when it is null the day
                                // suffix is omitted.
                                val expires = licenseResult.claims.expires
                                if (expires != null) {
                                    val expiresInstant = Instant.fromEpochSeconds(expires)
                                    val now = Clock.System.now()
                                    // inWholeDays truncates toward zero, so 36 hours left shows
                                    // "in 1 days". A time already past shows zero or a negative
                                    // count.
                                    append(" (in ${(expiresInstant - now).inWholeDays} days)")
                                }
                            } to app.theme.colors.warning
                    }
                    // The icon is tinted with the same color chosen for the text, so failure and
                    // evaluation states are told apart by color.
                    Icon(
                        FontAwesome.Solid.ExclamationCircle,
                        "License Info",
                        Modifier.size(16.dp).align(Alignment.CenterVertically),
                        color,
                    )
                    // A long license message is cut with an ellipsis instead of widening the bar.
                    Text(
                        text,
                        color = color,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        style = theme.textBold
                    )
                }
            }
        }
        Box {
            // The rightmost slot always holds the latest notification that passes the level
            // filter, whether seen or not.
            if (last != null)
                ShortNotificationView(last, app, theme)
        }
    }
}

@Composable
private fun ShortNotificationView(notification: Notification, app: MuiApp, theme: Theme) {
    Row(
        modifier = Modifier
            .background(theme.colors.backgroundDark, shape = RoundedCornerShape(5.dp))
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both glyph and tint come from the theme by severity. The level name serves as the
        // content description.
        Icon(
            app.theme.severityIcon(notification.level.severity), notification.level.name,
            Modifier.size(16.dp).align(Alignment.CenterVertically),
            app.theme.colors.severityColor(notification.level.severity)
        )
        // The label is cut with an ellipsis so a long notification cannot stretch the status bar.
        Text(
            notification.label, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, style = theme.text
        )
    }
}
