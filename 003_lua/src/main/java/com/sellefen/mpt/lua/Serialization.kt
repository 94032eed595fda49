/*
 * Converts values and declarations between the interpreter's model and LuaJ, in both directions.
 * Encoding turns values into Lua tables, numbers, strings and userdata, with metatables that
 * record the source resolved type under mptMetaType, supply structure defaults and check field
 * writes. Declarations, operations and modules become descriptor tables or callable objects.
 * Decoding goes the other way against a target ResolvedType and prefers the type stored in a
 * table's metatable; canDecodeFromLua answers the same question without building a value. Module
 * tables are lazy: entries are computed on first read through __index and usually cached, and
 * libraryFromModule installs such a table as a loadable library.
 */
package com.sellefen.mpt.lua

import com.sellefen.mpt.exe.EvaluationException
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.cache.kind
import com.sellefen.mpt.exe.evaluate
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
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.anyStandardType
import com.sellefen.mpt.model.booleanResolvedType
import com.sellefen.mpt.model.intResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.nullableAnyListResolvedType
import com.sellefen.mpt.model.nullableAnyMapResolvedType
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.regexResolvedType
import com.sellefen.mpt.model.stringResolvedType
import com.sellefen.mpt.model.documentation.Documentation
import com.sellefen.mpt.model.documentation.DocumentationCategory
import com.sellefen.mpt.model.documentation.documentation
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.mpt.model.parser.TypeParameter
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.type.EnumResolvedType
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StandardResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.unresolved
import kotlinx.coroutines.runBlocking
import org.luaj.vm2.LuaBoolean
import org.luaj.vm2.LuaDouble
import org.luaj.vm2.LuaFunction
import org.luaj.vm2.LuaInteger
import org.luaj.vm2.LuaNil
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

/**
 * Metatable key under which encoded values store their ResolvedType as userdata; hasMetaType and
 * decodeFromLua read it back, and operation values set it too.
 */
val mptMetaType = "__mpt_type"

/**
 * Builds an empty table whose missing keys are computed on demand by search. When cache is true
 * the result is raw-stored, so the next read of that key finds the raw entry and __index is not
 * called again. A nil result stores nothing, so a missing key is searched again on every read.
 * string, when given, backs __tostring.
 */
private fun lazyValue(
    cache: Boolean = true,
    string: (() -> String)? = null,
    search: suspend (String) -> LuaValue = { LuaValue.NIL }
): LuaTable {
    var lazy = LuaTable()
    var metaTable = LuaTable()
    lazy.setmetatable(metaTable)
    if (string != null) metaTable.rawset("__tostring", MptLuaFunction { LuaValue.valueOf(string()) })
    metaTable.rawset("__index", MptLuaFunction { a ->
        val encoded = search(a[1].tojstring())
        if (cache) {
            lazy.rawset(a[1].tojstring(), encoded)
        }
        encoded
    })
    return lazy
}

/**
 * Builds the metatable for encoded structures, maps and lists: __tostring shows the value's label,
 * and mptMetaType holds its type so decoding can recover it. Only structures get __index and
 * __newindex; map and list tables read and write as plain Lua tables.
 */
