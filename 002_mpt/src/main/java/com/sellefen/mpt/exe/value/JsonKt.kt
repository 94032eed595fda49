/*
 * Converts the interpreter's positions, errors, events, declarations, types and runtime values
 * into kotlinx.serialization JSON trees, and turns JSON back into values. The outbound functions
 * build objects with buildJsonObject and call one another for nested parts, for example
 * Declaration.json → FieldOrParameter.json → ResolvedType.json. Most of them need an
 * MptParserContext to look up annotation values, constant values and resolved types. Inbound,
 * JsonElement.value infers types from the JSON content alone, while decodeFromJson follows a
 * target ResolvedType and evaluates default expressions for missing structure fields. In both
 * directions a "<kind>" key carries a structure's qualified name.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.exe.CallContext
import com.sellefen.mpt.exe.CommandEvent
import com.sellefen.mpt.exe.Continuation
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.InfoEvent
import com.sellefen.mpt.exe.OperationBeginEvent
import com.sellefen.mpt.exe.OperationCacheEvent
import com.sellefen.mpt.exe.OperationEndEvent
import com.sellefen.mpt.exe.StackTraceElement
import com.sellefen.mpt.exe.TaskBeginEvent
import com.sellefen.mpt.exe.TaskEndEvent
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.nullableBooleanResolvedType
import com.sellefen.mpt.model.nullableIntResolvedType
import com.sellefen.mpt.model.nullableLongResolvedType
import com.sellefen.mpt.model.nullableNullableAnyListResolvedType
import com.sellefen.mpt.model.nullableNullableAnyMapResolvedType
import com.sellefen.mpt.model.nullableRealResolvedType
import com.sellefen.mpt.model.nullableStringResolvedType
import com.sellefen.mpt.model.unresolvedDummyOperation
import com.sellefen.mpt.model.documentation.Documentation
import com.sellefen.mpt.model.documentation.documentation
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.StandardTypeDeclaration
import com.sellefen.mpt.model.parser.TypeParameter
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.type.EnumResolvedType
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.RecursiveResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.SimpleStandardResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TreeNode

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

val Position.json get() = buildJsonObject {
    put("file", path.toString())
    put("line", line)
    put("column", column)
}

val ParsingError.json get() = buildJsonObject {
    put("startPosition", startPosition.json)
    put("endPosition", endPosition.json)
    put("category", category)
    put("message", message)
    put("severity", severity.name)
}

/**
 * Only an EvaluationException adds "position" and, when stacktrace is set, a "stack" array;
 * variables is handed on to each frame. The cause chain is serialized recursively with both flags
 * false, so nested causes never carry a stack or variables.
 */
fun Throwable.json(stacktrace: Boolean, variables: Boolean) : JsonElement = buildJsonObject {
    // KClass.simpleName is null for anonymous classes, so "type" can be JSON null.
    put("type",  this@json::class.simpleName)
    put("message",  this@json.message)
    if (this@json is EvaluationException) {
        put("position", position.json)
        if (stacktrace)
            put("stack", JsonArray(stack.map { it.json(variables) }))
    }
    this@json.cause?.let {
        // Skips a cause that is the throwable itself, which would otherwise recurse without end.
        if (it != this@json) put("cause", it.json(false, false))
    }
}

/**
 * "called" is written only when sourcePosition is present, and "variables" only when requested, so
 * consumers must treat both keys as optional.
 */
fun StackTraceElement.json(variables: Boolean) : JsonObject = buildJsonObject {
    put("operation", this@json.operationName)
    put("position", this@json.position.json)
    sourcePosition?.let {
        put("called", it.json)
    }
    if (variables) {
        put("variables", buildJsonObject {
            variableLabels.forEach { (k,v) ->
                put(k, v)
            }
        })
    }
}

fun CallContext.json(context: MptParserContext) : JsonObject = buildJsonObject {
    put("operation", operation.qualifiedName)
    // Values are serialized with the default fullOperation = true, so any operation value expands
    // into its full declaration object.
    put("variables", JsonObject(variables.entries.associate { (k,v) -> k to v.json(context) }))
}

