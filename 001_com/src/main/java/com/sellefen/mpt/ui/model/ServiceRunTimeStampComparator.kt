/*
 * Sorts service runs by status time stamp, largest first.
 */
package com.sellefen.mpt.ui.model

import com.sellefen.mpt.ui.model.run.ServiceRun

val serviceRunTimeStampDescending = compareByDescending<ServiceRun> {  it.status.timeStamp }
