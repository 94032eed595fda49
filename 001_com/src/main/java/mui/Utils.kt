package mui

/**
 * Generate a new UUID
 */
fun newUuid(): String {
    return com.sellefen.mpt.exe.hosted.newUuid().toString()
}

/**
 * Returns the hosted newUuid(value) result converted with toString().
 */
fun newUuidFrom(value: Any): String {
    return com.sellefen.mpt.exe.hosted.newUuid(value).toString()
}

/**
 * The callback of the converters: it receives each converted value with its Kotlin result.
 */
typealias classMatch = (com.sellefen.mpt.exe.value.Value, Any) -> Unit
