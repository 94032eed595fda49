/*
 * Named field slot whose value can be reassigned in place.
 */
package com.sellefen.mpt.exe.value

data class FieldValue(val name: String, var value: Value)
