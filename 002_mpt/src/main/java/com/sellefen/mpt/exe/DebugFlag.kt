/*
 * Debug switches, each with one or more alias names, a help line and a visibility flag. Every
 * entry listed here keeps the default visible value of true.
 */
package com.sellefen.mpt.exe

/**
 * Any alias in names refers to the same flag, for example "var" and "variables" both map to
 * Variables.
 */
enum class DebugFlag(val names: Array<String>, val help: String, val visible: Boolean = true) {

    Timing(arrayOf("timing"), "Presents initialization and active time"),

    ModulePaths(arrayOf("modules", "paths", "path"), "Presents module paths on startup"),

    Variables(arrayOf("variables", "variable", "var"), "Presents variables values"),

    Stacktrace(arrayOf("stacktrace", "stack"), "Presents detailed stacktrace"),

    TestLog(arrayOf("testlog", "log"), "Presents logs during tests"),

    KeepTmpPath(arrayOf("keeptmp", "tmp"), "Doesn't delete created tmp path with newTmpPath when stopping"),

    InlinedJson(
        arrayOf("jsonobject", "json"),
        "The JSON format is only produced at the end of the execution in one object"
    ),

    Terminal(
        arrayOf("terminal", "term"),
        "Present the terminal information"
    )
}
