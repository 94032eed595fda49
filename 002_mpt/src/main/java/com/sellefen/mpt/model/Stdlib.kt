/*
 * Builds the built-in "<std>" module of the mpt language: its type declarations, ready-made
 * resolved types for them, and reflection structures that describe operations. Every declaration
 * comes from createStandardType, which synthesizes parser nodes at one fixed position in an empty
 * pseudo-file, so built-ins look like parsed source to the rest of the model. Resolved types wrap
 * those declarations with a nullability flag and, for generic types, an "Element" argument.
 * Top-level values initialize in textual order, so a type passed as specializes must be declared
 * above the type that uses it.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.model.parser.Field
import com.sellefen.mpt.model.parser.FieldBuilder
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.StandardTypeDeclaration
import com.sellefen.mpt.model.parser.TypeParameter
import com.sellefen.mpt.model.parser.TypeReferenceBuilder
import com.sellefen.mpt.model.parser.reference
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.SimpleStandardResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.FileUnit
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Position
import okio.Path.Companion.toPath

/**
 * Module name given to every synthesized declaration and type parameter, and also used as the
 * pseudo-file path for built-ins.
 */
const val standardModuleName = "<std>"
/**
 * Pseudo source unit with empty content; it only supplies a path for positions.
 */
val mptStandardUnit = FileUnit(standardModuleName.toPath(), "")
/**
 * The single position, with zero offsets after the path, stamped on every synthesized node, so all
 * built-ins report the same location.
 */
val mptStandardPosition = Position(mptStandardUnit.path, 0, 0, 0)
val mptModuleName = "mpt"
const val mptExtension = ".mpt"
const val mptScriptExtension = ".mpts"
/**
 * Evaluates to "module.mpt".
 */
const val mptModuleFileName = "module$mptExtension"
const val mptTestsFileName = "tests"
const val mptThisName = "this"
const val reflexionKind = "<kind>"

// Standard Types.
val nothingStandardType = createStandardType(
    "Nothing",
    documentation = """
        Standard Nothing type.
        Only accepts `null` literal.

        Using a nullable type (using `?` notation) expresses that 
        the value can also be of given type or of `Nothing` (i.e. `null`). 
        """.trimIndent()
)

/**
 * Passing specializes = null makes Any a root of the specialization chain instead of taking the
 * default; Failure does the same below.
 */
val anyStandardType = createStandardType(
    "Any", documentation = """
        Standard Any type.
        Accept any type except `null (use `Any?` to accept `null`)
    """.trimIndent(), specializes = null
)

val booleanStandardType = createStandardType(
    "Boolean", documentation = """
        Standard Boolean type.
        Accepts literals `true` and `false`.
    """.trimIndent()
)

val numberStandardType = createStandardType(
    "Number", documentation = """
        Abstract Number  type.
    """.trimIndent()
)

/**
 * Real, Int and Long name Number as the type they specialize, just as Path, Enum and Regex name
 * String.
 */
val realStandardType = createStandardType(
    "Real", documentation = """
        Standard Real type.
        Accept real literals `-?([0-9]+.[0-9]+?|.[0-9]+)`.
    """.trimIndent(), specializes = numberStandardType
)

val intStandardType = createStandardType(
    "Int", documentation = """
        Standard Int type.
        Accept integer literals `-?[0-9]+`.
    """.trimIndent(), specializes = numberStandardType
)

val longStandardType = createStandardType(
    "Long", documentation = """
        Standard Long type.
    """.trimIndent(), specializes = numberStandardType
)

val stringStandardType = createStandardType(
    "String", documentation = """
        Standard String type.
        Accept string literals `"[^"]*"`.
    """.trimIndent()
)

val pathStandardType = createStandardType(
    "Path", documentation = """
        Standard Path type.
    """.trimIndent(), specializes = stringStandardType
)

val enumStandardType = createStandardType(
    "Enum", documentation = """
        Standard Enum type.
    """.trimIndent(), specializes = stringStandardType
)

val regexStandardType = createStandardType(
    "Regex", documentation = """
        Standard Regular Expression type.
    """.trimIndent(), specializes = stringStandardType
)

/**
 * Declares one type parameter, "Element"; the resolved types below bind their type arguments under
 * that same key.
 */
val collectionStandardType = createStandardType(
    "Collection",
    typeParameterNames = listOf("Element"),
    documentation = """
        Abstract Standard Collection type. 
    """.trimIndent(),
)


/**
 * The trailing positional argument fills specializes, so List, and Map below, specialize
 * Collection.
 */
val listStandardType = createStandardType(
    "List",
    typeParameterNames = listOf("Element"),
    documentation = """
        Standard List type. 
        Accept collections literals `[ expression (, expression) * ]`.
    """.trimIndent(),
    collectionStandardType
)


