/*
 * Defines the shared typing rules for built-in types: assignability, merging two types into a
 * common one, choosing the narrower of two, and producing an initial runtime value. Nullability is
 * derived from the declaration and the forced flag. The merge and narrowing rules both lean on
 * assignableTo, which also checks argument types through checkArgumentTypes.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.booleanStandardType
import com.sellefen.mpt.model.failureStandardType
import com.sellefen.mpt.model.intStandardType
import com.sellefen.mpt.model.listStandardType
import com.sellefen.mpt.model.mapStandardType
import com.sellefen.mpt.model.nothingStandardType
import com.sellefen.mpt.model.pathStandardType
import com.sellefen.mpt.model.realStandardType
import com.sellefen.mpt.model.regexStandardType
import com.sellefen.mpt.model.stringStandardType
import com.sellefen.mpt.model.parser.StandardTypeDeclaration

sealed interface StandardResolvedType : ResolvedType {

    val type: StandardTypeDeclaration
    val forcedNullable: Boolean

    /**
     * The nothing declaration is nullable regardless of forcedNullable.
     */
    override val nullable
        get() = type == nothingStandardType || forcedNullable

    /**
     * A nullable source needs a nullable target. Each argument of the target must exist here under
     * the same name with a type assignable to it. A nothing type with an otherwise unrelated
     * declaration fits only nothing or a nullable target.
     */
    override fun assignableTo(other: ResolvedType): Boolean {
        return when {
            other is ParametricResolvedType -> true
            other is RecursiveResolvedType -> this.assignableTo(other.resolved)
            else -> when {
                other !is StandardResolvedType -> false
                this.type.assignableTo(other.type) -> (!nullable || other.nullable) && checkArgumentTypes(other)
                else -> {
                    type == nothingStandardType
                            && (other.type == nothingStandardType || other.nullable)
                            && checkArgumentTypes(other)
                }
            }
        }
    }

    /**
     * Branch order matters: an unresolved or failure side yields the other side, so merging
     * failure with nothing yields nothing. Otherwise the wider declaration wins with combined
     * nullability, nothing widens the other to nullable, and unrelated types fall back to the any
     * type.
     */
    override fun commonTypeWith(other: ResolvedType): ResolvedType {
        return when {
            other is UnresolvedType -> this
            type == failureStandardType -> other
            (other is StandardResolvedType && other.type == failureStandardType) -> this
            type == nothingStandardType && other !is StandardResolvedType -> other.newNullable(true)
            other is StandardResolvedType -> when {
                this.type.assignableTo(other.type) -> other.newNullable(this.nullable || other.nullable)
                other.type.assignableTo(this.type) -> this.newNullable(this.nullable || other.nullable)
                else -> {
                    if (type == nothingStandardType) other.newNullable(true)
                    else if (other.type == nothingStandardType) newNullable(true)
                    else anyResolvedType.newNullable(this.nullable || other.nullable)
                }
            }

            else -> anyResolvedType.newNullable(this.nullable || other.nullable)
        }
    }

    /**
     * Structured types always win. If exactly one side is assignable to the other, that side is
     * returned, and equal, mutually assignable or unrelated pairs keep this.
     */
    override fun mostSpecialized(other: ResolvedType): ResolvedType {
        return when {
            other is StructuredResolvedType -> other
            other !is StandardResolvedType -> this
            this == other -> this
            this.assignableTo(other) && !other.assignableTo(this) -> this
            !this.assignableTo(other) && other.assignableTo(this) -> other
            else -> this
        }
    }

    /**
     * Returns empty without looking at argument types.
     */
    override fun collectParametricTypes(): Map<String, ParametricResolvedType> {
        return emptyMap()
    }

    override fun defaultValue(): Value {
        // Declarations outside this list, failure included, throw.
        return when (type) {
            nothingStandardType -> NullValue
            booleanStandardType -> BooleanValue(false, this)
            intStandardType -> IntValue(0, this)
            realStandardType -> RealValue(0.0, this)
            regexStandardType -> StringValue(".*", this)
            stringStandardType, pathStandardType -> StringValue("", this)
            listStandardType -> ListValue(mutableListOf(), this)
            mapStandardType -> MapValue(mutableMapOf(), this)
            else -> throw IllegalArgumentException("Can't create default value for standard type ${type.qualifiedName}")
        }
    }
}
