/*
 * Converts interpreter values to TOML elements and decodes TOML elements back into values, guided
 * by a resolved target type. Encoding walks the value tree and builds the matching TOML element
 * for each node. Decoding works the other way: decodeFromToml recurses through arrays and tables,
 * passing each child the element type of its container. It hands tables that are not maps to
 * decodeStructureFromToml, which decodes each field against that field's declared type. Decode
 * failures go to the evaluation context, which reports them against the source node.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.nullableBooleanResolvedType
import com.sellefen.mpt.model.nullableIntResolvedType
import com.sellefen.mpt.model.nullableLongResolvedType
import com.sellefen.mpt.model.nullableNullableAnyListResolvedType
import com.sellefen.mpt.model.nullableNullableAnyMapResolvedType
import com.sellefen.mpt.model.nullableRealResolvedType
import com.sellefen.mpt.model.nullableStringResolvedType
import com.sellefen.mpt.model.unresolvedDummyOperation
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.parser.ast.TreeNode

import dev.eav.tomlkt.TomlArray
import dev.eav.tomlkt.TomlElement
import dev.eav.tomlkt.TomlLiteral
import dev.eav.tomlkt.TomlNull
import dev.eav.tomlkt.TomlTable
import dev.eav.tomlkt.asTomlLiteral
import dev.eav.tomlkt.toBoolean
import dev.eav.tomlkt.toDouble
import dev.eav.tomlkt.toInt
import dev.eav.tomlkt.toLong

/**
 * Operations become a literal holding their qualified name, so only an OperationResolvedType
 * target turns that text back into an operation on decode.
 */
fun Value.toml(context: MptParserContext): TomlElement {
    return when (this) {
        is OperationValue -> TomlLiteral(operation.qualifiedName)
        is StructureValue -> TomlTable(fields.associate { it.name to it.value.toml(context) })
        is MapValue -> TomlTable(value.mapValues { it.value.toml(context) })
        is ListValue -> TomlArray(value.map { it.toml(context) })
        is StringValue -> TomlLiteral(value)
        is RealValue -> TomlLiteral(value)
        is IntValue -> TomlLiteral(value)
        is LongValue -> TomlLiteral(value)
        is BooleanValue -> TomlLiteral(value)
        is NullValue -> TomlNull
    }
}

suspend fun decodeFromToml(context: EvaluationContext, source: TreeNode, value: TomlElement, target: ResolvedType): Value {
    return when {
        // Recursive types are unwrapped to their resolved type first, so the branches below never
        // see the wrapper.
        target is RecursiveResolvedType -> decodeFromToml(context, source, value, target.resolved)
        value is TomlArray && target.assignableTo(nullableNullableAnyListResolvedType) -> ListValue(
            value.content.map {
                // A target with no "Element" type argument decodes its items as any.
                decodeFromToml(context, source, it, target.argumentTypes["Element"] ?: anyResolvedType)
            }.toMutableList(),
            target
        )
        value is TomlTable && target.assignableTo(nullableNullableAnyMapResolvedType) -> {
            val elementType = target.argumentTypes["Element"] ?: anyResolvedType
            // LinkedHashMap keeps the keys in the order the TOML table yields them.
            val values = LinkedHashMap<String, Value>()
            value.forEach { (key, element) -> values[key] = decodeFromToml(context, source, element, elementType) }
            MapValue(values, target)
        }
        // This branch only sees tables whose target is not a map type; the map branch above takes
        // those first.
        value is TomlTable && target is StructuredResolvedType -> decodeStructureFromToml(context, source, value, target)
        // Literal branches are tried from top to bottom, and the first type the target is
        // assignable to decides the conversion. For example, a target assignable to both string
        // and long decodes as text.
        value is TomlLiteral && target.assignableTo(nullableStringResolvedType) -> StringValue(value.toString(), target)
        value is TomlLiteral && target.assignableTo(nullableLongResolvedType) -> LongValue(value.toLong(), target)
        value is TomlLiteral && target.assignableTo(nullableIntResolvedType) -> IntValue(value.toInt(), target)
        value is TomlLiteral && target.assignableTo(nullableRealResolvedType) -> RealValue(value.toDouble(), target)
        value is TomlLiteral && target.assignableTo(nullableBooleanResolvedType) -> BooleanValue(value.toBoolean(), target)
        value is TomlLiteral && target is OperationResolvedType -> OperationDeclarationValue(
            source,
            context.parser.named(value.toString())?.node as? OperationDeclaration
                ?: unresolvedDummyOperation,
            target
        )
        // A TOML null becomes NullValue for any target that no earlier branch matched.
        value is TomlNull -> NullValue
        else -> context.executionFail("TOML value '$value' can't be decoded as type ${target.label}", source)
    }
}

private suspend fun decodeStructureFromToml(
    context: EvaluationContext,
    source: TreeNode,
    value: TomlTable,
    target: StructuredResolvedType,
): StructureValue {
    // An optional "<kind>" entry names the concrete structure type to decode into
    val type = value["<kind>"]?.asTomlLiteral()?.content?.let {
        // If the "<kind>" name is unknown or is not a structured type, the declared target is used
        // instead.
        context.parser.typeForNamed(context.parser.named(it)?.node) as? StructuredResolvedType
    } ?: target
    return StructureValue(
        type.allFields.mapNotNull { f ->
            value.content[f.name]?.let { FieldValue(f.name, decodeFromToml(context, source, it, f.type)) }
        },
        type
    )
}
