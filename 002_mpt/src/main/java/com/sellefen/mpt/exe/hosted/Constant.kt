/*
 * Builds the fixed table of host-derived values that an evaluation context exposes under "mpt::"
 * names.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.utilities.workingDirectory
import okio.FileSystem

fun EvaluationContext.hostedConstants(): Map<String, Value> = buildMap {
    put("mpt::platform", currentPlatform().value)
    put("mpt::workingDirectory", workingDirectory.value)
    // This path comes from the evaluation context, unlike the system temporary directory below.
    put("mpt::tmpDirectory", tmpPath.value)
    put("mpt::systemTmpDirectory", FileSystem.SYSTEM_TEMPORARY_DIRECTORY.value)
}
