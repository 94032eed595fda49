/*
 * Converts between interpreter Value objects and plain Kotlin and okio types, in both directions.
 * The readers unwrap a Value through its asXOrNull accessors or a cast, and throw
 * IllegalArgumentException with an "Expected ..." message when the kind does not match. List and
 * map readers first check the type argument named "Element" against a resolved type, then convert
 * each element one by one. The Map<String, Value> readers look up a named argument, throw "No
 * argument" when the key is absent, and otherwise pass the value to the matching single-value
 * reader. The writers wrap Kotlin values into StandardValue subclasses carrying a resolved type
 * and turn Kotlin null into NullValue; paths travel as StringValue tagged with pathResolvedType.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.intResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.longResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.regexResolvedType
import com.sellefen.mpt.model.stringListResolvedType
import com.sellefen.mpt.model.stringResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.model.type.unresolved
import okio.Path
import okio.Path.Companion.toPath

/**
 * Field values and field types are built from two passes over the same map, so the Nth field lines
 * up with the Nth type member; the field types carry a null first argument.
 */
fun Map<String, Value>.structure(qualifiedName: String?): StructureValue {
    return StructureValue(map { FieldValue(it.key, it.value) }, StructuredResolvedType(qualifiedName, map { TypeWithName(null, it.key, it.value.type) }))
}

/**
 * This is only a cast: any NumberValue subtype is accepted and returned unchanged, with no numeric
 * conversion.
 */
fun Value.getAsNumber() = this as? NumberValue ?: throw IllegalArgumentException("Expected a Int")
fun Value.getAsInt() = asIntOrNull ?: throw IllegalArgumentException("Expected a Int")
fun Value.getAsLong() = asLongOrNull ?: throw IllegalArgumentException("Expected a Long")
/**
 * Real values are read as Double, so this behaves exactly like getAsDouble.
 */
fun Value.getAsReal() = getAsDouble()
fun Value.getAsDouble() = asDoubleOrNull ?: throw IllegalArgumentException("Expected a Real")
fun Value.getAsString() = asStringOrNull ?: throw IllegalArgumentException("Expected a String")
/**
 * The element type is not checked here: any value whose asStringOrNull is non-null is parsed into
 * an okio Path, including a plain string value.
 */
fun Value.getAsPath() = asStringOrNull?.toPath() ?: throw IllegalArgumentException("Expected a Path")
/**
 * The string is compiled with toRegex, so an invalid pattern fails inside Regex construction
 * rather than with the message below.
 */
fun Value.getAsRegex() =
    asStringOrNull?.toRegex() ?: throw IllegalArgumentException("Expected a Regex")

fun Value.getAsIntList(): List<Int> {
    // A missing "Element" argument becomes unresolved, and assignableTo decides whether that
    // passes; even after the check passes, any element getAsInt rejects still throws.
    val argType = type.argumentTypes["Element"] ?: unresolved
    return if (this is ListValue && argType.assignableTo(intResolvedType)) {
        value.map { it.getAsInt() }
    } else {
        throw IllegalArgumentException("Expected a Collection of Int")
    }
}

fun Value.getAsDoubleList(): List<Double> {
    val argType = type.argumentTypes["Element"] ?: unresolved
    return if (this is ListValue && argType.assignableTo(realResolvedType)) {
        value.map { it.getAsDouble() }
    } else {
        throw IllegalArgumentException("Expected a Collection of Real")
    }
}

/**
 * Unlike the other list readers, an empty list is accepted whatever its element type. mapNotNull
 * drops elements with no string form, so a three-element list holding one such element gives a
 * two-element result.
 */
fun Value.getAsStringListOrNull(): List<String>? {
    val argType = type.argumentTypes["Element"] ?: unresolved
    return when (this) {
        is ListValue -> if (argType.assignableTo(stringResolvedType)) {
            value.mapNotNull { it.asStringOrNull }
        } else if (this.value.isEmpty()) {
            emptyList()
        } else {
            null
        }

        else -> null
    }
}

fun Value.getAsStringList() =
    getAsStringListOrNull() ?: throw IllegalArgumentException("Expected a Collection of String")

/**
 * An empty list whose element type is not assignable to path gives null here, so getAsPathList
 * then throws for it.
 */
fun Value.getAsPathListOrNull(): List<Path>? {
    val argType = type.argumentTypes["Element"] ?: unresolved
    return when (this) {
        is ListValue -> if (argType.assignableTo(pathResolvedType)) {
            value.map { it.getAsPath() }
        } else {
            null
        }

        else -> null
    }
}