private fun metatable(context: ExecutionContext, value: Value): LuaTable {
    var metaTable = LuaTable()
    metaTable.rawset("__tostring", MptLuaFunction { _ -> LuaValue.valueOf(value.label()) })
    metaTable.rawset(mptMetaType, LuaUserdata(value.type))
    when (value) {
        is StructureValue -> {
            metaTable.rawset("__index", MptLuaFunction { a ->
                val fieldName = a[1].tojstring()
                // The pseudo-key "<kind>" is answered from the structure's kind and is never
                // stored.
                if (fieldName == "<kind>") {
                    LuaValue.valueOf(value.kind)
                } else {
                    // __index fires only for keys with no raw entry, so a field absent from the
                    // table reads as nil when the structure holds null for it, else as its declared
                    // default. The default is evaluated again on every
                    // such read and is never stored. It fails if the field is unknown or has no
                    // default.
                    val given = value.fields.firstOrNull { (name, _) -> name == fieldName }
                    if (given != null && given.value is NullValue) {
                        LuaValue.NIL
                    } else {
                        var field = value.type.allFields.firstOrNull { it.name == fieldName } ?: context.executionFail("Can't find field '$fieldName' for ${value.label()}")
                        var expression = field.default ?: context.executionFail("Field '$fieldName' for ${value.label()} has no default value")
                        encodeToLua(context, context.evaluate(expression))
                    }
                }
            })
            // Writes to keys with no raw entry are checked before they are stored. The field must
            // be declared on the structure type, and the Lua value must pass canDecodeFromLua for
            // its type, so assigning a string to an Int field fails. The value is stored raw as a
            // Lua value and is converted only when decoded later. Once a key has a raw entry,
            // later writes to it skip this metamethod.
            metaTable.rawset("__newindex", MptLuaFunction { a ->
                val table = a[0] as LuaTable
                val fieldName = a[1].tojstring()
                // Assigning "<kind>" returns the kind and stores nothing, so the kind cannot be
                // changed from Lua.
                if (fieldName == "<kind>") {
                    LuaValue.valueOf(value.kind)
                } else {
                    var field = value.type.allFields.firstOrNull { it.name == fieldName } ?: context.executionFail("Can't assign field '$fieldName' for ${value.label()}")
                    if (!canDecodeFromLua(a[2], field.type)) {
                        context.executionFail("Can't assign field '$fieldName' with ${a[2]}")
                    }
                    table.rawset(a[1], a[2])
                    LuaValue.NIL
                }
            })
        }
        else -> {}
    }
    return metaTable
}

/**
 * Describes a field or parameter as a table of __name, __type, __documentation and __default. A
 * missing type or default expression becomes nil, which leaves that key absent.
 */
private fun encodeToLua(field: FieldOrParameter): LuaTable {
    var value = LuaTable()
    value.rawset("__name", field.name.name())
    value.rawset("__type", field.type?.shortenText()?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL)
    value.rawset("__documentation", encodeToLua(field.documentation))
    field.expression?.let {
        value.rawset("__default", it.shortenText())
    } ?: run {
        value.rawset("__default", LuaValue.NIL)
    }
    return value
}

private fun encodeToLua(type: TypeParameter): LuaString {
    return LuaValue.valueOf(type.shortenText())
}

/**
 * Documentation becomes an array of category tables, each with name and content, in category
 * order; tostring gives the whole documentation text.
 */
fun encodeToLua(documentation: Documentation): LuaValue {
    var table = LuaTable()
    val m = LuaTable()
    m.rawset("__tostring", MptLuaFunction { LuaValue.valueOf(documentation.toString()) })
    table.setmetatable(m)
    for (category in documentation.categories) {
        table.insert(0, encodeToLua(category))
    }
    return table
}

fun encodeToLua(category: DocumentationCategory): LuaValue {
    val table = LuaTable()
    table.set("name", category.name)
    table.set("content", category.content)
    return table
}

/**
 * Converts an interpreter value to Lua. Structures and maps become tables keyed by field or key
 * name, lists become arrays in list order, and operations become callable userdata. Int and Long
 * become Lua integers, Real becomes a Lua number and Null becomes nil. Composite values are
 * converted recursively, so a nested structure gets its own metatable.
 */
fun encodeToLua(context: ExecutionContext, value: Value): LuaValue {
    return when (value) {
        is StructureValue -> {
            var table = LuaTable()
            table.setmetatable(metatable(context, value))
            // A field holding NullValue encodes to nil, and rawset then leaves no entry. This is
            // why the structure __index checks the original fields before falling back to the
            // default.
            for ((name, value) in value.fields) {
                table.rawset(name, encodeToLua(context, value))
            }
            table
        }
        is MapValue -> {
            var table = LuaTable()
            table.setmetatable(metatable(context, value))
            for ((name, value) in value.value) {
                table.rawset(name, encodeToLua(context, value))
            }
            table
        }
        is ListValue -> {
            var table = LuaTable()
            table.setmetatable(metatable(context, value))
            for (v in value.value) {
                // Position 0 makes LuaJ append after the current length, so the elements land at
                // 1..n in list order.
                table.insert(0, encodeToLua(context, v))
            }
            table
        }
        is OperationValue -> {
            encodeOperationToLua(context, value)
        }
        is IntValue -> LuaInteger.valueOf(value.value)
        is LongValue -> LuaInteger.valueOf(value.value)
        is RealValue -> LuaDouble.valueOf(value.value)
        is StringValue -> LuaString.valueOf(value.value)
        is BooleanValue -> if (value.value) LuaValue.TRUE else LuaValue.FALSE
        is NullValue -> LuaValue.NIL
    }
}