fun ExecutionEvent.json(context: MptParserContext, printVariables: Boolean) : JsonObject = buildJsonObject {
    put("position", position.json)
    // The class name with everything from "Event" onward removed, e.g. OperationBeginEvent gives
    // "OperationBegin". Continuation contains no "Event", so substringBefore returns the whole
    // name "Continuation".
    put("type", this@json::class.simpleName?.substringBefore("Event") ?: "")
    when (this@json) {
        is OperationBeginEvent -> {
            put("operation", operation.name.name())
            if (printVariables) {
                put(
                    "variables", JsonObject(
                        this@json.context.variables.entries.associate { (k, v) -> k to v.json(context) })
                )
            }
        }

        is OperationEndEvent -> {
            put("operation", operation.name.name())
            put("duration", buildJsonObject {
                // Truncated to whole milliseconds, so 1.9 ms is written as 1.
                put("value", duration.inWholeMilliseconds)
                put("unit", "millisecond")
            })
        }

        is OperationCacheEvent -> {
            put("operation", operation.name.name())
            put("duration", buildJsonObject {
                put("value", duration.inWholeMilliseconds)
                put("unit", "millisecond")
            })
        }

        is CommandEvent -> {
            put("event", command.label)
        }

        is TaskBeginEvent -> {
            put("task", task)
        }

        is TaskEndEvent -> {
            put("task", task)
        }

        is InfoEvent -> {
            put("topic", topic)
            put("message", message)
        }

        is Continuation -> {}
    }
}

fun AnnotationUsage.json(context: MptParserContext) : JsonElement = buildJsonObject {
    // When the annotation has no computed value, the result is an empty object.
    context.valueForAnnotation(this@json)?.let { (declaration, values) ->
        put("annotation", declaration.qualifiedName)
        put("values", values.json(context))
    }
}

/**
 * Each declaration kind writes a "declaration" discriminator; only operations also write "path"
 * and "line", and only operations and annotations write "parameters".
 */
fun Declaration.json(context: MptParserContext) : JsonElement = when (this) {
    is OperationDeclaration -> buildJsonObject {
        put("declaration", "operation")
        put("name", name.name())
        put("qualifiedName", qualifiedName)
        put("parameters", JsonArray(parameters.map { it.json(context) }))
        // An operation with no return type expression is reported as "Nothing".
        put("return", returnType?.shortenText() ?: "Nothing")
        put("documentation", this@json.documentation.json)
        put("annotations", JsonArray(annotations.map { it.json(context) }))
        put("path", position.path.toString())
        put("line", position.line)
    }
    is UserTypeDeclaration -> buildJsonObject {
        put("declaration", "type")
        put("name", name.name())
        put("type", type.shortenText())
        put("documentation", this@json.documentation.json)
        put("annotations", JsonArray(annotations.map { it.json(context) }))
    }
    is StandardTypeDeclaration -> buildJsonObject {
        put("declaration", "type")
        put("name", name.name())
        put("type", "<standard>")
        put("documentation", this@json.documentation.json)
        put("annotations", JsonArray(annotations.map { it.json(context) }))
    }
    is TypeParameter -> buildJsonObject {
        put("declaration", "typeparameter")
        put("name", name.name())
        put("type", "<parametric>")
        put("documentation", this@json.documentation.json)
        put("annotations", JsonArray(annotations.map { it.json(context) }))
    }
    is AnnotationDeclaration -> buildJsonObject {
        put("declaration", "annotation")
        put("name", name.name())
        put("documentation", this@json.documentation.json)
        put("parameters", JsonArray(fields.map { it.json(context) }))
        put("annotations", JsonArray(annotations.map { it.json(context) }))
    }
    is ConstantDeclaration -> buildJsonObject {
        put("declaration", "constant")
        put("name", name.name())
        // A constant without a type expression writes null here.
        put("type", type?.shortenText())
        // A constant with no computed value falls back to NullValue, so "value" becomes JSON null
        // instead of being left out.
        put("value", (context.valueForDeclaration(this@json) ?: NullValue).json(context))
        put("documentation", this@json.documentation.json)
        put("annotations", JsonArray(annotations.map { it.json(context) }))
    }
}

/**
 * The unresolved type maps to JSON null; otherwise field types and argument types are serialized
 * recursively through this same function.
 */
fun ResolvedType.json(context: MptParserContext): JsonElement =
    if (this == unresolved) JsonNull
    else
        buildJsonObject {
            put("kind", this@json::class.simpleName)
            when (this@json) {
                is StructuredResolvedType -> put("fields", JsonArray(allFields.map { field ->
                    buildJsonObject {
                        put("name", field.name)
                        put("type", field.type.json(context))
                    }
                }))

                is SimpleStandardResolvedType -> put("type", type.shortenText())
                is EnumResolvedType -> put("literals", JsonArray(literals.map { JsonPrimitive(it) }))
                is OperationResolvedType -> {}
                else -> {}
            }
            put("nullable", nullable)
            put("argumentTypes", JsonObject(argumentTypes.mapValues { (_, t) -> t.json(context) }))
            // The key is spelled "constrains", matching the model property; readers of this JSON
            // must use that spelling.
            put("constrains", JsonArray(constrains.map { JsonPrimitive(it.constrain.shortenText()) }))
        }

