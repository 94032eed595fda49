/*
 * Common contract for resolved types: a label, nullability, argument types and constraints, `new…`
 * variants, compatibility checks and parametric substitution, with defaults for specialization,
 * member lookup and calls.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.Value

sealed interface ResolvedType {
  val label: String

  val nullable: Boolean
  val argumentTypes: Map<String, ResolvedType>
  val constrains: List<ResolvedConstrain>

  fun clearConstrains(): ResolvedType

  fun newWithConstrain(constrain: ResolvedConstrain): ResolvedType
  fun newReplaceLastConstrains(constrain: ResolvedConstrain): ResolvedType
  fun newNullable(nullable: Boolean): ResolvedType
  fun newWithArgumentTypes(newArgumentTypes: Map<String, ResolvedType>): ResolvedType

  fun assignableTo(other: ResolvedType): Boolean
  fun commonTypeWith(other: ResolvedType): ResolvedType
  fun mostSpecialized(other: ResolvedType): ResolvedType = this
  fun atName(name: String): ResolvedType? = null

  // Type returned by a call, which may depend on the argument types.
  fun typeAfterCall(argumentTypes: Map<String, ResolvedType>): ResolvedType = this
  fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): ResolvedType
  /**
   * Looks up a parametric type by its id in this type's argument types. For example, with
   * argumentTypes {T: X}, a parametric with id T yields X, while an unmapped parametric type is
   * returned as is.
   */
  fun resolved(type: ResolvedType): ResolvedType = when (type) {
    is ParametricResolvedType -> argumentTypes[type.id] ?: type
    else -> type
  }
  fun resolvedLabel(type: ResolvedType): String = resolved(type).label
  fun collectParametricTypes(): Map<String, ParametricResolvedType>

  /**
   * A type counts as recursive when any of its argument types is recursive, so recursion nested at
   * any depth is reported. With no argument types, it is false.
   */
  val isRecursiveType: Boolean get() = argumentTypes.values.any { it.isRecursiveType }
  fun defaultValue(): Value
}
