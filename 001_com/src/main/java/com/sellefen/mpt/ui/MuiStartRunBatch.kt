package com.sellefen.mpt.ui

import mui.UserKind
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.model.service.Services
import kotlin.time.measureTime
import kotlin.time.measureTimedValue

/**
 * Runs the script without UI, after building the services and the model and checking the license.
 */
internal suspend fun MuiStart.runBatchBody(): Any? {
  // Copied to a local so the null check below smart-casts it for the rest of the function.
  val script = script
  if (script == null) {
    echo("When running with no UI, a script must be provided")
    return Unit
  }
  var services: Services? = null
  val servicesTime = measureTime {
    // measureTime runs its block once in place, so services is assigned before the model is built.
    services = newServices(mui)
  }
  echo("Services in ${servicesTime.inWholeMilliseconds} ms")
  val appTime = measureTimedValue {
    MuiApp(this, services!!, ::notificationHandler)
  }
  val app = appTime.value
  echo("Model in ${appTime.duration.inWholeMilliseconds} ms")
  // The licence is read now, so the check below doesn't see the start value of the background check.
  app.updateLicense()
  when (val license = app.licenseResult) {
    is LicenseVerificationResult.Invalid -> {
      echo("Invalid license ${license.message}.")
      return Unit
    }
    is LicenseVerificationResult.Valid -> {
      // A valid evaluator license still stops batch runs.
      if (license.claims.kind == UserKind.Evaluator) {
        echo("Evaluation license doesn't permit cli calls.")
        return Unit
      }
    }
    else -> {}
  }
  val scriptRun = ScriptRun(app, mptUnit(script))
  // A null run result prints the missing-script message.
  return app.run(scriptRun) ?: echo("When running with no UI, a script must be provided")
}