/**
 * Map declares only "Element", which is the value type; the documentation states that keys are
 * strings.
 */
val mapStandardType = createStandardType(
    "Map",
    typeParameterNames = listOf("Element"),
    documentation = """
        Standard Map type where key are strings. 
        Accept collections literals `[ "key" = expression (, "key" = expression) * ]`.
    """.trimIndent(),
    collectionStandardType
)

val failureStandardType = createStandardType(
    "Failure",
    documentation = """
        Standard Failure type. 
        Can only by used as a return type for an operation in the [mpt](#mpt) module.
        It expresses that the operation will use [fail](#mpt::fail) or use an operation that return Failure.
    """.trimIndent(),
    specializes = null
)

/**
 * Ready-made resolved types; a second argument of true gives the nullable variant of the same
 * declaration, while newNullable(true) derives one from an existing resolved type.
 */
val realResolvedType = SimpleStandardResolvedType(realStandardType)
val nullableRealResolvedType = SimpleStandardResolvedType(realStandardType, true)
val nullablePathResolvedType = SimpleStandardResolvedType(pathStandardType, true)
val nothingResolvedType = SimpleStandardResolvedType(nothingStandardType)
val booleanResolvedType = SimpleStandardResolvedType(booleanStandardType)
val nullableBooleanResolvedType = SimpleStandardResolvedType(booleanStandardType, true)
val numberResolvedType = SimpleStandardResolvedType(numberStandardType)
val nullableNumberResolvedType = SimpleStandardResolvedType(numberStandardType, true)
val intResolvedType = SimpleStandardResolvedType(intStandardType)
val nullableIntResolvedType = SimpleStandardResolvedType(intStandardType, true)
val longResolvedType = SimpleStandardResolvedType(longStandardType)
val nullableLongResolvedType = SimpleStandardResolvedType(longStandardType, true)
val stringResolvedType = SimpleStandardResolvedType(stringStandardType)
val nullableStringResolvedType = SimpleStandardResolvedType(stringStandardType, true)
val pathResolvedType = SimpleStandardResolvedType(pathStandardType)
val regexResolvedType = SimpleStandardResolvedType(regexStandardType)
val nullableRegexResolvedType = SimpleStandardResolvedType(regexStandardType, true)
val anyResolvedType = SimpleStandardResolvedType(anyStandardType)
val nullableAnyResolvedType = SimpleStandardResolvedType(anyStandardType, true)
val failureResolvedType = SimpleStandardResolvedType(failureStandardType)
/**
 * Collection with Element bound to Any?, so its elements may be of any type, including null.
 */
val nullableAnyCollectionResolvedType =
    SimpleStandardResolvedType(collectionStandardType, false, mapOf("Element" to nullableAnyResolvedType))
val nullableNullableAnyCollectionResolvedType = nullableAnyCollectionResolvedType.newNullable(true)

/**
 * Built without a type-argument map, unlike the list types made by listResolvedType;
 * emptyMapResolvedType does the same for Map.
 */
val emptyListResolvedType = SimpleStandardResolvedType(listStandardType)
val stringListResolvedType = listResolvedType(stringResolvedType)
val pathListResolvedType = listResolvedType(pathResolvedType)
val nullableAnyListResolvedType = listResolvedType(nullableAnyResolvedType)
val nullableNullableAnyListResolvedType = nullableAnyListResolvedType.newNullable(true)
val emptyMapResolvedType = SimpleStandardResolvedType(mapStandardType)
val nullableAnyMapResolvedType: SimpleStandardResolvedType = mapResolvedType(nullableAnyResolvedType)
val nullableNullableAnyMapResolvedType = nullableAnyMapResolvedType.newNullable(true)

/**
 * Structure for one operation parameter; it is the element type of the "inParameters" list in
 * operationStructuredResolvedType.
 */
val parameterStructuredResolvedType = StructuredResolvedType(
    "<std>::<¨ParameterReflexion>",
    listOf(
        TypeWithName(null, "name", stringResolvedType),
        TypeWithName(null, "type", stringResolvedType),
        TypeWithName(null, "default", stringResolvedType),
    )
)

val listParameterResolvedType = listResolvedType(parameterStructuredResolvedType)

val documentationCategoryStructuredResolvedType = StructuredResolvedType(
    "<std>::<¨DocumentationCategoryReflexion>",
    listOf(
        TypeWithName(null, "name", stringResolvedType),
        TypeWithName(null, "content", stringResolvedType)
    )
)

val listDocumentationCategoryResolvedType: SimpleStandardResolvedType =
    listResolvedType(documentationCategoryStructuredResolvedType)

