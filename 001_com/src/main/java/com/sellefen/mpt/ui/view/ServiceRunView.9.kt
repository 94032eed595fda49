/*
 * Two private helpers both store the given StructureValue as the ServiceRun's options, replacing
 * any earlier value.
 */
package com.sellefen.mpt.ui.view

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.ui.model.run.ServiceRun

private fun setServiceOptions(run: ServiceRun, it: StructureValue) {
    run.options = it
}

private fun setLazyServiceOptions(run: ServiceRun, it: StructureValue) {
    run.options = it
}
