/*
 * Command-line entry point that runs MuiStart with "--no-ui" appended to the arguments.
 */
package com.sellefen.mpt.ui

import com.github.ajalt.clikt.core.main

@JvmName("main")
fun batchMain(args: Array<String>) {
    val mui = loadMuiConfiguration()
    MuiStart(mui).main(args + "--no-ui")
}