fun FieldOrParameter.json(context: MptParserContext) : JsonElement = buildJsonObject {
    put("name", name.name())
    put("type", type?.shortenText())
    // "type" is the raw text of the type expression, while "resolved" is the type that the parser
    // context resolves from that same expression.
    put("resolved", context.typeForTypeExpression(type).json(context))
    expression?.let { put("expression", it.shortenText()) }
    put("annotations", JsonArray(annotations.map { it.json(context) }))
    put("documentation", this@json.documentation.json)
}

/**
 * Each documentation category becomes one key; if two categories share a name, the later put
 * replaces the earlier one.
 */
val Documentation.json : JsonElement
get() = buildJsonObject {
    categories.forEach {
        put(it.name, it.content)
    }
}

/**
 * fullOperation chooses whether an operation value becomes its full declaration object or just its
 * qualified name, and the choice is passed down into nested structures, lists and maps.
 */
fun Value.json(context: MptParserContext, fullOperation: Boolean = true) : JsonElement = when(this) {
    is OperationValue -> if (fullOperation)
        (operation as Declaration).json(context)
    else
        JsonPrimitive(operation.qualifiedName)
    is StructureValue -> buildJsonObject {
        // "<kind>" is written only for a named structure whose type has mixins; JsonElement.value
        // and decodeStructureFromJson read it back to recover the name.
        if (qualifiedName != null && type.mixins.isNotEmpty()) {
            put("<kind>", qualifiedName)
        }
        fields.forEach { (name, value) ->
            put(name, value.json(context, fullOperation))
        }
    }
    is ListValue -> JsonArray(value.map { it.json(context, fullOperation) })
    is MapValue -> JsonObject(value.mapValues { it.value.json(context, fullOperation) })
    is StringValue -> JsonPrimitive(value)
    is RealValue -> JsonPrimitive(value)
    is IntValue -> JsonPrimitive(value)
    is LongValue -> JsonPrimitive(value)
    is BooleanValue -> JsonPrimitive(value)
    is NullValue -> JsonNull
}

/**
 * Builds values without a target type. A list takes its element type from its first element, so
 * [1, "a"] gets the first element's type, and an empty array falls back to anyResolvedType.
 */
val JsonElement.value : Value get() = when (this) {
    is JsonArray -> {
        val values = map { it.value }
        ListValue(values.toMutableList(), listResolvedType(values.firstOrNull()?.type ?: anyResolvedType))
    }

    is JsonObject -> {
        // A non-primitive "<kind>" entry is ignored and yields an unnamed structure.
        val qualifiedName = (this["<kind>"] as? JsonPrimitive)?.content
        // the "<kind>" entry carries the structure's name and is not a field
        val fields = filterKeys { it != "<kind>" }.map { (name, value) ->
            FieldValue(name, value.value)
        }
        StructureValue(
            fields,
            StructuredResolvedType(
                qualifiedName,
                fields.map { field -> TypeWithName(null, field.name, field.value.type) }
            )
        )
    }

    is JsonPrimitive -> {
        // A quoted string is taken as text before anything else, so "true" stays a string.
        // Otherwise the order is boolean, then Int, then Double: 3000000000 does not fit an Int
        // and becomes a real. JsonNull is a non-string primitive that none of the parsers accept,
        // so it ends as NullValue.
        if (isString)
            content.value
        else
            booleanOrNull?.value
                ?: intOrNull?.value
                ?: doubleOrNull?.value
                ?: NullValue
    }
}

/**
 * An object must hold a primitive "input" entry. Because JsonNull is a JsonPrimitive, a bare null
 * yields its content, "null", and only arrays reach the error branch.
 */
val JsonElement.input : String get() = when (this) {
    is JsonObject -> {
        (this["input"] as? JsonPrimitive)?.content ?: throw IllegalArgumentException("Expected input field")
    }
    is JsonPrimitive -> {
        content
    }
    else -> {
        throw IllegalArgumentException("Expected json object or primitive but got $this")
    }
}

/**
 * The checks run in order and the first match wins: recursive types are unwrapped first, lists and
 * maps come before structures, and the primitive kinds are tried as string, Int, Long, Real,
 * Boolean, then operation.
 */
