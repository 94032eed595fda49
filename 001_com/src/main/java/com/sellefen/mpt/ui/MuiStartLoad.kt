/*
 * Builds the services and then the app model, writing each into Compose states so callers see
 * progress, the loaded app or a failure.
 */
package com.sellefen.mpt.ui

import androidx.compose.runtime.MutableState
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.widget.NotificationLevel
import java.util.concurrent.CancellationException
import kotlin.time.measureTime

@Suppress("LongMethod")
internal fun MuiStart.loadApp(
  servicesState: MutableState<Services?>,
  stepState: MutableState<String?>,
  appState: MutableState<MuiApp?>,
  errorState: MutableState<Exception?>
) {
  try {
    val servicesTime = measureTime {
      servicesState.value = newServices(mui)
    }
    stepState.value = "Services in ${servicesTime.inWholeMilliseconds} ms"
    val appTime = measureTime {
      appState.value = MuiApp(this, servicesState.value!!, ::notificationHandler)
    }
    // The total is the sum of both timings, e.g. 120 ms plus 80 ms shows 200 ms.
    stepState.value = "Services + Model in ${servicesTime.inWholeMilliseconds + appTime.inWholeMilliseconds} ms"
    appState.value!!.notification(NotificationLevel.Log, "Loading ${stepState.value}", null)
  } catch (ex: CancellationException) {
    echo(ex, err = true)
    errorState.value = ex
    throw ex
  } catch (ex: Exception) {
    echo(ex, err = true)
    errorState.value = ex
  }
}
