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