/**
 * True only when the metatable exists and its mptMetaType entry is userdata wrapping a
 * ResolvedType; tables built by Lua code have no such entry.
 */
private fun hasMetaType(value: LuaValue): Boolean {
    return (value.getmetatable()?.rawget(mptMetaType) as? LuaUserdata)?.m_instance is ResolvedType
}

/**
 * Predicts whether decodeFromLua would accept the value for target by testing the same cases,
 * without the metatable step. Tables pass for Any, structured, list and map targets without their
 * contents being looked at, so nested mismatches show only when decoding. Strings for an enum must
 * equal one of its literals. A Lua integer 3 passes for a Real target and decodes to 3.0.
 */
fun canDecodeFromLua(value: LuaValue, target: ResolvedType): Boolean {
    return when {
        value is LuaTable && target is StandardResolvedType && target.type == anyStandardType -> true
        value is LuaTable && target is StructuredResolvedType -> true
        value is LuaTable && target.assignableTo(nullableAnyListResolvedType) -> true
        value is LuaTable && target.assignableTo(nullableAnyMapResolvedType) -> true
        value is LuaUserdata && target is OperationResolvedType -> true
        value is LuaUserdata && target is StandardResolvedType && target.type == anyStandardType -> true
        value is LuaString && target is EnumResolvedType -> target.literals.any { it == value.tojstring() }
        else -> (value is LuaString && regexResolvedType.assignableTo(target)) ||
                (value is LuaString && pathResolvedType.assignableTo(target)) ||
                (value is LuaString && stringResolvedType.assignableTo(target)) ||
                (value is LuaDouble && realResolvedType.assignableTo(target)) ||
                (value is LuaInteger && realResolvedType.assignableTo(target)) ||
                (value is LuaInteger && intResolvedType.assignableTo(target)) ||
                (value is LuaBoolean && booleanResolvedType.assignableTo(target)) ||
                (value is LuaNil && nothingResolvedType.assignableTo(target))
    }
}

/**
 * Converts a Lua value to an interpreter value of the target type and fails with the dotted prefix
 * path when no case fits. The branches are tried in order, so the first matching case decides. For
 * a Lua integer the Int case comes before Real, so 5 against a target that accepts both becomes an
 * IntValue.
 */