suspend fun decodeFromJson(context: EvaluationContext, source: TreeNode, value: JsonElement, target: ResolvedType) : Value {
    if (target is RecursiveResolvedType)
        return decodeFromJson(context, source, value, target.resolved)

    if (value is JsonArray && target.assignableTo(nullableNullableAnyListResolvedType)) {
        // Both lists and maps read the "Element" type argument; if it is missing, elements are
        // decoded against anyResolvedType.
        val elementType = target.argumentTypes["Element"] ?: anyResolvedType
        val values = value.map { decodeFromJson(context, source, it, elementType) }
        return ListValue(values.toMutableList(), target)
    }

    if (value is JsonObject && target.assignableTo(nullableNullableAnyMapResolvedType)) {
        val elementType = target.argumentTypes["Element"] ?: anyResolvedType
        // Keys are kept as given, and each map value is decoded against the element type.
        val values = value.entries.associate { it.key to decodeFromJson(context, source, it.value, elementType) }
        return MapValue(values.toMutableMap(), target)
    }

    if (value is JsonObject && target is StructuredResolvedType) {
        return decodeStructureFromJson(context, source, value, target)
    }

    if (value is JsonPrimitive && target.assignableTo(nullableStringResolvedType))
        // JsonNull is a JsonPrimitive, so it enters these branches as well; valueOrNull turns it
        // into NullValue only when the target is nullable.
        return valueOrNull(value, target) { StringValue(value.content, target) }

    if (value is JsonPrimitive && target.assignableTo(nullableIntResolvedType))
        return valueOrNull(value, target) { IntValue(value.int, target) }

    if (value is JsonPrimitive && target.assignableTo(nullableLongResolvedType))
        return valueOrNull(value, target) { LongValue(value.long, target) }

    if (value is JsonPrimitive && target.assignableTo(nullableRealResolvedType))
        return valueOrNull(value, target) { RealValue(value.double, target) }

    if (value is JsonPrimitive && target.assignableTo(nullableBooleanResolvedType))
        return valueOrNull(value, target) { BooleanValue(value.boolean, target) }

    // The primitive's content is treated as a qualified operation name. A name that cannot be
    // found, or that names something other than an operation, produces unresolvedDummyOperation
    // instead of failing here.
    if (value is JsonPrimitive && target is OperationResolvedType) {
        return valueOrNull(value, target) {
            val qualifiedName = value.content
            val named = context.parser.named(qualifiedName)
            val declaration = named?.node as? OperationDeclaration ?: unresolvedDummyOperation
            OperationDeclarationValue(source, declaration, target)
        }
    }

    // Reached only when no earlier branch matched the target, e.g. JSON null against a list or
    // structure type.
    if (value is JsonNull)
        return NullValue

    // The function has no return after this call, so executionFail must not return normally for
    // this code to compile.
    context.executionFail("JSON value '$value' can't be decoded as type ${target.label}", source)
}

/**
 * Gives NullValue only for JSON null against a nullable target; in every other case, including
 * null against a non-nullable target, the supplied conversion runs.
 */
fun valueOrNull(value: JsonPrimitive, target: ResolvedType, actual: () -> Value) : Value = when {
    target.nullable && value is JsonNull -> NullValue
    else -> actual()
}

/**
 * The "<kind>" name can replace the declared target with a more specific structure type; if the
 * name does not resolve to a structured type, the declared target is kept.
 */
private suspend fun decodeStructureFromJson(
    context: EvaluationContext,
    source: TreeNode,
    value: JsonObject,
    target: StructuredResolvedType,
    ): StructureValue {
    // jsonPrimitive throws when "<kind>" is present but is not a primitive.
    val qualifiedName = value["<kind>"]?.jsonPrimitive?.content
    val actualTarget = qualifiedName?.let { name ->
        context.parser.typeForNamed(context.parser.named(name)?.node as? Named) as? StructuredResolvedType
    } ?: target
    // fields missing from the JSON object fall back to their default expression
    val values = actualTarget.allFields.mapNotNull { fieldType ->
        val valueFieldValue = value[fieldType.name]?.let {
            // An explicit JSON null decodes to NullValue, which is non-null in Kotlin, so the
            // field's default is not used for it. JSON keys that the type has no field for,
            // "<kind>" among them, are ignored.
            decodeFromJson(context, source, it, fieldType.type)
        } ?: fieldType.default?.let {
            // Defaults are evaluated in field order, each through the evaluation context; a
            // missing field that has no default is left out of the result.
            context.evaluate(it)
        }
        valueFieldValue?.let { FieldValue(fieldType.name, it) }

    }
    // The result carries actualTarget, so a subtype selected through "<kind>" is kept.
    return StructureValue(values, actualTarget)
}
