package com.sellefen.mpt.exe

/**
 * Level of an event built from a throwable; it is the event's topic.
 */
enum class ExecutionEventLevel {
    Error
}
