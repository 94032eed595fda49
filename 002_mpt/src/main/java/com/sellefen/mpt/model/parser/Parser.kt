/*
 * Implements a recursive-descent parser for the Mpt language as extension functions on MptParser.
 * Each read function peeks at the next token to pick a branch, consumes tokens with read calls,
 * hands the nodes it reads (punctuation and keywords included) to a builder, and returns the built
 * node. parseModule, parseIncluded and parseScript share parseAbstractModule, which reads a header
 * once and then loops over top-level elements until the input ends, passing each element the
 * annotations that precede it. Expressions run down a chain of precedence levels: boolean
 * keywords, comparison, ?:, sums, products, casts, postfix access, unary prefixes, then
 * if/when/for, references, parentheses and literals. Where the next token can't settle the branch,
 * such as '<' after a name or a name before '=', the code tests the input in a
 * lexer.testAndRollback block before reading it for real.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ParsingException
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.LiteralNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.SpaceAndCommentNode
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.lexer.Lexer

/**
 * Scope prefixes that readAnnotation accepts before ':' in an annotation; parseAbstractModule
 * sends annotations with the file scope to the module builder instead of the next element.
 */
private val scopeAnnotation = listOf("file", "constant", "parameter", "operation", "type")

/**
 * Character set passed as both arguments to readIdentifier in readPathReference, so separators
 * such as '/', '.', ':' and '\' can appear anywhere in a path token.
 */
private val pathCharacter =
    Lexer.lowercaseLetters + Lexer.uppercaseLetters + Lexer.digits + arrayOf('_', '.', '/', '-', ':', '\\')

/**
 * Tests whether a name starts here, either a plain identifier or an opening backquote; callers use
 * it to choose between a reference and another branch before they read anything.
 */
public fun MptParser.peekReference(): Boolean =
    peekIdentifier() || peekToken("`")

/**
 * Reads a name that may be backquoted: the text between backquotes may hold any character except a
 * backquote or a line break, so `my name` gives an identifier whose content is my name.
 */
public fun MptParser.readSafeIdentifier(): IdentifierNode =
    if (peekToken("`")) {
        val children = ArrayList<Node>()
        children.add(readToken("`"))
        val start = position
        // When tokenNotWith returns null, as for two backquotes with nothing between them, parsing
        // fails with 'identifier' expected.
        val identifier = lexer.tokenNotWith(arrayOf('`', '\n', '\r')) ?: lexer.parsingFailure("identifier")
        val node = IdentifierNode(start, lexer.clearPreviousEmptySpace(), identifier)
        children.add(node)
        children.add(readToken("`"))
        node
    } else {
        readIdentifier()
    }

/**
 * Reads a name such as a::b::c into one NameReference whose children keep the '::' tokens between
 * the identifier nodes; with canBeQualified false only the first identifier is read, which field
 * access and named arguments rely on.
 */
public fun MptParser.readReference(canBeQualified: Boolean = true): NameReference {
    val children = ArrayList<Node>()
    children.add(readSafeIdentifier())
    if (canBeQualified) {
        while (peekToken("::")) {
            children.add(readToken("::"))
            children.add(readSafeIdentifier())
        }
    }
    return NameReference(children)
}

/**
 * Unlike readSafeIdentifier, the Name keeps both backquote tokens and the inner node as children,
 * with the inner node as its identifier; a plain name wraps just the identifier node.
 */
public fun MptParser.readName(): Name {
    return if (peekToken("`")) {
        val children = ArrayList<Node>()
        children.add(readToken("`"))
        val start = position
        val identifier = lexer.tokenNotWith(arrayOf('`', '\n', '\r')) ?: lexer.parsingFailure("identifier")
        val node = IdentifierNode(start, lexer.clearPreviousEmptySpace(), identifier)
        children.add(node)
        children.add(readToken("`"))
        return Name(children, node)
    } else {
        Name(readIdentifier())
    }
}

/**
 * Runs the shared loop for every kind of module: start reads the header once, then each round
 * gathers leading annotations and calls element to read exactly one element, until input ends.
 * finalNode is added after the last element and before end runs its checks, and the result of
 * build() is cast to R.
 */
public fun <R : Module, T : AbstractModuleBuilder<R>> MptParser.parseAbstractModule(
    builder: T,
    start: MptParser.(T) -> Unit,
    element: MptParser.(T, List<AnnotationUsage>) -> Unit,
    end: MptParser.(T, Position) -> Unit = { _, _ -> },
): R {
    // Kept so end can report an error that spans from the start of the module, as parseModule does
    // for a bad module name.
    val startPosition = position
    start(builder)
    while (!input.eof) {
        // A fresh list each round, so non-file annotations attach only to the element that
        // directly follows them.
        val annotations = arrayListOf<AnnotationUsage>()
        while (peekToken("@")) {
            val annotation = readAnnotation()
            // File-scoped annotations belong to the module itself
            if (annotation.scope?.content == "file") {
                builder.annotation(annotation)
            } else {
                annotations.add(annotation)
            }
        }
        // If a file ends with @file:x, that annotation goes to the builder, the list stays empty
        // and the loop stops; any other annotation at the very end still reaches element, which
        // then has nothing left to read.
        if (input.eof && annotations.isEmpty()) {
            break
        } else {
            element(builder, annotations)
        }
    }
    builder.add(finalNode())
    end(builder, startPosition)
    return builder.build() as R
}

/**
 * Reads a module: any number of use lines first, then elements that may be include, constant,
 * operation, type or annotation declarations, each with an optional private or public prefix.
 */
public fun MptParser.parseModule(name: String, documentation: String): Module =
    parseAbstractModule(
        builder = ModuleBuilderImpl(name, documentation),
        start = {
            while (peekKeyword(Mpt.Use)) {
                it.use(readUse())
            }
        },
        element = { builder, annotations ->
            val visibility = if (peekOneOfKeywords(Mpt.Private, Mpt.Public) != null) {
                readOneOfKeywords(Mpt.Private, Mpt.Public)
            } else null
            when (peekOneOfKeywords(Mpt.Private, Mpt.Public, Mpt.Include, Mpt.Constant, Mpt.Operation, Mpt.Type, Mpt.Annotation)) {
                Mpt.Include -> builder.element(readInclude())
                Mpt.Constant -> builder.element(readConstantDeclaration(builder, annotations, visibility))
                Mpt.Operation -> builder.element(readOperationDeclaration(builder, annotations, visibility))
                Mpt.Type -> builder.element(readTypeDeclaration(builder, annotations, visibility))
                Mpt.Annotation -> builder.element(readAnnotationDeclaration(builder, annotations, visibility))
                else -> parsingFailure("operation, type or annotation")
            }
        },
        end = { _, startPosition ->
            for (part in name.split("::")) {
                // Each '::'-separated part of the module name is checked, so a name such as
                // a::type fails, with an error spanning from the module start to the current
                // position.
                if (isKeyword(part)) {
                    parsingFailure(ParsingException(startPosition, position, "Invalid module name '$name' (contains keyword)"))
                }
            }
        },
    )

