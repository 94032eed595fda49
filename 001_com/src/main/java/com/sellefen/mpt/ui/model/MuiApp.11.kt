package com.sellefen.mpt.ui.model

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.tab.MarkdownView
import com.sellefen.widget.App
import com.sellefen.widget.NotificationLevel
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess

open class MuiApp(
  private val main: MuiStart,
  private val config: MuiConfiguration,
) : App, UriHandler {

  suspend fun exit() {
    val quit = services.runExitOperations(this@MuiApp)
    // The process ends only when runExitOperations returns true; otherwise the app keeps running
    // and a warning is shown.
    if (quit) exitProcess(0)
    notification(NotificationLevel.Warning, "Exiting was blocked by @OnExit operation")
  }

  suspend fun runWithCatch(block: suspend () -> Unit) {
    try {
      block()
    } catch (e: CancellationException) {
      println("CancellationException caught in runWithCatch")
      // Cancellation is rethrown rather than passed to handleError, so the surrounding coroutine
      // still stops; only other failures are reported.
      throw e
    } catch (e: Throwable) {
      handleError(e)
    }
  }

  @Composable
  private fun centerTabsContent(app: MuiApp) {
    Box(
      modifier = Modifier.fillMaxSize().background(app.theme.colors.backgroundMedium),
      contentAlignment = Alignment.TopStart
    ) {
      Column(
        modifier = Modifier.align(Alignment.Center).width(300.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        val painter = app.main.LoadAppIcon()
        // Without an icon, a 250 dp spacer holds its place so the quick-start text stays below a
        // gap.
        if (painter != null) {
          // Greyscale version of the application icon
          val colorMatrix = ColorMatrix()
          colorMatrix.setToSaturation(0f)
          val filter = ColorFilter.colorMatrix(colorMatrix)
          Image(
            painter = painter,
            contentDescription = "Application",
            modifier = Modifier.width(250.dp),
            alpha = 0.5f,
            colorFilter = filter
          )
        } else Spacer(Modifier.size(250.dp))
        // With no quick-start text configured, the column shows only the icon or spacer.
        app.config.app.quickStart?.let {
          MarkdownView(it, app)
        }
      }
    }
  }
}
