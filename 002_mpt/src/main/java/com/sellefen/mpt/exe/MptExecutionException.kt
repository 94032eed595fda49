package com.sellefen.mpt.exe

/**
 * Failure of mpt code running in a task; the task keeps it instead of reporting it.
 */
class MptExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)