/**
 * Record shape of an operation's reflection data; its nested lists use the parameter and
 * documentation-category structures above, and "path" and "line" use the Path and Int types.
 */
val operationStructuredResolvedType = StructuredResolvedType(
    "<std>::<¨OperationReflexion>",
    listOf(
        TypeWithName(null, "qualifiedName", stringResolvedType),
        TypeWithName(null, "name", stringResolvedType),
        TypeWithName(null, "visibility", stringResolvedType),
        TypeWithName(null, "typeParameters", stringListResolvedType),
        TypeWithName(null, "inParameters", listParameterResolvedType),
        TypeWithName(null, "returnType", stringResolvedType),
        TypeWithName(null, "documentation", listDocumentationCategoryResolvedType),
        TypeWithName(null, "path", pathResolvedType),
        TypeWithName(null, "line", intResolvedType)
    )
)


/**
 * Maps each standard declaration to its default resolved type; generic ones get Element = Any?, so
 * listStandardType maps to List<Any?>.
 */
val mptStandardTypes =
    mapOf(
        nothingStandardType to nothingResolvedType,
        anyStandardType to anyResolvedType,
        booleanStandardType to booleanResolvedType,
        numberStandardType to numberResolvedType,
        intStandardType to intResolvedType,
        longStandardType to longResolvedType,
        realStandardType to realResolvedType,
        stringStandardType to stringResolvedType,
        pathStandardType to pathResolvedType,
        regexStandardType to regexResolvedType,
        collectionStandardType to nullableAnyCollectionResolvedType,
        listStandardType to nullableAnyListResolvedType,
        mapStandardType to nullableAnyMapResolvedType,
        failureStandardType to failureResolvedType
    )

/**
 * Builds a declaration from a name, optional type parameter names and documentation; specializes
 * defaults to Any, and passing null makes the type a root.
 */
fun createStandardType(
    name: String, typeParameterNames: List<String> = listOf(),
    documentation: String? = null, specializes: StandardTypeDeclaration? = anyStandardType
): StandardTypeDeclaration {
    // Documentation is wrapped as a block comment and stored as the text preceding the name token,
    // so it travels with the identifier the way a comment written before a name would; null
    // documentation gives an empty prefix.
    val previous = documentation?.let { "/* $documentation */\n" } ?: ""
    val node = Name(IdentifierNode(mptStandardPosition, previous, name))
    val typeParameters =
        typeParameterNames.map {
            // Each parameter name becomes its own identifier with no preceding text, used both as
            // the parameter's only child and as its name node.
            val typeName = Name(IdentifierNode(mptStandardPosition, "", it))
            TypeParameter(
                standardModuleName,
                listOf(typeName), typeName
            )
        }
    // Children keep source order, with the declaration name first and then the type parameters;
    // for example, List yields [List, Element].
    val children = listOf(node) + typeParameters
    return StandardTypeDeclaration(standardModuleName, children, node, typeParameters, emptyList(), specializes)
}

/**
 * Uses the same field names as operationStructuredResolvedType, but describes them as parsed
 * fields with type references written as source text, each paired with the resolved type to use
 * for it.
 */
val operationStructureFields = mapOf(
    field("qualifiedName", "String") to stringResolvedType,
    field("name", "String") to stringResolvedType,
    field("visibility", "String") to stringResolvedType,
    field("typeParameters", "List<Any?>") to nullableAnyListResolvedType,
    field("inParameters", "List<Any?>") to nullableAnyListResolvedType,
    field("returnType", "String") to stringResolvedType,
    field("documentation", "List<Any>") to nullableAnyListResolvedType,
    field("path", "Path") to pathResolvedType,
    field("line", "Int") to intResolvedType
)

/**
 * Builds a field as if it had been parsed; the whole type text, such as "List<Any?>", becomes a
 * single identifier handed to reference, and is not split into a type and its arguments.
 */
private fun field(fieldName: String, fieldType: String): Field =
    FieldBuilder().apply {
        name = Name(IdentifierNode(mptStandardPosition, "", fieldName))
        type = TypeReferenceBuilder().apply { type = reference(IdentifierNode(mptStandardPosition, "", fieldType)) }.build()
    }.build()

/**
 * Returns a non-nullable List whose Element is bound to the given type; for example,
 * listResolvedType(stringResolvedType) gives List<String>.
 */
fun listResolvedType(elementType: ResolvedType): SimpleStandardResolvedType {
    return SimpleStandardResolvedType(listStandardType, false, mapOf("Element" to elementType))
}

/**
 * Same as listResolvedType, for Map; the argument becomes the value type.
 */
fun mapResolvedType(elementType: ResolvedType): SimpleStandardResolvedType {
    return SimpleStandardResolvedType(mapStandardType, false, mapOf("Element" to elementType))
}