suspend fun decodeFromLua(context: ExecutionContext, prefix: List<String>, value: LuaValue, target: ResolvedType, useMetaType: Boolean = true): Value {
    // A table made by encodeToLua carries its original type. That type must be assignable to
    // target, and decoding then proceeds against the more precise type. useMetaType is false on
    // the recursive call because the same table still has the metatable and would otherwise loop.
    if (useMetaType && value is LuaTable && hasMetaType(value)) {
        val actual = (value.getmetatable().rawget(mptMetaType) as LuaUserdata).m_instance as ResolvedType
        if (!actual.assignableTo(target)) {
            context.executionFail("Lua value at ${prefix.joinToString(".")} of type \"${actual.label}\" can't be decoded as type ${target.label}")
        }
        return decodeFromLua(context, prefix, value, actual, false)
    } else if (value is LuaTable && target is StandardResolvedType && target.type == anyStandardType) {
        // For Any, a table with a positive length is taken as a list and any other table as a
        // string-keyed map. {10, 20} has length 2 and yields a list; {a = 1} has length 0 and
        // yields a map with one entry.
        if (value.length() > 0) {
            val elementType = target.argumentTypes["Element"] ?: anyResolvedType
            val vs = mutableListOf<Value>()
            // keys() also includes any non-integer keys, and elements here keep the parent's
            // prefix in error messages.
            for (key in value.keys()) {
                vs.add(decodeFromLua(context, prefix, value.rawget(key), elementType))
            }
            return ListValue(vs, listResolvedType(elementType))
        } else {
            return mutableMapOf<String, Value>().apply {
                for (key in value.keys()) {
                    this[key.tojstring()] = decodeFromLua(context, prefix + key.tojstring(), value.rawget(key), anyResolvedType)
                }
            }.let { MapValue(it, mapResolvedType(anyResolvedType)) }
        }
    } else if (value is LuaTable && target is StructuredResolvedType) {
        val fieldValues = mutableListOf<FieldValue>()
        // Only declared fields are read, and extra table keys are ignored. The prefix grows by the
        // field name, so an error inside field port of a table decoded at config reports
        // config.port.
        for (field in target.allFields) {
            val key = value.keys().firstOrNull { it.optjstring(null) == field.name }
            if (key != null) {
                val fieldValue = decodeFromLua(context, prefix + field.name, value.rawget(field.name), field.type)
                if (fieldValue != null) {
                    fieldValues.add(FieldValue(field.name, fieldValue))
                }
            }
        }
        // Fields the table did not give are supplied by missingFields; in each pair, the first
        // element is the insertion index and the second is the field value.
        context.missingFields(context.stack.currentNode, fieldValues, target).forEach {
            fieldValues.add(it.first, it.second)
        }

        return StructureValue(fieldValues, target)
    } else if (value is LuaTable && target.assignableTo(nullableAnyListResolvedType)) {
        val elementType = target.argumentTypes["Element"] ?: anyResolvedType
        val vs = mutableListOf<Value>()
        for (key in value.keys()) {
            vs.add(decodeFromLua(context, prefix + key.tojstring(), value.rawget(key), elementType))
        }
        return ListValue(vs, listResolvedType(elementType))
    } else if (value is LuaTable && target.assignableTo(nullableAnyMapResolvedType)) {
        val elementType = target.argumentTypes["Element"] ?: anyResolvedType
        return mutableMapOf<String, Value>().apply {
            for (key in value.keys()) {
                this[key.tojstring()] = decodeFromLua(context, prefix + key.tojstring(), value.rawget(key), elementType)
            }
        }.let { MapValue(it, mapResolvedType(elementType)) }
    } else if (value is LuaUserdata && target is OperationResolvedType) {
        // The userdata carries either a declaration, which is wrapped with the target type, or an
        // operation value that is already built and is returned unchanged.
        val v = value.m_instance
        return when (v) {
            is OperationDeclaration -> OperationDeclarationValue(context.stack.currentNode, v, target)
            is OperationValue -> return v
            else -> context.executionFail("Lua value \"$value\" at ${prefix.joinToString(".")} can't be decoded as type ${target.label}")
        }
    } else if (value is LuaUserdata && target is StandardResolvedType && target.type == anyStandardType) {
        val v = value.m_instance
        return when (v) {
            is OperationDeclaration -> {
                // With an Any target there is no operation type to borrow, so the declaration's
                // own resolved type is looked up, and it must be an operation type.
                var type = context.parser.typeForNamed(v)
                if (type is OperationResolvedType) {
                    OperationDeclarationValue(context.stack.currentNode, v, type)
                } else {
                    context.executionFail("Operation ${v.qualifiedName} type can't be resolved")
                }
            }
            is OperationValue -> return v
            else -> context.executionFail("Lua value \"$value\" at ${prefix.joinToString(".")} can't be decoded as type ${target.label}")
        }
    } else if (value is LuaString && target is EnumResolvedType) {
        // Enum literals decode as strings typed with the enum, and only when they match a declared
        // literal exactly.
        val literal = value.tojstring()
        if (target.literals.any { it == literal }) {
            return StringValue(literal, target)
        }
        context.executionFail("Lua value \"$literal\" at ${prefix.joinToString(".")} can't be decoded as a valid literal of ${target.label}")
    } else if (value is LuaString && regexResolvedType.assignableTo(target)) {
        return StringValue(value.tojstring(), target)
    } else if (value is LuaString && pathResolvedType.assignableTo(target)) {
        return StringValue(value.tojstring(), target)
    } else if (value is LuaString && stringResolvedType.assignableTo(target)) {
        return StringValue(value.tojstring(), target)
    } else if (value is LuaDouble && realResolvedType.assignableTo(target)) {
        return RealValue(value.todouble(), target)
    } else if (value is LuaInteger && intResolvedType.assignableTo(target)) {
        return IntValue(value.toint(), target)
    } else if (value is LuaInteger && realResolvedType.assignableTo(target)) {
        return RealValue(value.todouble(), target)
    } else if (value is LuaBoolean && booleanResolvedType.assignableTo(target)) {
        return BooleanValue(value.toboolean(), target)
    } else if (value is LuaNil && nothingResolvedType.assignableTo(target)) {
        return NullValue
    } else {
        // The error names the Lua class without its prefix, so a LuaTable is reported as Table.
        val valueType = value::class.simpleName?.substringAfter("Lua") ?: ""
        context.executionFail("Lua $valueType value \"$value\" at ${prefix.joinToString(".")} of can't be decoded as type ${target.label}")
    }
}

