package com.sellefen.mpt.exe

/**
 * Failure on an mpt value in a task; the task keeps it instead of reporting it.
 */
class MptValueException(message: String, cause: Throwable? = null) : Exception(message, cause)