fun Value.getAsPathList() =
    getAsPathListOrNull() ?: throw IllegalArgumentException("Expected a Collection of Path")

fun Value.getAsRegexListOrNull(): List<Regex>? {
    val argType = type.argumentTypes["Element"] ?: unresolved
    return when (this) {
        is ListValue -> if (argType.assignableTo(regexResolvedType)) {
            value.map { it.getAsRegex() }
        } else {
            null
        }

        else -> null
    }
}

fun Value.getAsRegexList() =
    getAsRegexListOrNull() ?: throw IllegalArgumentException("Expected a Collection of Regex")

fun Value.getAsOperation() = this as? OperationValue
    ?: throw IllegalArgumentException("Expected an operation")

fun Value.getAsStructure() =
    this as? StructureValue ?: throw IllegalArgumentException("Expected a structure")

/**
 * No copy is made here, so changes made through the returned list act on whatever ListValue.value
 * holds.
 */
fun Value.getAsValueList(): MutableList<Value> {
    return (this as? ListValue)?.value ?: throw IllegalArgumentException("Expected a List of Value")
}

fun Value.getAsValueMap(): MutableMap<String, Value> {
    return (this as? MapValue)?.value ?: throw IllegalArgumentException("Expected a Map of Value")
}

/**
 * Map values are checked through the same "Element" type argument, and mapValues builds a new
 * read-only map of the converted strings.
 */
fun Value.getAsStringMap(): Map<String, String> {
    val argType = type.argumentTypes["Element"] ?: unresolved
    return if (this is MapValue && argType.assignableTo(stringResolvedType)) {
        value.mapValues { it.value.getAsString() }
    } else {
        throw IllegalArgumentException("Expected a Map of String")
    }
}

fun Value.getAsBoolean() = asBooleanOrNull ?: throw IllegalArgumentException("Expected a Boolean")

// Property forms of the readers above, for callers that read them as properties
val Value.asInt @JvmName("asIntProperty") get() = getAsInt()
/**
 * JvmName is needed because the getter of a property named asX would otherwise get the same JVM
 * name and parameter as the getAsX function it calls.
 */
val Value.asLong @JvmName("asLongProperty") get() = getAsLong()
val Value.asReal @JvmName("asRealProperty") get() = getAsReal()
val Value.asString @JvmName("asStringProperty") get() = getAsString()
val Value.asPath @JvmName("asPathProperty") get() = getAsPath()
val Value.asBoolean @JvmName("asBooleanProperty") get() = getAsBoolean()
val Value.asOperation @JvmName("asOperationProperty") get() = getAsOperation()
val Value.asStringList @JvmName("asStringListProperty") get() = getAsStringList()
val Value.asStringListOrNull @JvmName("asStringListOrNullProperty") get() = getAsStringListOrNull()
val Value.asValueList @JvmName("asValueListProperty") get() = getAsValueList()
val Value.asValueMap @JvmName("asValueMapProperty") get() = getAsValueMap()

/**
 * A missing key throws "No argument name"; a key that is present but holds the wrong kind throws
 * the reader's "Expected ..." message instead.
 */
fun Map<String, Value>.asNumber(name: String) =
    get(name)?.getAsNumber() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asInt(name: String) =
    get(name)?.getAsInt() ?: throw IllegalArgumentException("No argument $name")

/**
 * A missing key and a value that is not an Int both give null, so callers cannot tell the two
 * apart.
 */
fun Map<String, Value>.asIntOrNull(name: String) = get(name)?.asIntOrNull
fun Map<String, Value>.asLong(name: String) =
    get(name)?.getAsLong() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asDouble(name: String) =
    get(name)?.getAsDouble() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asString(name: String) =
    get(name)?.getAsString() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asPath(name: String) =
    get(name)?.getAsPath() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asBoolean(name: String) =
    get(name)?.getAsBoolean() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asIntList(name: String) =
    get(name)?.getAsIntList() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asDoubleList(name: String) =
    get(name)?.getAsDoubleList() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asStringList(name: String) =
    get(name)?.getAsStringList() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asPathList(name: String) =
    get(name)?.getAsPathList() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asOperation(name: String) =
    get(name)?.getAsOperation() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asStructure(name: String) =
    get(name)?.getAsStructure() ?: throw IllegalArgumentException("No argument $name")