/**
 * Reads an included file with the same element grammar as a module, except that use lines and
 * nested includes fail and the module name is not checked at the end.
 */
public fun MptParser.parseIncluded(name: String): Included =
    parseAbstractModule(
        builder = IncludedBuilderImpl(name),
        start = {
            if (peekKeyword(Mpt.Use)) {
                // Only a use at the very start is caught by this message; a use later on is not
                // among the element keywords and falls to the failure in element.
                parsingFailure("use isn't allowed in included files")
            }
        },
        element = { builder, annotations ->
            val visibility = if (peekOneOfKeywords(Mpt.Private, Mpt.Public) != null) {
                readOneOfKeywords(Mpt.Private, Mpt.Public)
            } else null
            when (peekOneOfKeywords(Mpt.Private, Mpt.Public, Mpt.Include, Mpt.Constant, Mpt.Operation, Mpt.Type, Mpt.Annotation)) {
                Mpt.Include -> parsingFailure("include isn't allowed in included files")
                Mpt.Constant -> builder.element(readConstantDeclaration(builder, annotations, visibility))
                Mpt.Operation -> builder.element(readOperationDeclaration(builder, annotations, visibility))
                Mpt.Type -> builder.element(readTypeDeclaration(builder, annotations, visibility))
                Mpt.Annotation -> builder.element(readAnnotationDeclaration(builder, annotations, visibility))
                else -> parsingFailure("operation, type or annotation")
            }
        },
    )

/**
 * Reads a script in a fixed order: an optional shebang line, use lines, parameter declarations,
 * then any mix of declarations and statements until the input ends.
 */
public fun MptParser.parseScript(name: String): Script =
    parseAbstractModule(
        builder = ScriptBuilderImpl(name),
        start = { builder ->
            // A leading shebang line is kept as a comment node
            if (peekToken("#!")) {
                // The comment node takes the rest of the line from '#!' onward, or an empty
                // content when tokenNotWith finds nothing.
                builder.add(SpaceAndCommentNode(position, tokenNotWith(Lexer.lineFeeds) ?: ""))
            }
            while (peekKeyword(Mpt.Use)) {
                builder.use(readUse())
            }
            while (peekKeyword(Mpt.Parameter)) {
                builder.parameter(readScriptParameter())
            }
        },
        element = { builder, annotations ->
            val visibility = if (peekOneOfKeywords(Mpt.Private, Mpt.Public) != null) {
                readOneOfKeywords(Mpt.Private, Mpt.Public)
            } else null
            when (peekOneOfKeywords(Mpt.Private, Mpt.Public, Mpt.Constant, Mpt.Operation, Mpt.Type, Mpt.Annotation)) {
                Mpt.Include -> builder.element(readInclude())
                Mpt.Constant -> builder.element(readConstantDeclaration(builder, annotations, visibility))
                Mpt.Operation -> builder.element(readOperationDeclaration(builder, annotations, visibility))
                Mpt.Type -> builder.element(readTypeDeclaration(builder, annotations, visibility))
                Mpt.Annotation -> builder.element(readAnnotationDeclaration(builder, annotations, visibility))
                else -> builder.statement(readStatement())
            }
        },
    )

/**
 * Reads parameter name: type with an optional default after '=' and an optional semicolon; unlike
 * readParameter, the type here is required.
 */
public fun MptParser.readScriptParameter(): Parameter {
    val builder = ParameterBuilder()
    builder.add(readKeyword(Mpt.Parameter))
    builder.name = readName()
    builder.add(readToken(":"))
    builder.type = readTypeExpression()
    if (peekToken("=")) {
        builder.add(readToken("="))
        builder.expression = readExpression()
    }
    builder.add(readOptionalSemiColon())
    return builder.build()
}

/**
 * Reads one expression, then the rest of the current line, which may only be blank; 1 + 2 passes,
 * while 1 + 2 x fails with an error covering the leftover text. Text after a line break is not
 * examined.
 */
public fun MptParser.parseExpression(): Expression {
    val expression = readExpression()
    val rest = tokenNotWith(Lexer.lineFeeds)
    return if (rest == null || rest.isBlank()) {
        expression
    } else {
        parsingFailure(ParsingException(position, position + rest, "Unexpected input '$rest'"))
    }
}

/**
 * Reads use with a possibly qualified module name; implicit is matched as a plain token and stored
 * in its own field rather than as a child.
 */
public fun MptParser.readUse(): Use {
    val builder = UseBuilder()
    builder.add(readKeyword(Mpt.Use))
    builder.module = readReference()
    if (peekToken("implicit")) {
        builder.implicit = readToken("implicit")
    }
    builder.add(readOptionalSemiColon())
    return builder.build()
}

/**
 * Reads include followed by a path and an optional semicolon.
 */
public fun MptParser.readInclude(): Include {
    val builder = IncludeBuilder()
    builder.add(readKeyword(Mpt.Include))
    builder.path = readPathReference()
    builder.add(readOptionalSemiColon())
    return builder.build()
}

/**
 * Reads type Name<T, U>: TypeExpression after the caller has already consumed the annotations and
 * visibility; these go into the builder first, followed by the keyword, name, optional type
 * parameters and the defining type.
 */
public fun MptParser.readTypeDeclaration(
    module: ModuleBuilder<*>,
    annotations: List<AnnotationUsage>,
    visibility: KeywordNode<Mpt>?,
): TypeDeclaration {
    val builder = UserTypeDeclarationBuilder(module)
    for (element in annotations) {
        builder.annotation(element)
    }
    if (visibility != null) {
        builder.visibility(visibility)
    }
    builder.add(readKeyword(Mpt.Type))
    builder.name = readName()
    if (peekToken("<")) {
        builder.add(readToken("<"))
        // The closing '>' is read right after readList returns, so the list stops at it without
        // consuming it; the same pattern is used for every terminated list below.
        builder.readList(termin = listOf(">")) {
            builder.typeParameter(readTypeParameter(module))
        }
        builder.add(readToken(">"))
    }
    builder.add(readToken(":"))
    builder.type = readTypeExpression()
    return builder.build()
}

/**
 * Reads an annotation declaration whose optional braces hold constrain clauses in a fixed order
 * (constant, operation, type, annotation, parameter, field, file), each at most once, followed by
 * field declarations up to '}'.
 */
