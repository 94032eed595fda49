/*
 * Stands in for a type reached through a reference, whose target is filled in later by assigning
 * [resolved]; until then it holds `unresolved`. Assignability, common type, default value and
 * member lookup are forwarded to [consolidated], so they reflect whatever has been assigned when
 * they are called. The `new…` methods return copies carrying extra nullability, argument types or
 * constraints instead of changing this object.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.parser.ast.Node

/**
 * Type that refers to [referenced]; the type found for it is set into [resolved]. You should use
 * [consolidated] instead of [resolved] when processing this object.
 */
data class RecursiveResolvedType(
  val referenced: TypeReference,
  val forcedNullable: Boolean = false,
  val addedArgumentTypes: Map<String, ResolvedType> = mapOf(),
  val addedConstrains: List<ResolvedConstrain> = listOf(),
) : ResolvedType {
  /**
   * Declared in the class body, so it is not part of the data class's equals, hashCode or copy:
   * every copy made by the `new…` methods starts again with `unresolved`.
   */
  var resolved: ResolvedType = unresolved

  /**
   * [resolved] combined with [forcedNullable] and [addedArgumentTypes]; argument types of [resolved]
   * take precedence over the added ones.
   */
  val consolidated: ResolvedType get() = resolved.newNullable(nullable).newWithArgumentTypes(addedArgumentTypes + resolved.argumentTypes)

  override val label: String = "Recursive ${referenced.shortenText()}"

  override fun clearConstrains(): ResolvedType = when {
    constrains.isEmpty() -> this
    else -> copy(addedConstrains = listOf())
  }

  override fun newWithConstrain(constrain: ResolvedConstrain): RecursiveResolvedType = copy(addedConstrains = constrains + constrain)
  override fun newReplaceLastConstrains(constrain: ResolvedConstrain): RecursiveResolvedType = copy(addedConstrains = constrains.dropLast(1) + constrain)
  /**
   * Compares against the effective nullability. If [resolved] is nullable, newNullable(false)
   * still returns a copy with forcedNullable false, but that copy stays nullable.
   */
  override fun newNullable(nullable: Boolean): ResolvedType = when (nullable) {
    this.nullable -> this
    else -> copy(forcedNullable = nullable)
  }

  override fun newWithArgumentTypes(new: Map<String, ResolvedType>): RecursiveResolvedType = when {
    addedArgumentTypes == new -> this
    else -> copy(addedArgumentTypes = new)
  }

  override val nullable: Boolean get() = resolved.nullable || forcedNullable
  override val argumentTypes: Map<String, ResolvedType> get() = consolidated.argumentTypes
  override val constrains: List<ResolvedConstrain> get() = consolidated.constrains

  override fun assignableTo(other: ResolvedType): Boolean = consolidated.assignableTo(other)
  override fun commonTypeWith(other: ResolvedType): ResolvedType = consolidated.commonTypeWith(other)
  override fun collectParametricTypes(): Map<String, ParametricResolvedType> = consolidated.collectParametricTypes()
  /**
   * Returns itself unchanged, without substituting anything.
   */
  override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): ResolvedType = this
  override fun defaultValue(): Value = consolidated.defaultValue()
  override val isRecursiveType: Boolean = true
  override fun atName(name: String): ResolvedType? = consolidated.atName(name)
}