/**
 * Returns the raw Value with no kind check; only absence is rejected.
 */
fun Map<String, Value>.asValue(name: String) =
    get(name) ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asValueList(name: String) =
    get(name)?.getAsValueList() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asValueMap(name: String) =
    get(name)?.getAsValueMap() ?: throw IllegalArgumentException("No argument $name")

fun Map<String, Value>.asStringMap(name: String) =
    get(name)?.getAsStringMap() ?: throw IllegalArgumentException("No argument $name")

/**
 * Each writer maps Kotlin null to NullValue rather than to a typed value.
 */
val Int?.value: StandardValue get() = if (this != null) IntValue(this, intResolvedType) else NullValue
val Long?.value: StandardValue get() = if (this != null) LongValue(this, longResolvedType) else NullValue
/**
 * Booleans reuse the shared True and False instances instead of building new values.
 */
val Boolean?.value: StandardValue
    get() = when (this) {
        true -> BooleanValue.True
        false -> BooleanValue.False
        null -> NullValue
    }

val Double?.value: StandardValue get() = if (this != null) RealValue(this, realResolvedType) else NullValue
/**
 * The text is kept as given but tagged with the path type, so the result reads back through
 * getAsPath as well as getAsString.
 */
val String?.pathValue: StandardValue get() = if (this != null) StringValue(this, pathResolvedType) else NullValue
val String?.value: StandardValue get() = if (this != null) StringValue(this, stringResolvedType) else NullValue
/**
 * Each string goes through String?.value, so elements are StringValue with stringResolvedType,
 * while the list itself takes stringListResolvedType.
 */
val Collection<String>?.stringValue: StandardValue
    get() = if (this != null) ListValue(
        this.map { it.value }.toMutableList(),
        stringListResolvedType
    ) else NullValue

/**
 * The Path is stored through its toString form, which getAsPath parses back with toPath.
 */
val Path?.value: StandardValue get() = if (this != null) StringValue(this.toString(), pathResolvedType) else NullValue

/**
 * Here type is used as the whole list's type, not as the element type, unlike the List<Value>
 * overload, which wraps its element type with listResolvedType.
 */
fun <T> List<T>?.value(type: ResolvedType, map: (T) -> Value): StandardValue =
    if (this@value != null) ListValue(
        this@value.map(map).toMutableList(),
        type
    ) else NullValue

/**
 * The receiver cannot be null, so this always yields a ListValue whose elements are built by
 * Path?.value.
 */
val Collection<Path>.pathValue: ListValue get() = ListValue(this.map { it.value }.toMutableList(), listResolvedType(pathResolvedType))

// Without an explicit element type, the type of the first element is used (nullable Any for an empty list)
fun List<Value>?.value(elementType: ResolvedType = this?.firstOrNull()?.type ?: nullableAnyResolvedType): StandardValue =
    if (this != null) ListValue(
        this@value.toMutableList(),
        listResolvedType(elementType)
    ) else NullValue

/**
 * Each entry goes through the caller's map function; for example, mapOf("a" to 1) with Int::value
 * gives a MapValue holding "a" to IntValue(1) and typed mapResolvedType(elementType).
 */
fun <T> Map<String, T>?.value(elementType: ResolvedType, map: (T) -> Value): StandardValue =
    if (this@value != null) MapValue(
        this@value.mapValues { map(it.value) }.toMutableMap(),
        mapResolvedType(elementType)
    ) else NullValue

// Function forms of the conversions above, for callers that call them as functions
@JvmName("intGetValue") fun Int?.getValue() = value
/**
 * JvmName keeps these functions apart from the value property getters, which compile to the same
 * getValue name and receiver parameter.
 */
@JvmName("longGetValue") fun Long?.getValue() = value
@JvmName("booleanGetValue") fun Boolean?.getValue() = value
@JvmName("doubleGetValue") fun Double?.getValue() = value
@JvmName("stringGetValue") fun String?.getValue() = value
@JvmName("pathGetValue") fun Path?.getValue() = value
@JvmName("stringGetPathValue") fun String?.getPathValue() = pathValue
/**
 * Collection<Path> and Collection<String> erase to the same Collection parameter, so the distinct
 * JvmName values keep the JVM signatures from clashing.
 */
@JvmName("pathsGetPathValue") fun Collection<Path>.getPathValue() = pathValue
@JvmName("stringsGetStringValue") fun Collection<String>?.getStringValue() = stringValue
