/*
 * Converts runtime values to and from a JSON form for a cache. Encoding wraps every value in an
 * object with "<kind>", "<type>" and "<value>" entries, and recurses into structure fields, list
 * elements and map entries. Decoding reads those three entries back, rebuilds the value by its
 * kind and recurses the same way. Operations are stored only by qualified name, so decoding needs
 * an ExecutionContext whose parser can resolve that name and whose stack supplies the current
 * node. Element types of lists and maps are not stored but are derived again on decoding.
 */
package com.sellefen.mpt.exe.cache

import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.LongValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.pathValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

val Value.cacheJson: JsonElement
  get() {
    val kind = this.kind
    // The type label is stored so that decoding can tell a Path string from a plain string.
    val type = this.type.label
    val valueJson = when (this) {
      is OperationValue -> JsonPrimitive(operation.qualifiedName)
      is StructureValue -> JsonObject(fields.associate {
        val v = it.value.cacheJson
        it.name to v
      })
      is ListValue -> JsonArray(this.value.map { it.cacheJson })
      is MapValue -> JsonObject(value.mapValues { it.value.cacheJson })
      is StringValue -> JsonPrimitive(value)
      is RealValue -> JsonPrimitive(value)
      is IntValue -> JsonPrimitive(value)
      is LongValue -> JsonPrimitive(value)
      is BooleanValue -> JsonPrimitive(value)
      is NullValue -> JsonNull
    }
    return buildJsonObject {
      put("<kind>", kind)
      put("<type>", type)
      put("<value>", valueJson)
    }
  }

/**
 * Rebuilds a value from an object written by cacheJson; a missing kind, type or value entry throws
 * IllegalStateException through error.
 */
fun JsonObject.cacheValue(context: ExecutionContext): Value {
  val kind = this["<kind>"]?.jsonPrimitive?.content ?: error("No kind")
  val type = this["<type>"]?.jsonPrimitive?.content ?: error("No type")
  val value = this["<value>"] ?: error("No value")

  when (kind) {
    "int" -> return value.jsonPrimitive.int.value
    "long" -> return value.jsonPrimitive.long.value
    "real" -> return value.jsonPrimitive.double.value
    "boolean" -> return value.jsonPrimitive.boolean.value
    "string" -> return if (type == "Path") value.jsonPrimitive.content.pathValue
    else value.jsonPrimitive.content.value
    "null" -> return NullValue
    "structure" -> {
      val fields = value.jsonObject.map {
        FieldValue(it.key, it.value.jsonObject.cacheValue(context))
      }
      // Field types are derived again from the decoded field values instead of being read from the
      // JSON.
      val fieldTypes = fields.map { TypeWithName(null, it.name, it.value.type) }
      return StructureValue(fields, StructuredResolvedType(kind, fieldTypes))
    }
    "list" -> {
      val values = value.jsonArray.map {
        it.jsonObject.cacheValue(context)
      }

      // The list's element type comes from the first element only, so [1, "a"] is typed by the
      // int, and an empty list gets anyResolvedType.
      val argumentType = values.firstOrNull()?.type ?: anyResolvedType

      return ListValue(values.toMutableList(), listResolvedType(argumentType))
    }
    "map" -> {
      // The map's value type comes from the first decoded entry in JSON object order, and falls
      // back to anyResolvedType when the map is empty.
      var argumentType: ResolvedType? = null

      val values = value.jsonObject.map {
        val value = it.value.jsonObject.cacheValue(context)
        if (argumentType == null) {
          argumentType = value.type
        }
        it.key to value
      }.toMap().toMutableMap()

      return MapValue(values, mapResolvedType(argumentType ?: anyResolvedType))
    }
    "operation" -> {
      val name = value.jsonPrimitive.content
      // The stored name must resolve through the parser to an operation declaration, otherwise
      // decoding throws.
      val operation = context.parser.named(name)?.node as? Named as? OperationDeclaration
        ?: error("Can't find operation '$name'")
      return OperationDeclarationValue(
        context.stack.currentNode,
        operation,
        context.parser.typeForNamed(operation) as? OperationResolvedType
          ?: error("Can't find type for operation '$name'")
      )
    }
    else -> {
      // Any other kind is treated as the name of a declared type, and it decodes only if the
      // parser resolves it to a structured type.
      val type = context.parser.typeForNamed(kind)
      if (type is StructuredResolvedType) {
        val fields = value.jsonObject.map {
          FieldValue(it.key, it.value.jsonObject.cacheValue(context))
        }
        return StructureValue(fields, type)
      } else {
        error("Unknown kind '$kind'")
      }
    }
  }
}
