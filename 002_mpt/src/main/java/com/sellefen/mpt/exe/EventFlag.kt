/*
 * Lists the event topics that can be switched on. Each has the lowercase aliases accepted from
 * user input and a help line.
 */
package com.sellefen.mpt.exe

/**
 * parseEventFlag compares `names` against the lowercased input, so aliases must be lowercase. If
 * two entries share an alias, only the first entry in declaration order can be matched by it.
 */
enum class EventFlag(val names: Array<String>, val help: String) {
    Operation(arrayOf("operations", "operation", "op"), "Presents operation calls"),
    StdLib(arrayOf("stdlib", "std"), "Presents calls to MPT standard library operations"),
    Commands(arrayOf("commands", "command"), "Presents commands consumption"),
    Process(arrayOf("process", "proc"), "Presents state messages of processes"),
    Resource(arrayOf("resources", "resource"), "Resources events"),
    Task(arrayOf("tasks", "task"), "Tasks events"),
    Stdout(arrayOf("stdout", "out"), "Presents stdout of processes"),
    StdErr(arrayOf("stderr", "err"), "Presents stderr of processes"),
    Socket(arrayOf("socket"), "Presents state messages for sockets"),
    Input(arrayOf("input"), "Presents wrote input to processes and sockets"),
    Search(arrayOf("search"), "Show events for searches"),
    Filter(arrayOf("filter"), "Show events for filters"),
    Replace(arrayOf("replace"), "Show events for replace visits"),
    TmpPath(arrayOf("tmppath", "tmp"), "Presents created and deleted tmp path"),
    Cache(arrayOf("cache"), "Presents cache events");
}
