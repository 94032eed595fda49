/*
 * Sealed parent that groups the standard value kinds under Value.
 */
package com.sellefen.mpt.exe.value

sealed interface StandardValue : Value
