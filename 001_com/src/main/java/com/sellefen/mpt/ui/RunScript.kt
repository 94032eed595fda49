/*
 * Loads a script unit from a path, wraps it in a run for the app, and returns the run's value or
 * null.
 */
package com.sellefen.mpt.ui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ScriptRun

import okio.Path

@Suppress("SuspendFunWithCoroutineScopeReceiver")
suspend fun runScript(
  app: MuiApp,
  path: Path
): Value? {
  val mptUnit = mptUnit(path)
  val scriptRun = ScriptRun(app, mptUnit)
  return app.run(scriptRun)
}
