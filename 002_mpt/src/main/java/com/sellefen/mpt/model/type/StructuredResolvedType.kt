/*
 * Models a record-like type that has an optional qualified name, its own fields, fields inherited
 * from mixins, nullability, type arguments and constraints. Instances are immutable: each "new"
 * method returns a copy, or the same instance when nothing changes. Because allFields is computed
 * once in the constructor, every copy rebuilds the merged field list. Assignability is structural,
 * checked field by field against the target type. A common type is first sought among shared
 * mixins by qualified name; failing that, an anonymous type is built from the fields both sides
 * share.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.anyStandardType
import com.sellefen.mpt.model.failureStandardType
import com.sellefen.mpt.model.nothingStandardType

data class StructuredResolvedType(
    val qualifiedName: String?,
    val fields: List<TypeWithName>,
    val mixins: List<StructuredResolvedType> = emptyList(),
    override val nullable: Boolean = false,
    override val argumentTypes: Map<String, ResolvedType> = emptyMap(),
    override val constrains: List<ResolvedConstrain> = emptyList(),
) : ResolvedType {

    /**
     * Own fields come first, and a mixin field is added only if no own field has its name. The
     * check looks at own fields only, so a name found in two mixins is added twice, and find-based
     * lookups return the earlier mixin's entry.
     */
    val allFields: List<TypeWithName> = buildList {
        addAll(this@StructuredResolvedType.fields)
        mixins.forEach {
            for (mixinField in it.allFields) {
                if (fields.none { it.name == mixinField.name }) {
                    add(mixinField)
                }
            }
        }
    }


    override val label: String = buildString {
        // A named type shows its name, and an anonymous one lists its fields, as "{a: A, b: B}".
        // Argument labels follow in map order and "?" marks nullability, so "Pair" with arguments
        // A and B, nullable, gives "Pair<A, B>?".
        append(qualifiedName ?: allFields.joinToString(", ", "{", "}") { it.name + ": " + it.type.label })
        if (argumentTypes.isNotEmpty()) {
            append("<" + argumentTypes.values.joinToString { it.label } + ">")
        }
        if (nullable) {
            append("?")
        }
    }

    /**
     * Mixins are searched first and depth-first, so a field declared in a mixin wins over an own
     * field with the same name. This is the reverse of the priority used by allFields.
     */
    fun baseFieldFor(fieldName: String): TypeWithName? {
        val mixinField = mixins.firstNotNullOfOrNull { mixin ->
            mixin.baseFieldFor(fieldName)
        }
        return mixinField ?: fields.find { it.name == fieldName }
    }

    override fun clearConstrains(): ResolvedType {
        if (constrains.isEmpty()) {
            return this
        }
        return copy(constrains = emptyList())
    }

    override fun newWithConstrain(constrain: ResolvedConstrain): StructuredResolvedType {
        return copy(constrains = constrains + constrain)
    }

    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): StructuredResolvedType {
        // On an empty list, dropLast removes nothing, so the constraint is simply appended.
        return copy(constrains = constrains.dropLast(1) + constrain)
    }


    override fun newNullable(nullable: Boolean): ResolvedType {
        if (nullable == this.nullable) {
            return this
        }
        return copy(nullable = nullable)
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): StructuredResolvedType {
        return if (this.argumentTypes == new) this else copy(argumentTypes = new)
    }

    /**
     * Every field of the target must exist here with an assignable type, unless the target field
     * has a default. Extra fields on this side are ignored.
     */
    override fun assignableTo(other: ResolvedType): Boolean {
        when (other) {
            is RecursiveResolvedType -> return this.assignableTo(other.resolved)
            is StructuredResolvedType -> {
                val allFields = other.allFields.all {
                    val thisField = this.allFields.find { thisField -> thisField.name == it.name }
                    // A missing field becomes unresolved, so only the target's default can satisfy
                    // it.
                    val otherType = thisField?.type ?: unresolved
                    val type2 = it.type

                    // A recursive field type matches only another recursive type that references
                    // the same source span. A default on the target does not help in this case.
                    if (otherType is RecursiveResolvedType) {
                        // Nothing if not same
                        return@all type2 is RecursiveResolvedType &&
                                (otherType.referenced.position == type2.referenced.position && otherType.referenced.endPosition == type2.referenced.endPosition)
                    }
                    // For example, this {x, y} is assignable to {x, z = default}: x is checked,
                    // and z is missing but has a default.
                    thisField != null && otherType.assignableTo(type2)
                            || it.default != null
                }

                // A nullable type is assignable only to a nullable target.
                return allFields && (!nullable || other.nullable) && checkArgumentTypes(other)
            }

            is StandardResolvedType -> {
                return other.type == anyStandardType && (!nullable || other.nullable)
            }

            else -> return false
        }
    }

    /**
     * Names are compared one level deep: self against the other, own mixins against the other and
     * its mixins, then the other's mixins against self. Two anonymous types have equal null names,
     * so the first check already returns this.
     */
    fun commonMixin(other: StructuredResolvedType): ResolvedType? {
        if (qualifiedName == other.qualifiedName) {
            return newNullable(nullable || other.nullable)
        }
        // Optimisé d'1 niveau
        for (type1 in mixins) {
            if (type1.qualifiedName == other.qualifiedName) {
                return type1.newNullable(nullable || other.nullable)
            }
            for (type2 in other.mixins) {
                if (type1.qualifiedName == type2.qualifiedName) {
                    return type1.newNullable(nullable || other.nullable)
                }
            }
        }
        for (type2 in other.mixins) {
            if (type2.qualifiedName == qualifiedName) {
                return type2.newNullable(nullable || other.nullable)
            }
        }
        return null
    }

    private fun checkSameType(type1: StructuredResolvedType, type2: StructuredResolvedType): Boolean {
        // Unlike commonMixin, anonymous types never count as the same here.
        return type1.qualifiedName != null && type1.qualifiedName == type2.qualifiedName
    }

    fun isMixin(type: StructuredResolvedType): Boolean {
        if (checkSameType(this, type)) {
            return true
        }
        return mixins.any {
            checkSameType(it, type) || it.isMixin(type)
        }
    }

    /**
     * Unresolved and failure leave this unchanged, nothing adds nullability, and any
     * non-structured type widens to any.
     */
    override fun commonTypeWith(other: ResolvedType): ResolvedType {
        when {
            other is UnresolvedType -> {
                return this
            }

            other is StandardResolvedType && other.type == failureStandardType -> {
                return this
            }

            other is StandardResolvedType && other.type == nothingStandardType -> {
                return newNullable(true)
            }

            other !is StructuredResolvedType -> return anyResolvedType.newNullable(nullable || other.nullable)
            else -> {
                return commonMixin(other)
                    ?: if (allFields.isNotEmpty() && other.allFields.isNotEmpty()) {
                        // Only names present on both sides are kept, with merged types and the
                        // other side's source and default. For example, {a: X, b: Y} and {a: X, c:
                        // Z} give {a: common(X, X)}.
                        val allNotNull = allFields.mapNotNull { field ->
                            val otherField =
                                other.allFields.find { thisField -> thisField.name == field.name }
                                    ?: return@mapNotNull null
                            return@mapNotNull TypeWithName(
                                otherField.source,
                                otherField.name,
                                field.type.commonTypeWith(otherField.type),
                                otherField.default
                            )
                        }
                        StructuredResolvedType(null, allNotNull, nullable = nullable || other.nullable)
                    } else {
                        // If either side has no fields, the result is an empty anonymous type.
                        StructuredResolvedType(null, emptyList(), nullable = nullable || other.nullable)
                    }
            }
        }
    }

    override fun atName(name: String): ResolvedType? {
        return allFields.find { it.name == name }?.type
    }

    override fun collectParametricTypes(): Map<String, ParametricResolvedType> {
        return buildMap {
            for (field in allFields) {
                // When two fields share a parameter name, the later field's entry overwrites the
                // earlier one.
                putAll(field.type.collectParametricTypes())
            }
        }
    }

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): StructuredResolvedType {
        val newArgumentsTypes = argumentTypes.mapValues {
            it.value.resolveParametricTypes(resolvedParametricType)
        }
        val newFields = fields.map {
            it.copy(type = it.type.resolveParametricTypes(resolvedParametricType))
        }
        val newMixins = mixins.map {
            it.resolveParametricTypes(resolvedParametricType)
        }
        // Mixins are resolved recursively, and the copy recomputes allFields and label from the
        // new parts.
        return copy(fields = newFields, mixins = newMixins, argumentTypes = newArgumentsTypes)
    }

    override fun defaultValue(): Value {
        // The default value is a structure that holds no field values.
        return StructureValue(emptyList(), this)
    }

    override val isRecursiveType: Boolean get() {
        return super.isRecursiveType || allFields.any { it.type.isRecursiveType }
    }
}