public fun MptParser.readAnnotationDeclaration(
    module: ModuleBuilder<*>,
    annotations: List<AnnotationUsage>,
    visibility: KeywordNode<Mpt>?,
): AnnotationDeclaration {
    val builder = AnnotationDeclarationBuilder(module)
    for (element in annotations) {
        builder.annotation(element)
    }
    if (visibility != null) {
        builder.visibility(visibility)
    }
    builder.add(readKeyword(Mpt.Annotation))
    builder.name = readName()
    if (peekToken("<")) {
        builder.add(readToken("<"))
        builder.readList(termin = listOf(">")) {
            builder.typeParameter(readTypeParameter(module))
        }
        builder.add(readToken(">"))
    }
    // Each clause is checked once in this sequence, so a clause written out of order, such as
    // type: before constant:, is not matched here and is left to the field loop at the end.
    if (peekToken("{")) {
        builder.add(readToken("{"))
        if (peekKeyword(Mpt.Constant)) {
            builder.add(readKeyword(Mpt.Constant))
            builder.add(readToken(":"))
            builder.constantConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        if (peekKeyword(Mpt.Operation)) {
            builder.add(readKeyword(Mpt.Operation))
            builder.add(readToken(":"))
            builder.operationConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        if (peekKeyword(Mpt.Type)) {
            builder.add(readKeyword(Mpt.Type))
            builder.add(readToken(":"))
            builder.typeConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        if (peekKeyword(Mpt.Annotation)) {
            builder.add(readKeyword(Mpt.Annotation))
            builder.add(readToken(":"))
            builder.annotationConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        if (peekKeyword(Mpt.Parameter)) {
            builder.add(readKeyword(Mpt.Parameter))
            builder.add(readToken(":"))
            builder.parameterConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        // field and file are matched with peekToken, whereas the earlier clause names are Mpt
        // keywords.
        if (peekToken("field")) {
            builder.add(readToken("field"))
            builder.add(readToken(":"))
            builder.fieldConstrain = readTypeExpression()
            builder.add(readOptionalSemiColon())
        }
        // The file clause takes only a true or false literal; every other clause takes a type
        // expression.
        if (peekToken("file")) {
            builder.add(readToken("file"))
            builder.add(readToken(":"))
            builder.fileConstrain = readBooleanLiteral()
            builder.add(readOptionalSemiColon())
        }
        // Fields follow the clauses, each with an optional semicolon, until the closing brace.
        while (!peekToken("}")) {
            builder.field(readField())
            builder.add(readOptionalSemiColon())
        }
        builder.add(readToken("}"))
    }
    return builder.build()
}

/**
 * A type parameter is a single Name; the TypeParameter also records the name of the module being
 * built.
 */
public fun MptParser.readTypeParameter(module: ModuleBuilder<*>): TypeParameter {
    val name = readName()
    return TypeParameter(module.name, listOf(name), name)
}

/**
 * Chooses the form from the first token: '(' gives an operation type, '{' an anonymous structure,
 * enum and constrain their own forms, and a reference may go on to a structure or a where
 * constraint.
 */
public fun MptParser.readTypeExpression(): TypeExpression =
    if (peekToken("(")) {
        readOperationType()
    } else if (peekToken("{")) {
        readStructure()
    } else if (peekKeyword(Mpt.Enum)) {
        readEnumType()
    } else if (peekKeyword(Mpt.Constrain)) {
        readConstrainedType()
    } else if (peekReference()) {
        val typeReference = readTypeReference()
        // Only a '{' directly after the reference starts a structure, with the reference as its
        // first mixin, as in Base { x: Int }; where gives a constrained type, as in Int where x >
        // 0.
        if (peekOneOfTokens("{") != null) {
            readStructure(typeReference)
        } else if (peekKeyword(Mpt.Where)) {
            readConstrainedType(typeReference)
        } else typeReference
    } else {
        parsingFailure("type expression")
    }

/**
 * Reads Name<Args>(constrain arguments)?: type arguments are again type references, arguments in
 * parentheses become constrain arguments, and a trailing '?' marks the type as nullable, as in
 * List<Int>?.
 */
public fun MptParser.readTypeReference(): TypeReference {
    val builder = TypeReferenceBuilder()
    builder.type = readReference()
    if (peekToken("<")) {
        builder.add(readToken("<"))
        builder.readList(termin = listOf(">")) {
            builder.typeArgument(readTypeReference())
        }
        builder.add(readToken(">"))
    }
    if (peekToken("(")) {
        builder.add(readToken("("))
        // Empty parentheses are accepted and add no constrain argument.
        if (!peekToken(")")) {
            builder.readList {
                builder.constrainArgument(readArgument())
            }
        }
        builder.add(readToken(")"))
    }
    if (peekToken("?")) {
        builder.nullable = readToken("?")
    }
    return builder.build()
}

/**
 * Reads enum { "a", "b" }, where every member must be a string literal.
 */
public fun MptParser.readEnumType(): EnumType {
    val builder = EnumTypeBuilder()
    builder.add(readKeyword(Mpt.Enum))
    builder.add(readToken("{"))
    builder.readList(termin = listOf("}")) {
        builder.literal(readStringLiteral())
    }
    builder.add(readToken("}"))
    return builder.build()
}

/**
 * Reads either an anonymous { fields } or a list of mixins with an optional block of fields; when
 * mixins are read, the brace block is read only if '{' follows them.
 */
public fun MptParser.readStructure(typeReference: TypeReference? = null): Structure {
    val builder = StructureBuilder()
    // There is a parent when the caller passes an already read first mixin, or when a reference
    // starts here.
    val hasParent = typeReference != null || peekReference()
    if (hasParent) {
        // The first mixin may already have been read by the caller
        builder.readList(termin = listOf("{"), canBeEmpty = false, firstBlock = { builder.mixin(typeReference ?: readTypeReference()) }, block = { builder.mixin(readTypeReference()) })
    }
    // Without a parent the braces are required, so readToken fails if '{' is missing.
    if (peekToken("{") || !hasParent) {
        builder.add(readToken("{"))
        while (!peekToken("}")) {
            builder.field(readField())
            builder.add(readOptionalSemiColon())
        }
        builder.add(readToken("}"))
    }
    return builder.build()
}

/**
 * Reads (params) -> Return. The list may be empty, may be only '...', or may end in '...', which
 * is stored as incomplete, as in (a: Int, ...) -> Int.
 */
public fun MptParser.readOperationType(): OperationType {
    val builder = OperationTypeBuilder()
    builder.add(readToken("("))
    if (!peekToken(")")) {
        if (peekToken("...")) {
            builder.incomplete = readToken("...")
        } else {
            // The list stops at either '...' or ')', so a trailing '...' is left for the check
            // just below.
            builder.readList(termin = listOf("...", ")")) {
                builder.inType(readParameter())
            }
            if (peekToken("...")) {
                builder.incomplete = readToken("...")
            }
        }
    }
    builder.add(readToken(")"))
    builder.add(readToken("->"))
    // The return type is a type reference, not a full type expression, so a structure or enum
    // can't appear here.
    builder.returnType = readTypeReference()
    return builder.build()
}

/**
 * Reads either constrain(params) on Type where cond [with message], or, when the caller has
 * already read Type, only the part from where onward.
 */
public fun MptParser.readConstrainedType(typeReference: TypeReference? = null): ConstrainedType {
    val builder = ConstrainedTypeBuilder()
    // The constrain head is read only when no reference was passed in, so the Int where ... form
    // never takes parameters.
    if (typeReference == null && peekKeyword(Mpt.Constrain)) {
        builder.add(readKeyword(Mpt.Constrain))
        builder.add(readToken("("))
        builder.readList {
            builder.parameter(readParameter())
        }
        builder.add(readToken(")"))
        builder.add(readKeyword(Mpt.On))
    }

    builder.type = typeReference ?: readTypeReference()
    builder.add(readKeyword(Mpt.Where))
    builder.constrain = readExpression()
    if (peekKeyword(Mpt.With)) {
        builder.add(readKeyword(Mpt.With))
        builder.message = readExpression()
    }

    return builder.build()
}

/**
 * Reads @[scope:]Name<TypeArgs>(args); the '@' and the ':' after a scope are read with skipSpaces
 * = false, unlike the other tokens here.
 */
public fun MptParser.readAnnotation(): AnnotationUsage {
    val builder = AnnotationUsageBuilder()
    builder.add(readToken("@", skipSpaces = false))
    if (peekOneOfTokens(scopeAnnotation) != null) {
        builder.scope = readOneOfTokens(scopeAnnotation)
        builder.add(readToken(":", skipSpaces = false))
    }
    builder.annotation = readReference()
    // When the look-ahead fails, nothing is consumed here and the '<' stays in the input for
    // whatever follows the annotation.
    if (peekToken("<")) {
        // Look ahead to check that '<' really opens a list of type arguments
        val isGenericTypeDefinition = lexer.testAndRollback {
            readToken("<")
            readTypeReference()
            // Inside the look-ahead, type references separated by ',' are read until '>'; anything
            // else there, such as an expression, leaves isGenericTypeDefinition false.
            while (!lexer.peekToken(">")) {
                readToken(",")
                readTypeReference()
            }
            peekToken(">")
        }
        if (isGenericTypeDefinition) {
            builder.add(readToken("<"))
            builder.readList(termin = listOf(">")) {
                builder.typeArgument(readTypeReference())
            }
            builder.add(readToken(">"))
        }
    }
    // Parenthesised arguments are optional; each one may be named, as readArgument decides.
    if (peekToken("(")) {
        builder.add(readToken("("))
        builder.readList {
            builder.argument(readArgument())
        }
        builder.add(readToken(")"))
    }
    return builder.build()
}

/**
 * Reads constant Name [: Type] followed by either = value or hosted; hosted is recognised only
 * after an explicit type, so constant x hosted fails at the expected '='.
 */
public fun MptParser.readConstantDeclaration(
    module: ModuleBuilder<*>,
    annotations: List<AnnotationUsage>,
    visibility: KeywordNode<Mpt>?,
): ConstantDeclaration {
    val builder = ConstantDeclarationBuilder(module)
    for (element in annotations) {
        builder.annotation(element)
    }
    if (visibility != null) {
        builder.visibility(visibility)
    }
    when (peekOneOfKeywords(Mpt.Private, Mpt.Public)) {
        Mpt.Private -> builder.visibility(readKeyword(Mpt.Private))
        Mpt.Public -> builder.visibility(readKeyword(Mpt.Public))
        else -> {}
    }
    builder.add(readKeyword(Mpt.Constant))
    builder.name = readName()
    if (peekToken(":")) {
        builder.add(readToken(":"))
        builder.type = readTypeExpression()
    }
    if (builder.type != null && peekKeyword(Mpt.Hosted)) {
        builder.hosted = readKeyword(Mpt.Hosted)
    } else {
        builder.add(readToken("="))
        builder.value = readExpression()
    }
    return builder.build()
}

/**
 * Reads operation Name<T>(params) [-> Return] body. Parameters here may carry annotations, and the
 * closing parenthesis is kept in its own field, endParenthesis, rather than as a plain child.
 */
public fun MptParser.readOperationDeclaration(
    module: ModuleBuilder<*>,
    annotations: List<AnnotationUsage>,
    visibility: KeywordNode<Mpt>?,
): OperationDeclaration {
    val builder = OperationDeclarationBuilder(module)
    for (element in annotations) {
        builder.annotation(element)
    }
    if (visibility != null) {
        builder.visibility(visibility)
    }
    builder.add(readKeyword(Mpt.Operation))
    builder.name = readName()
    if (peekToken("<")) {
        builder.add(readToken("<"))
        builder.readList(termin = listOf(">")) {
            builder.typeParameter(readTypeParameter(module))
        }
        builder.add(readToken(">"))
    }
    builder.add(readToken("("))
    if (!peekToken(")")) {
        builder.readList {
            builder.inParameter(readParameter(acceptAnnotations = true))
        }
    }
    builder.endParenthesis = readToken(")")
    // Without '->' no return type is set.
    if (peekToken("->")) {
        builder.add(readToken("->"))
        builder.returnType = readTypeReference()
    }
    builder.body = readOperationBody()
    return builder.build()
}

/**
 * The body is hosted, implementedBy followed by a path, or a braced list of statements; anything
 * else fails naming all three choices.
 */
public fun MptParser.readOperationBody(): OperationBody {
    return if (peekKeyword(Mpt.Hosted)) {
        hosted(readKeyword(Mpt.Hosted))
    } else if (peekKeyword(Mpt.ImplementedBy)) {
        implementedBy(readKeyword(Mpt.ImplementedBy), readPathReference())
    } else if (peekToken("{")) {
        val builder = StatementsBuilder()
        builder.add(readToken("{"))
        while (!peekToken("}")) {
            builder.statement(readStatement())
        }
        builder.add(readToken("}"))
        builder.build()
    } else {
        parsingFailure("hosted, implementedBy or {")
    }
}

/**
 * A path is read as one identifier token over pathCharacter, so a value such as lib/util.mpt stays
 * a single child of the PathReference.
 */
public fun MptParser.readPathReference(): PathReference {
    val children = ArrayList<Node>()
    children.add(readIdentifier(pathCharacter, pathCharacter))
    return PathReference(children)
}

public fun MptParser.readField(): Field {
    val builder = FieldBuilder()
    while (peekToken("@")) {
        builder.annotation(readAnnotation())
    }
    if (peekKeyword(Mpt.Recursive)) {
        builder.recursive = readKeyword(Mpt.Recursive)
    }
    builder.name = readName()
    var hasBody = false
    // After recursive the ':' is read even if absent, which makes readToken fail, and the type is
    // limited to a reference, as in recursive next: Node?.
    if (peekToken(":") || builder.recursive != null) {
        hasBody = true
        builder.add(readToken(":"))
        builder.type = if (builder.recursive != null) readTypeReference() else readTypeExpression()
    }
    if (peekToken("=")) {
        hasBody = true
        builder.add(readToken("="))
        builder.expression = readExpression()
    }
    if (hasBody) {
        return builder.build()
    } else {
        parsingFailure("type or default")
    }
}

/**
 * Same shape as readField without recursive; annotations are read only when acceptAnnotations is
 * set, which readOperationDeclaration does.
 */
public fun MptParser.readParameter(acceptAnnotations: Boolean = false): Parameter {
    val builder = ParameterBuilder()
    if (acceptAnnotations) {
        while (peekToken("@")) {
            builder.annotation(readAnnotation())
        }
    }
    builder.name = readName()
    var hasBody = false
    if (peekToken(":")) {
        hasBody = true
        builder.add(readToken(":"))
        builder.type = readTypeExpression()
    }
    if (peekToken("=")) {
        hasBody = true
        builder.add(readToken("="))
        builder.expression = readExpression()
    }
    if (hasBody) {
        return builder.build()
    } else {
        parsingFailure("type or default")
    }
}

/**
 * An argument is named when a single identifier, backquoted or not, is followed by '='. The
 * look-ahead reads just that identifier, so f(x = 1) names x, while f(x + 1) and a::b = 1 are
 * positional.
 */
public fun MptParser.readArgument(): Argument {
    val builder = ArgumentBuilder()
    val named = peekReference() && lexer.testAndRollback {
        readSafeIdentifier()
        peekToken("=")
    }
    if (named) {
        // Named arguments are read unqualified, matching the single identifier the look-ahead
        // checked.
        builder.name = readReference(canBeQualified = false)
        builder.add(readToken("="))
    }
    builder.value = readExpression()
    return builder.build()
}

/**
 * Operators that turn an expression statement into an assignment in readStatement.
 */
public val assignmentOperator: List<String> = listOf("=", "+=", "-=", "*=", "/=")

/**
 * A statement starts with variable, while, replace or break, or else is an expression; the
 * expression is read first and becomes the target of an assignment only if one of
 * assignmentOperator follows it.
 */
public fun MptParser.readStatement(): Statement {
    if (peekKeyword(Mpt.Variable)) {
        return readVariableDeclaration()
    } else if (peekKeyword(Mpt.While)) {
        return readWhileStatement()
    } else if (peekKeyword(Mpt.Replace)) {
        return readReplaceStatement()
    } else if (peekKeyword(Mpt.Break)) {
        return readBreakStatement()
    }
    val first = readExpression()
    return if (peekOneOfTokens(assignmentOperator) != null) {
        val builder = AssignmentBuilder()
        // Only an expression whose node is Assignable can be a target; for 1 + 2 = 3 the error
        // covers the whole left expression.
        if (first is Assignable) {
            builder.assigned = variableAssignmentAssigned(first)
        } else {
            lexer.parsingFailure(ParsingException(first.position, first.endPosition, "Expression isn't assignable"))
        }
        builder.operator = readOneOfTokens(assignmentOperator)
        builder.expression = readExpression()
        builder.build()
    } else {
        val builder = ExpressionStatementBuilder()
        builder.expression = first
        builder.build()
    }
}

/**
 * Reads while cond { statements }, where the body must be braced.
 */
public fun MptParser.readWhileStatement(): WhileStatement {
    val builder = WhileStatementBuilder()
    builder.add(readKeyword(Mpt.While))
    builder.expression = readExpression()
    builder.add(readToken("{"))
    while (!peekToken("}")) {
        builder.loop(readStatement())
    }
    builder.add(readToken("}"))
    return builder.build()
}

/**
 * Reads break with an optional semicolon.
 */
public fun MptParser.readBreakStatement(): BreakStatement {
    val builder = BreakStatementBuilder()
    builder.add(readKeyword(Mpt.Break))
    builder.add(readOptionalSemiColon())
    return builder.build()
}

/**
 * Reads variable name [: type] = value; the initial value is required, and an explicit type is
 * stored as forcedType.
 */
public fun MptParser.readVariableDeclaration(): VariableDeclaration {
    val builder = VariableDeclarationBuilder()
    builder.add(readKeyword(Mpt.Variable))
    builder.name = readName()
    if (peekToken(":")) {
        builder.add(readToken(":"))
        builder.forcedType = readTypeExpression()
    }
    builder.add(readToken("="))
    builder.expression = readExpression()
    builder.add(readOptionalSemiColon())
    return builder.build()
}

/**
 * Top of the precedence chain; conditions, arguments, values and parenthesised expressions all
 * start here.
 */
public fun MptParser.readExpression(): Expression = readBooleanExpression()

/**
 * and and or share one level and use the default readRight, which reads a whole expression, so a
 * and b or c is read as a and (b or c).
 */
public fun MptParser.readBooleanExpression(): Expression =
    readBinaryExpression(next = MptParser::readComparisonExpression, keywords = listOf(Mpt.And, Mpt.Or))

/**
 * The right side stops at the calculus level, so a + 1 < b compares a + 1 with b.
 */
public fun MptParser.readComparisonExpression(): Expression =
    readBinaryExpression(next = MptParser::readCalculusExpression, tokens = listOf(">=", "<=", ">", "<", "==", "!="), readRight = MptParser::readCalculusExpression)

// ?: binds looser than + and -, which bind looser than *, / and %; a ?: b ?: c is a ?: (b ?: c).
public fun MptParser.readCalculusExpression(): Expression =
    readBinaryExpression(next = MptParser::readSumExpression, tokens = listOf("?:"), readRight = MptParser::readCalculusExpression)

/**
 * Right operands stop at the product level, so a + b * c is read as a + (b * c).
 */
public fun MptParser.readSumExpression(): Expression =
    readBinaryExpression(next = MptParser::readProductExpression, tokens = listOf("+", "-"), readRight = MptParser::readProductExpression)

/**
 * Right operands are casts, so a * b as Int casts only b.
 */
public fun MptParser.readProductExpression(): Expression =
    readBinaryExpression(next = MptParser::readCast, tokens = listOf("*", "/", "%"), readRight = MptParser::readCast)

public fun MptParser.readBinaryExpression(
    next: MptParser.() -> Expression,
    tokens: List<String> = emptyList(),
    keywords: List<Mpt> = emptyList(),
    readRight: MptParser.() -> Expression = MptParser::readExpression
): Expression {
    // Operators of one level group to the left: a - b - c is built as (a - b) - c. A readRight
    // that reads a whole expression (the default) leaves no operator for a second round.
    var left = this.next()
    // Each round applies one operator or returns; keywords are checked before tokens, and with
    // both lists empty the first round returns the result of next unchanged.
    while (true) {
        left = if (peekOneOfKeywords(keywords) != null) {
            val operator = readOneOfKeywords(keywords)
            val right = readRight()
            left.binary(operator, right)
        } else if (peekOneOfTokens(tokens) != null) {
            val operator = readOneOfTokens(tokens)
            val right = readRight()
            left.binary(operator, right)
        } else {
            return left
        }
    }
}

/**
 * Reads an access chain and optionally one as, is or assignableTo followed by a type reference, as
 * in x as Int?; only one such operator is read at this level.
 */
public fun MptParser.readCast(): Expression {
    val read = readAccess()
    return if (peekOneOfKeywords(Mpt.As, Mpt.Is, Mpt.AssignableTo) != null) {
        val builder = CastExpressionBuilder()
        builder.expression = read
        builder.operator = readOneOfKeywords(Mpt.AssignableTo, Mpt.As, Mpt.Is)
        builder.type = readTypeReference()
        builder.build()
    } else {
        read
    }
}

/**
 * Postfix operators that readAccess applies after a primary expression.
 */
public val accessToken: List<String> = listOf(".", "?.", "?[", "[", "!!", "..", "?..")

/**
 * Applies postfix operators from left to right until none follows, so a.b[0]!! becomes
 * ((a.b)[0])!!.
 */
public fun MptParser.readAccess(): Expression {
    // Prefixes are read below this level, so -a.b is read as (-a).b.
    var current = readUnary()
    while (true) {
        when (peekOneOfTokens(accessToken) ?: break) {
            "!!" ->
                current = current.unary(readToken("!!"))
            "." ,
            "?." -> {
                // After '.' or '?.', a '{' starts a filter built with stopAtFirst = true; any
                // other token must start a field name.
                val access = readOneOfTokens("?.", ".")
                if (peekToken("{")) {
                    val builder = FilterAccessBuilder(stopAtFirst = true)
                    builder.expression = current
                    builder.access = access
                    builder.add(readToken("{"))
                    // With ':' the filter names a type and its condition is optional, as in x.{:
                    // T}; without ':' a condition expression is required.
                    if (peekToken(":")) {
                        builder.add(readToken(":"))
                        builder.type = readTypeReference()
                        if (!peekToken("}")) {
                            builder.filter = readExpression()
                        }
                    } else {
                        builder.filter = readExpression()
                    }
                    builder.add(readToken("}"))
                    current = builder.build()
                } else {
                    // Field names are read unqualified but may still take type arguments and a
                    // call, as in a.f<Int>(1).
                    val name = readOnlyReferenceUse(field = true)
                    current = current.fieldAccess(access, name)
                }
            }
            "[" ,
            "?[" -> {
                // '[' or '?[' followed by '{' is a filter with stopAtFirst = false that must end
                // with '}]'; otherwise it is an index, as in a[i].
                val access = readOneOfTokens("?[", "[")
                if (peekToken("{")) {
                    val builder = FilterAccessBuilder(stopAtFirst = false)
                    builder.expression = current
                    builder.access = access
                    builder.add(readToken("{"))
                    if (peekToken(":")) {
                        builder.add(readToken(":"))
                        builder.type = readTypeReference()
                        if (!peekToken("}")) {
                            builder.filter = readExpression()
                        }
                    } else {
                        builder.filter = readExpression()
                    }
                    builder.add(readToken("}"))
                    builder.add(readToken("]"))
                    current = builder.build()
                } else {
                    val builder = IndexAccessBuilder()
                    builder.expression = current
                    builder.access = access
                    builder.index = readExpression()
                    builder.add(readToken("]"))
                    current = builder.build()
                }
            }
            ".." ,
            "?.." -> {
                // '..' and '?..' must be followed by {: Type ...} or [{: Type ...}]; unlike the
                // filters above, the type is always required and only the condition is optional.
                val access = readOneOfTokens("..", "?..")
                when (peekOneOfTokens("{", "[")) {
                    "{" -> {
                        val builder = SearchAccessBuilder(stopAtFirst = true)
                        builder.expression = current
                        builder.access = access
                        builder.add(readToken("{"))
                        builder.add(readToken(":"))
                        builder.type = readTypeReference()
                        if (!peekToken("}")) {
                            builder.filter = readExpression()
                        }
                        builder.add(readToken("}"))
                        current = builder.build()
                    }
                    "[" -> {
                        val builder = SearchAccessBuilder(stopAtFirst = false)
                        builder.expression = current
                        builder.access = access
                        builder.add(readToken("["))
                        builder.add(readToken("{"))
                        builder.add(readToken(":"))
                        builder.type = readTypeReference()
                        if (!peekToken("}")) {
                            builder.filter = readExpression()
                        }
                        builder.add(readToken("}"))
                        builder.add(readToken("]"))
                        current = builder.build()
                    }
                    else -> parsingFailure("{ or [")
                }
            }
        }
    }
    return current
}

/**
 * A leading '-' or not applies only to the following if, when, for or primary term, not to the
 * postfix chain that readAccess adds after it.
 */
public fun MptParser.readUnary(): Expression {
    return if (peekToken("-")) {
        val operator = readToken("-")
        operator.unary(readIfWhenForExpression())
    } else if (peekKeyword(Mpt.Not)) {
        val operator = readKeyword(Mpt.Not)
        operator.unary(readIfWhenForExpression())
    } else {
        readIfWhenForExpression()
    }
}

/**
 * Reads if and when expressions, delegates for to readForExpression, and otherwise falls through
 * to a reference or a simpler term.
 */
public fun MptParser.readIfWhenForExpression(): Expression {
    if (peekKeyword(Mpt.If)) {
        val builder = IfExpressionBuilder()
        builder.add(readKeyword(Mpt.If))
        builder.condition = readExpression()
        val thenStatements = StatementsBuilder()
        thenStatements.add(readToken("{"))
        while (!peekToken("}")) {
            thenStatements.statement(readStatement())
        }
        thenStatements.add(readToken("}"))
        builder.then = thenStatements.build()
        // An else branch is optional; without it, otherwise stays unset.
        if (peekKeyword(Mpt.Else)) {
            builder.add(readKeyword(Mpt.Else))
            builder.otherwise =
                if (peekKeyword(Mpt.If)) {
                    val statements = StatementsBuilder()
                    statements.statement(readStatement())
                    statements.build()
                } else {
                    val statements = StatementsBuilder()
                    statements.add(readToken("{"))
                    while (!peekToken("}")) {
                        statements.statement(readStatement())
                    }
                    statements.add(readToken("}"))
                    statements.build()
                }
        }
        return builder.build()
    } else if (peekKeyword(Mpt.When)) {
        val builder = WhenExpressionBuilder()
        builder.add(readKeyword(Mpt.When))
        builder.add(readToken("{"))
        // Each case is cond -> { statements } with an optional semicolon, and every body must be
        // braced.
        while (!peekToken("}")) {
            if (peekKeyword(Mpt.Else)) {
                // The else case is always the last one
                val caseBuilder = WhenCaseExpressionBuilder()
                caseBuilder.add(readKeyword(Mpt.Else))
                caseBuilder.add(readToken("->"))
                val statements = StatementsBuilder()
                statements.add(readToken("{"))
                while (!peekToken("}")) {
                    statements.statement(readStatement())
                }
                statements.add(readToken("}"))
                caseBuilder.then = statements.build()
                builder.case(caseBuilder.build())
                builder.add(readOptionalSemiColon())
                // After the else case the closing '}' is read next, so a case written after else
                // fails there.
                break
            } else {
                val caseBuilder = WhenCaseExpressionBuilder()
                caseBuilder.condition = readExpression()
                caseBuilder.add(readToken("->"))
                val statements = StatementsBuilder()
                statements.add(readToken("{"))
                while (!peekToken("}")) {
                    statements.statement(readStatement())
                }
                statements.add(readToken("}"))
                caseBuilder.then = statements.build()
                builder.case(caseBuilder.build())
                builder.add(readOptionalSemiColon())
            }
        }
        builder.add(readToken("}"))
        return builder.build()
    } else if (peekKeyword(Mpt.For)) {
        return readForExpression()
    } else {
        return readReferenceUse()
    }
}

public val replaceToken: List<String> = listOf(".", "?.", "..", "?..")

/**
 * Reads replace name in query { statements }; the query is read with readAccess and must come out
 * as a MatchAccess, such as a filter or search, or parsing fails.
 */
public fun MptParser.readReplaceStatement(): ReplaceStatement {
    val builder = ReplaceStatementBuilder()
    builder.add(readKeyword(Mpt.Replace))
    builder.name = readName()
    builder.add(readKeyword(Mpt.In))
    val current = readAccess()
    when (current) {
        is MatchAccess -> {
            builder.query = current
            builder.add(readToken("{"))
            while (!peekToken("}")) {
                builder.loop(readStatement())
            }
            builder.add(readToken("}"))
        }
        else -> parsingFailure("a filter or a search")
    }
    return builder.build()
}

/**
 * Reads for name [: type] in expr [..< end] { statements }; when ..< is present, the expression
 * after it is stored as range.
 */
public fun MptParser.readForExpression(): ForExpression {
    val builder = ForStatementBuilder()
    builder.add(readKeyword(Mpt.For))
    builder.name = readName()
    if (peekToken(":")) {
        builder.add(readToken(":"))
        builder.type = readTypeExpression()
    }
    builder.add(readKeyword(Mpt.In))
    builder.expression = readExpression()
    if (peekToken("..<")) {
        builder.add(readToken("..<"))
        builder.range = readExpression()
    }
    builder.add(readToken("{"))
    while (!peekToken("}")) {
        builder.loop(readStatement())
    }
    builder.add(readToken("}"))
    return builder.build()
}

/**
 * Reads a reference (name, generic use or call) when a name starts here; otherwise a parenthesised
 * expression or a literal.
 */
public fun MptParser.readReferenceUse(): Expression {
    return if (peekReference()) {
        readOnlyReferenceUse(field = false)
    } else {
        readParenthesisExpression()
    }
}

/**
 * Reads name<TypeArgs>(args) partial; field selects an unqualified name for use after '.', and
 * partial is read only right after a call's closing ')'.
 */
public fun MptParser.readOnlyReferenceUse(field: Boolean = false): ReferenceUse {
    if (peekReference()) {
        val builder = ReferenceUseBuilder()
        builder.name = readReference(canBeQualified = !field)
        if (peekToken("<")) {
            // Look ahead to tell type arguments apart from a comparison
            val isGenericTypeDefinition = lexer.testAndRollback {
                readToken("<")
                readTypeReference()
                while (!lexer.peekToken(">")) {
                    readToken(",")
                    readTypeReference()
                }
                peekToken(">")
            }
            // When the look-ahead fails, '<' is left alone, so a < b parses as a comparison while
            // f<Int>(x) gets a type argument.
            if (isGenericTypeDefinition) {
                builder.add(readToken("<"))
                builder.readList(termin = listOf(">")) {
                    builder.typeArgument(readTypeReference())
                }
                builder.add(readToken(">"))
            }
        }
        if (peekToken("(")) {
            builder.add(readToken("("))
            builder.readList {
                builder.argument(readArgument())
            }
            builder.add(readToken(")"))
            if (peekKeyword(Mpt.Partial)) {
                builder.partial = readKeyword(Mpt.Partial)
            }
        }
        return builder.build()
    } else {
        parsingFailure("identifier")
    }
}

/**
 * Parentheses are kept as their own node around the inner expression.
 */
public fun MptParser.readParenthesisExpression(): Expression {
    return if (peekToken("(")) {
        val builder = ParenthesisExpressionBuilder()
        builder.add(readToken("("))
        builder.expression = readExpression()
        builder.add(readToken(")"))
        builder.build()
    } else {
        readLiteral()
    }
}

/**
 * Dispatches on the first token: null, true or false, a quote, a digit or '{'; a leading '-' is
 * not checked here, so readUnary reads it before this point.
 */
public fun MptParser.readLiteral(): Literal {
    return if (peekKeyword(Mpt.Null)) {
        readNothingLiteral()
    } else if (peekOneOfKeywords(Mpt.True, Mpt.False) != null) {
        readBooleanLiteral()
    } else if (peekToken("\"")) {
        readStringLiteral()
    } else if (peekTokenWith(Lexer.digits) != null) {
        readNumberLiteral()
    } else if (peekToken("{")) {
        readStructuredLiteral()
    } else {
        parsingFailure("literal")
    }
}

/**
 * Reads [-]digits[.digits], where the integer part and the decimal part may each be missing; -3
 * has the children - and 3 and becomes an IntLiteral with the value -3.
 */
public fun MptParser.readNumberLiteral(): Literal {
    val minus = if (peekToken("-")) readToken("-") else null
    val integerPart = position.let { start ->
        tokenWith(Lexer.digits)?.let { TokenNode(start, clearPreviousEmptySpace(), it) }
    }
    val dot = if (peekToken(".")) readToken(".") else null
    val decimalPart = dot?.let {
        position.let { start ->
            tokenWith(Lexer.digits)?.let { TokenNode(start, clearPreviousEmptySpace(), it) }
        }
    }

    val children = listOfNotNull(minus, integerPart, dot, decimalPart)
    val content = children.joinToString("") { it.content }
    // A lone '.' has no digits on either side and is rejected.
    if (content == ".") {
        parsingFailure("Number literal")
    }

    // A dot makes the literal real: 12.5 has the children 12, . and 5 and the value 12.5. Without
    // a dot, a value outside the Int range, for example 2147483648, is a parsing error at the literal.
    return if (dot != null) {
        RealLiteral(children, content.toDouble())
    } else {
        IntLiteral(children, content.toIntOrNull() ?: parsingFailure(
            ParsingException(children.first().position, children.last().endPosition, "Int literal out of range: $content")
        ))
    }
}

public fun MptParser.readNothingLiteral(): NullLiteral {
    val children = ArrayList<Node>()
    children.add(readKeyword(Mpt.Null))
    return NullLiteral(children)
}

public fun MptParser.readBooleanLiteral(): BooleanLiteral {
    val token = readOneOfKeywords(Mpt.True, Mpt.False)
    return BooleanLiteral(listOf(token), token.keyword == Mpt.True)
}

/**
 * Escapes decoded in single-line strings, each keyed by its source text (a backslash and one
 * character); multi-line strings decode none of them.
 */
private val escapedCharacters = mapOf("\\\"" to "\"", "\\n" to "\n", "\\r" to "\r", "\\t" to "\t", "\\\\" to "\\")

private val escapedCharactersSet = escapedCharacters.keys
/**
 * Chooses the form by the next three characters: three quotes start a multi-line literal, and
 * anything else is read as a single-line literal, which must open with a quote.
 */
public fun MptParser.readStringLiteral(): StringLiteral {
    val builder = StringLiteralBuilder()
    if (input.peek(3) == "\"\"\"") {
        multiLineStringLiteral(builder)
    } else {
        singleLineStringLiteral(builder)
    }
    return builder.build()
}

/**
 * Builds one text part: content holds the source text and evaluated the value after escapes, so a
 * backslash-n escape gives two characters of content and one character of value.
 */
private fun MptParser.createBasicStringLiteral(currentPosition: Position, content: String, evaluated: String): BasicLiteralPart {
    val builder = BasicLiteralPartBuilder()
    builder.value = evaluated
    builder.add(LiteralNode(currentPosition, clearPreviousEmptySpace(), content))
    return builder.build()
}

/**
 * An interpolation ${expr} becomes its own part, holding its tokens and the parsed expression.
 */
private fun MptParser.readExpressionStringLiteral(): ExpressionLiteralPart {
    val builder = ExpressionLiteralPartBuilder()
    builder.add(readToken("\${"))
    builder.expression = readExpression()
    builder.add(readToken("}"))
    return builder.build()
}

/**
 * Splits a single-line string into alternating text and interpolation parts; the text ends at a
 * quote, a line break or the end of input, and the closing readToken then fails unless a quote is
 * next.
 */
private fun MptParser.singleLineStringLiteral(builder: StringLiteralBuilder) {
    var currentPosition = position
    val first = input.skip(1)
    if (first == "\"") {
        builder.add(TokenNode(currentPosition, clearPreviousEmptySpace(), first))
        currentPosition = position
        var content = StringBuilder()
        var evaluated = StringBuilder()
        while (true) {
            when {
                this.input.eof -> break
                this.input.peekAt() == '\"' -> break
                this.input.peekAt() == '\n' -> break
                this.input.peekAt() == '\r' -> break
                // The text read so far is closed as a part before the interpolation, so "a${b}c"
                // yields the parts a, b and c.
                this.input.peekAt() == '$' && this.input.peek(2) == "\${" -> {
                    builder.value(createBasicStringLiteral(currentPosition, content.toString(), evaluated.toString()))
                    builder.value(readExpressionStringLiteral())
                    val previous = clearPreviousEmptySpace()
                    content = StringBuilder(previous)
                    evaluated = StringBuilder(previous)
                    currentPosition = position
                }
                // Only the escapes in escapedCharacters are decoded; any other backslash, as in
                // \q, is copied unchanged into both content and value by the else branch.
                this.input.peekAt() == '\\' && this.input.peek(2) in escapedCharactersSet -> {
                    val escape = this.input.skip(2)
                    if (escape != null) {
                        content.append(escape)
                        evaluated.append(escapedCharacters[escape])
                    }
                }
                else -> {
                    val next = this.input.skipOne()
                    if (next != null) {
                        content.append(next)
                        evaluated.append(next)
                    }
                }
            }
        }
        // The last text part is always added, even when empty, as for "" or a string that ends
        // with an interpolation.
        builder.value(createBasicStringLiteral(currentPosition, content.toString(), evaluated.toString()))
        builder.add(readToken("\""))
    } else {
        parsingFailure("\"")
    }
}

/**
 * Multi-line strings keep every character as written, line breaks included, and still interpolate
 * ${...}; content and value are the same text.
 */
private fun MptParser.multiLineStringLiteral(builder: StringLiteralBuilder) {
    val start = position
    val first = input.skip(3)
    if (first == "\"\"\"") {
        builder.add(TokenNode(start, clearPreviousEmptySpace(), first))
        var currentPosition = position
        var content = StringBuilder()
        while (true) {
            when {
                this.input.eof -> break
                this.input.peekAt() == '$' && this.input.peek(2) == "\${" -> {
                    builder.value(createBasicStringLiteral(currentPosition, content.toString(), content.toString()))
                    builder.value(readExpressionStringLiteral())
                    content = StringBuilder(clearPreviousEmptySpace())
                    currentPosition = position
                }
                // Only a run of exactly three quotes closes the literal
                this.input.peekAt() == '\"' && peekTokenWith { _, it -> it == '\"' }?.length == 3 -> break
                else -> {
                    // With four quotes in a row, this branch takes the first one as text and the
                    // remaining three close the literal.
                    val next = this.input.skipOne()
                    if (next != null) {
                        content.append(next)
                    }
                }
            }
        }
        builder.value(createBasicStringLiteral(currentPosition, content.toString(), content.toString()))
        builder.add(readToken("\"\"\""))
    } else {
        parsingFailure("\"\"\"")
    }
}

/**
 * Reads {[: Type] elements} with the elements listed up to '}'; the optional ': Type' names the
 * literal's type.
 */
public fun MptParser.readStructuredLiteral(): StructuredLiteral {
    val builder = StructuredLiteralBuilder()
    builder.add(readToken("{"))
    if (peekToken(":")) {
        builder.add(readToken(":"))
        builder.type = readTypeReference()
    }
    builder.readList(termin = listOf("}")) {
        builder.value(readStructuredElementLiteral())
    }
    builder.add(readToken("}"))
    return builder.build()
}

/**
 * Chooses the element kind by look-ahead: a string followed by '=' is a map entry ("k" = v), a
 * name followed by ':' or '=' is a field (x = 1 or x: Int = 1), and anything else is a list
 * element.
 */
public fun MptParser.readStructuredElementLiteral(): StructuredElementLiteral {
    return if (peekToken("\"") && lexer.testAndRollback {
            readStringLiteral()
            peekToken("=")
        }
    ) {
        readMapElementLiteral()
    } else if (peekReference() && lexer.testAndRollback {
            readSafeIdentifier()
            peekOneOfTokens(":", "=") != null
        }
    ) {
        readFieldLiteral()
    } else {
        readSimpleStructureLiteral()
    }
}

/**
 * An optional unfold keyword may come before the element's expression and is stored with it.
 */
public fun MptParser.readSimpleStructureLiteral(): ListElementLiteral {
    val builder = SimpleStructureLiteralBuilder()
    if (peekKeyword(Mpt.Unfold)) {
        builder.unfold = readKeyword(Mpt.Unfold)
    }
    builder.expression = readExpression()
    return builder.build()
}

/**
 * The key of a map entry is a full string literal, so it may contain interpolations.
 */
public fun MptParser.readMapElementLiteral(): MapElementLiteral {
    val builder = MapElementLiteralBuilder()
    builder.index = readStringLiteral()
    builder.add(readToken("="))
    builder.expression = readExpression()
    return builder.build()
}

/**
 * The type is optional, but '=' and a value are always required, so x: Int alone fails at the
 * missing '='.
 */
public fun MptParser.readFieldLiteral(): FieldLiteral {
    val builder = FieldLiteralBuilder()
    builder.name = readName()
    if (peekToken(":")) {
        builder.add(readToken(":"))
        builder.type = readTypeExpression()
    }
    builder.add(readToken("="))
    builder.expression = readExpression()
    return builder.build()
}