/**
 * Describes a type declaration as a metadata table that can also be called. A call resolves the
 * type at call time, not at encoding, falls back to unresolved, and starts from that type's
 * default value.
 */
fun encodeToLua(context: ExecutionContext, type: TypeDeclaration): LuaTable {
    var lua = LuaTable()
    val meta = LuaTable()
    meta.rawset("__tostring", MptLuaFunction { LuaValue.valueOf(type.shortenText()) })
    meta.rawset("__call", MptLuaFunction { arguments ->
        val resolvedType = context.parser.typeForNamed(type) ?: unresolved
        val value = resolvedType.defaultValue()
        // arguments[0] is the type table itself, because Lua passes the called object first to
        // __call, so T{...} puts the initial values at index 1. Only structures use them; other
        // types, or a call without a table, return the encoded default.
        if (value is StructureValue && arguments.size > 1 && arguments[1] is LuaTable) {
            // Build the structure from the given initial field values
            var table = LuaTable()
            table.setmetatable(metatable(context, value))
            val initialValues = arguments[1] as LuaTable
            // Each initial value is checked like a field assignment and stored raw without
            // conversion; unknown fields fail. Fields left out have no raw entry, so reads fall
            // through to __index and give the declared default.
            for (key in initialValues.keys()) {
                val fieldName = key.tojstring()
                var field = value.type.allFields.firstOrNull { it.name == fieldName } ?: context.executionFail("Can't assign field '$fieldName' for ${value.label()}")
                val initialValue = initialValues.get(key)
                if (!canDecodeFromLua(initialValue, field.type)) {
                    context.executionFail("Can't assign field '$fieldName' with $initialValue")
                }
                table.rawset(key, initialValue)
            }
            table
        } else {
            encodeToLua(context, value)
        }
    })
    lua.setmetatable(meta)
    lua.rawset("__qualifiedName", LuaValue.valueOf(type.qualifiedName))
    lua.rawset("__name", LuaValue.valueOf(type.name.name()))
    lua.rawset("__type", LuaValue.valueOf("type"))
    var pt = LuaTable()
    for (p in type.typeParameters) {
        pt.insert(0, encodeToLua(p))
    }
    lua.rawset("__typeParameters", pt)
    // Only UserTypeDeclaration gets __expression, while every declaration gets __typeParameters,
    // which may be empty.
    if (type is UserTypeDeclaration) {
        lua.rawset("__expression", LuaValue.valueOf(type.shortenText()))
    }
    lua.rawset("__documentation", encodeToLua(type.documentation))
    return lua
}

/**
 * Describes a constant. Its value is evaluated once, when the table is built, and a constant with
 * no value yields nil for __value.
 */
fun encodeToLua(context: ExecutionContext, constant: ConstantDeclaration): LuaTable {
    var lua = LuaTable()
    val m = LuaTable()
    m.rawset("__tostring", MptLuaFunction { LuaValue.valueOf(constant.shortenText()) })
    lua.setmetatable(m)
    lua.rawset("__qualifiedName", LuaValue.valueOf(constant.qualifiedName))
    lua.rawset("__name", LuaValue.valueOf(constant.name.name()))
    lua.rawset("__type", LuaValue.valueOf("constant"))
    val v = context.parser.valueForDeclaration(constant) ?: NullValue
    lua.rawset("__value", encodeToLua(context, v))
    lua.rawset("__documentation", encodeToLua(constant.documentation))
    return lua
}

