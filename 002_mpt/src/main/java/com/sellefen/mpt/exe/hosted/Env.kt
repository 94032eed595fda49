/*
 * Reads host environment variables, giving null when a variable is unset.
 */
package com.sellefen.mpt.exe.hosted

object Env {
    fun get(key: String): String? = System.getenv(key)
}
