/*
 * A mutable record value holding named fields in order, together with the structured type that
 * describes them. Fields are looked up by name or by position, and assignField either appends a
 * new field and widens the type to match, or replaces the value of an existing field. The updated
 * flag is set only by markUpdated and cleared by assignedTo, and upToDate reads it.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName

data class StructureValue(
    var fields: List<FieldValue>,
    override var type: StructuredResolvedType
) : Value {

    fun markUpdated() {
        updated = true
    }

    private var updated: Boolean = false
    override val upToDate: Boolean
        get() = updated

    override val qualifiedName: String?
        get() = type.qualifiedName

    override fun valueAt(name: String): Value? {
        return fields.firstOrNull { it.name == name }?.value
    }

    fun valueAt(index: Int): Value? {
        return fields.getOrNull(index)?.value
    }

    fun asString(name: String): String {
        return valueAt(name)?.asString ?: throw IllegalArgumentException("No field $name")
    }

    /**
     * An unknown name appends the field and adds a matching unnamed-owner entry to type.fields, so
     * the type lists every field. An existing field is overwritten only when isEqualTo reports a
     * difference.
     */
    fun assignField(name: String, value: Value) {
        val field = fields.firstOrNull { it.name == name }
        if (field == null) {
            fields += FieldValue(name, value)
            type =
                type.copy(fields = type.fields + TypeWithName(null, name, value.type, null))
        } else if (!field.value.isEqualTo(value)) {
            field.value = value
        }
    }

    override fun isEqualTo(other: Value): Boolean {
        if (other !is StructureValue) return false
        if (fields.size != other.fields.size) return false
        // Field order does not matter. A name that is missing in other gives false.
        return fields.all { field -> other.valueAt(field.name)?.let { field.value.isEqualTo(it) } ?: false }
    }

    // Nesting deeper than 3 levels is elided as "..."
    override fun label(depth: Int): String {
        return if (depth > 3) {
            "..."
        } else {
            // Each nested value is labelled at depth + 1, so a top-level call at 0 shows three
            // nested levels before "...".
            fields.joinToString(", ", "{", "}") { "${it.name} = ${it.value.label(depth + 1)}" }
        }
    }

    override fun shortenLabel(depth: Int): String {
        return if (depth > 3) {
            "..."
        } else {
            // With six fields this gives "{a = 1, b = 2, c = 3, d = 4, ...}".
            fields.joinToString(", ", "{", "}", limit = 4) { "${it.name} = ${it.value.shortenLabel(depth + 1)}" }
        }
    }

    override fun assignedTo(newType: ResolvedType): Value {
        if (newType is StructuredResolvedType) {
            // A non-structured target leaves the flag and type unchanged. Either way, the same
            // instance is returned.
            updated = false
            if (type != newType)
                type = newType
        }

        return this
    }

    override fun castableTo(type: ResolvedType): Boolean {
        return type is StructuredResolvedType
    }

    override fun deepCopy(): Value {
        // Uses the data class copy, so updated starts false in the copy.
        return copy(fields = fields.map { it.copy(value = it.value.deepCopy()) })
    }

}