/**
 * Wraps an operation value in userdata whose type is recorded under mptMetaType and whose
 * __tostring lists the parameters already filled.
 */
fun encodeOperationToLua(context: ExecutionContext, value: OperationValue): LuaUserdata {
    val operationAsUserdata = LuaUserdata(value)
    val m = LuaTable()
    m.rawset("__tostring", MptLuaFunction {
        StringBuilder().apply {
            append("OperationValue(")
            append(value.operation.shortenText())
            if (value.filled.isNotEmpty()) {
                append(",")
                append(value.filled.map { (k, v) -> "${k.name} = ${v?.label()}" })
            }
            append(")")
        }.let { LuaValue.valueOf(it.toString()) }
    })
    m.rawset(mptMetaType, LuaUserdata(value.type))
    // Arguments map to parameters by position after the userdata itself is dropped. With
    // parameters x, y and z where z has a default, op(a, b) binds x to a, y to b and z to the
    // evaluated default. Extra arguments are ignored, and a parameter with neither an argument nor
    // a default fails. A null result comes back as nil.
    m.rawset("__call", MptLuaFunction {
        val args = it.drop(1)
        val params = value.type.parameters.mapIndexed { i, parameter ->
            val decoded = args.getOrNull(i)?.let {
                try {
                    decodeFromLua(context, listOf(parameter.name), it, parameter.type)
                } catch (e: EvaluationException) {
                    // Rethrows with the operation and parameter named, keeping the original
                    // position, cause and stack.
                    throw EvaluationException(e.position, "Calling '${value.operation.qualifiedName}', parameter '${parameter.name}' evaluation failed: ${e.message}", e.cause, e.stack.toList())
                }
            }
            parameter to (decoded ?: parameter.default?.let { p -> context.evaluate(p) } ?: context.executionFail("Calling '${value.operation.qualifiedName}', parameter '${parameter.name}' has no value provided"))
        }.toMap()
        encodeToLua(context, value.runResolved(context, context.stack.currentNode, params) ?: NullValue)
    })
    operationAsUserdata.setmetatable(m)
    return operationAsUserdata
}

/**
 * Exposes an operation declaration as userdata. Metadata keys are computed by __index on every
 * read, since userdata cannot hold raw entries to cache them; unknown keys give nil.
 */
fun encodeToLua(context: ExecutionContext, operation: OperationDeclaration): LuaUserdata {
    val operationAsUserdata = LuaUserdata(operation)

    val m = LuaTable()
    m.rawset("__tostring", MptLuaFunction { LuaValue.valueOf(operation.shortenText()) })
    m.rawset("__index", MptLuaFunction {
        when (it[1].tojstring()) {
            "__documentation" -> encodeToLua(operation.documentation)
            "__visibility" -> LuaValue.valueOf(operation.visibility.name)
            "__name" -> LuaValue.valueOf(operation.name.name())
            "__type" -> LuaValue.valueOf("operation")
            "__typeParameters" -> {
                var table = LuaTable()
                for (t in operation.typeParameters) {
                    table.insert(0, encodeToLua(t))
                }
                table
            }

            "__qualifiedName" -> LuaValue.valueOf(operation.qualifiedName)
            "__inParameters" -> {
                var table = LuaTable()
                for (parameter in operation.parameters) {
                    table.insert(0, encodeToLua(parameter))
                }
                table
            }

            "__returnType" -> LuaValue.valueOf(operation.returnType?.shortenText() ?: "Nothing")
            else -> LuaValue.NIL
        }
    })
    // The call runs through context.runResolved, whose block supplies the bound parameters. The
    // operation type is resolved at call time, and arguments bind by position with the same
    // default and failure rules as operation values.
    m.rawset("__call", MptLuaFunction { arguments ->
        val result = context.runResolved(context.stack.currentNode, operation) {
            // Decode the call arguments against the resolved operation type and run it
            val type = context.parser.typeForNamed(operation) as? OperationResolvedType
                ?: context.executionFail("Operation ${operation.qualifiedName} type can't be resolved")
            val args = arguments.drop(1)
            val params = type.parameters.mapIndexed { i, parameter ->
                parameter to (args.getOrNull(i)?.let { decodeFromLua(context, listOf(parameter.name), it, parameter.type) }
                    ?: parameter.default?.let { p -> context.evaluate(p) }
                    ?: context.executionFail("Calling '${operation.qualifiedName}', parameter '${parameter.name}' has no value provided"))
            }.toMap()
            params
        }
        encodeToLua(context, result)
    })
    operationAsUserdata.setmetatable(m)
    return operationAsUserdata
}

