package com.sellefen.mpt.model

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.Field
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.ReplaceStatement
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.UnresolvedType
import com.sellefen.mpt.model.type.checkTypeParameters
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.resolveAnnotationType
import com.sellefen.mpt.model.type.resolveOperationType
import com.sellefen.mpt.model.type.typeForVariable
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.walkWithContext

class MptParserContext : EvaluationContext {

    // Walks the unit's model and registers the resolved type of each named node.
    private suspend fun MptParsedUnit.resolveNamedTypesPass() {
        val types = this
        types.model?.walkWithContext { parents, node ->
            when (node) {
                is UserTypeDeclaration -> {
                    val resolved = typeForTypeExpression(node.type)
                    // Unresolved types are never registered, so later lookups for this node find
                    // no type rather than an unresolved one.
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is ConstantDeclaration -> {
                    // Annotations that do not resolve to an AnnotationDeclaration, or that have no
                    // constantConstrain, are dropped here. Only constraining annotations count.
                    val annotationConstrainedTypes = node.annotations.mapNotNull { annotationUsage ->
                        val declaration = this@MptParserContext.namedForReference(
                            annotationUsage.annotation
                        )?.node as? AnnotationDeclaration ?: return@mapNotNull null
                        // The type arguments are checked against the annotation's parameters
                        // before being used to resolve the parametric constraint.
                        val typeArguments = checkTypeParameters(
                            this@MptParserContext,
                            declaration,
                            annotationUsage.typeArguments,
                            node,
                            types.parser
                        )
                        declaration.constantConstrain?.let { constant ->
                            typeForTypeExpression(constant)
                                .resolveParametricTypes(typeArguments)
                        }
                    }
                    val declaredType = node.type?.let { typeForTypeExpression(it) }
                    // The type comes from the first source that yields one: the declared type,
                    // then the first annotation constraint, then the type inferred from the
                    // initializer. If none of them applies, the constant stays unregistered.
                    val resolved = declaredType
                        ?: annotationConstrainedTypes.firstOrNull()
                        ?: node.expression?.let { inferTypeForExpression(this@MptParserContext, it) }
                        ?: unresolved
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is ForExpression -> {
                    // A loop over a range always binds an int. Only loops over a collection need
                    // the element type.
                    if (node.range != null) {
                        this@MptParserContext.registerTypeForNamed(node, intResolvedType)
                    } else {
                        val listType = node.type?.let { typeForTypeExpression(it) }
                        // An explicit type is treated as the element list's type. Without one, the
                        // type is inferred from the iterated expression.
                        val iterationListType = (listType?.let { listResolvedType(it) })
                            ?: inferTypeForExpression(this@MptParserContext, node.expression)
                        if (iterationListType !is UnresolvedType) {
                            // The element type is read from the "Element" type argument. If a
                            // resolved list type has none, unresolved is registered for the node.
                            val resolved = iterationListType.argumentTypes["Element"] ?: unresolved
                            this@MptParserContext.registerTypeForNamed(node, resolved)
                        }
                    }
                }

                is ReplaceStatement -> {
                    val declaredListType = node.type?.let { typeForTypeExpression(it) }
                    val iterationListType = (declaredListType?.let { listResolvedType(it) })
                        ?: inferTypeForExpression(this@MptParserContext, node.expression)
                    if (iterationListType !is UnresolvedType) {
                        val resolved = iterationListType.argumentTypes["Element"] ?: unresolved
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is FieldLiteral -> {
                    // This picks the nearest enclosing variable whose initializer contains this
                    // literal, keeping only variables that already have a registered type.
                    val enclosingVariableType = parents
                        .filterIsInstance<Variable>()
                        .filter { it.expression?.let { expr -> parents.contains(expr) } ?: false }
                        .mapNotNull { this@MptParserContext.typeForNamed(it) }
                        .lastOrNull()
                    val fieldName = node.name.name()
                    // The variable's structured type is used only when it declares this field
                    // name. Otherwise the lookup falls back to the surrounding literal.
                    if (enclosingVariableType is StructuredResolvedType && enclosingVariableType.allFields.any { it.name == fieldName }) {
                        val type = enclosingVariableType.allFields.firstOrNull { it.name == fieldName }
                        if (type != null) {
                            this@MptParserContext.registerTypeForNamed(node, type.type)
                        }
                    } else {
                        // The last parent is the direct parent. Only a field written directly
                        // inside a structured literal takes its type from that literal.
                        val parent = parents.lastOrNull()
                        val structure = parent as? StructuredLiteral
                        if (structure != null) {
                            val parentExpressionType = inferTypeForExpression(this@MptParserContext, structure)
                            if (parentExpressionType is StructuredResolvedType) {
                                val fieldType = parentExpressionType.allFields.firstOrNull { it.name == fieldName }
                                if (fieldType != null) {
                                    this@MptParserContext.registerTypeForNamed(node, fieldType.type)
                                }
                            }
                        } else {
                            // Outside any structured literal, the field is typed like a variable.
                            val resolved = typeForVariable(this@MptParserContext, node)
                            if (resolved !is UnresolvedType) {
                                this@MptParserContext.registerTypeForNamed(node, resolved)
                            }
                        }
                    }
                }

                is Field -> {
                    // This uses the first Structure in the parent chain.
                    val structureNode = parents
                        .filterIsInstance<Structure>()
                        .firstOrNull()
                    val structureType = typeForTypeExpression(structureNode)
                    val fieldName = node.name.name()
                    // A field missing from the structure's base fields is typed from its own
                    // declaration.
                    val fieldType = (structureType as? StructuredResolvedType)
                        ?.baseFieldFor(fieldName)
                        ?.type ?: typeForVariable(this@MptParserContext, node)
                    if (fieldType !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, fieldType)
                    }
                }

                is Variable -> {
                    val resolved = typeForVariable(this@MptParserContext, node)
                    if (resolved !is UnresolvedType) {
                        this@MptParserContext.registerTypeForNamed(node, resolved)
                    }
                }

                is OperationDeclaration -> {
                    // The operation is resolved with no type arguments, and its result is
                    // registered even when unresolved.
                    val resolved = resolveOperationType(this@MptParserContext, node, emptyMap())
                    this@MptParserContext.registerTypeForNamed(node, resolved)
                }

                is AnnotationDeclaration -> {
                    // Annotation types are also registered whether or not they resolve.
                    val resolved = resolveAnnotationType(this@MptParserContext, node)
                    this@MptParserContext.registerTypeForNamed(node, resolved)
                }

                else -> {}
            }
        }
    }
}