/**
 * Annotations are described by a plain table with no metatable.
 */
fun encodeToLua(annotation: AnnotationDeclaration): LuaTable {
    var lua = LuaTable()
    lua.rawset("__qualifiedName", LuaValue.valueOf(annotation.qualifiedName))
    lua.rawset("__name", LuaValue.valueOf(annotation.name.name()))
    lua.rawset("__type", LuaValue.valueOf("annotation"))

    lua.rawset("__documentation", encodeToLua(annotation.documentation))
    return lua
}

/**
 * Lazy table of the module's declarations keyed by short name. Each value is a descriptor table or
 * userdata, so constants appear as descriptors rather than as values. Unknown names give nil, and
 * the declaration list is fetched again on each uncached lookup.
 */
suspend fun encodeDeclarations(context: ExecutionContext, module: Module): LuaTable {
    return lazyValue(search = { declarationName ->
        val declarations = context.parser.fullModules(module)
        when (val declaration = declarations.firstOrNull { it.name.name() == declarationName }) {
            null -> LuaValue.NIL
            is ConstantDeclaration -> encodeToLua(context, declaration)
            is TypeDeclaration -> encodeToLua(context, declaration)
            is OperationDeclaration -> encodeToLua(context, declaration)
            is AnnotationDeclaration -> encodeToLua(declaration)
        }
    })
}

/**
 * Lazy table for a module. Reserved keys give its documentation, declarations and dependency list.
 * Any other key is a child module or else a declaration, and a child with the same short name
 * takes precedence. Constants here give their evaluated value, and a name that resolves to
 * nothing, or to an annotation, fails instead of giving nil.
 */
suspend fun encodeToLua(context: ExecutionContext, module: Module, children: Map<Module, Set<Module>>): LuaTable {
    val shortName = module.name.name()
    return lazyValue(string = { "Module $shortName" }, search = { name ->
        when (name) {
            "__documentation" -> encodeToLua(module.documentation)
            "__declarations" -> encodeDeclarations(context, module)
            "__dependencies" -> {
                LuaTable().apply {
                    // Dependencies are found through the parsed unit whose name equals the
                    // module's short name; without such a unit the list is empty.
                    context.parser.parsedUnits.firstOrNull { it.name == shortName }?.let {
                        context.parser.dependencies(it)?.forEach {
                            insert(0, LuaValue.valueOf(it))
                        }
                    }
                }
            }
            else -> {
                var moduleChild = children[module]?.firstOrNull { it.shortName == name }
                val declaration = context.parser.fullModules(module).firstOrNull { it.name.name() == name }
                if (moduleChild != null) {
                    encodeToLua(context, moduleChild, children)
                } else {
                    when (declaration) {
                        is OperationDeclaration -> {
                            encodeToLua(context, declaration)
                        }
                        is ConstantDeclaration -> {
                            (context.parser.valueForDeclaration(declaration))?.let {
                                encodeToLua(context, it)
                            } ?: context.executionFail("Can't evaluate '$name' in module $shortName")
                        }
                        is TypeDeclaration -> {
                            encodeToLua(context, declaration)
                        }
                        else -> {
                            context.executionFail("Can't resolve '$name' in module $shortName")
                        }
                    }
                }
            }
        }
    })
}

/**
 * Makes a LuaJ library loader; arg2 is the environment the library is installed into. The module
 * table is built on each call, blocking the calling thread for the suspend encoder. It is
 * registered both as a global and in package.loaded, so require with the short name returns the
 * same table.
 */
fun libraryFromModule(context: ExecutionContext, module: Module, children: Map<Module, Set<Module>>): LuaFunction {
    return object : TwoArgFunction() {
        override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
            val libraryTable = runBlocking { encodeToLua(context, module, children) }
            arg2.set(module.shortName, libraryTable)
            arg2.get("package").get("loaded").set(module.shortName, libraryTable)
            return LuaValue.NIL
        }
    }
}
