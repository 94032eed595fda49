/*
 * Finds the operation named insertIntoMenuQualifiedName through the parser, resolves its type, and
 * wraps both into an operation value. Either step failing throws IllegalArgumentException with the
 * name in the message, so callers get no null back.
 */
@file:JvmName("InsertIntoMenuKt")

package mui

import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType

val insertIntoMenuQualifiedName = "mui::insertIntoMenu"

/**
 * The operation that inserts a menu element into a menu (menu, item, position, reference,
 * separatorBefore, separatorAfter).
 */
fun insertIntoMenuOperation(_mptContext_: MptParserContext): OperationDeclarationValue {
    // The safe cast makes a name bound to anything other than an operation declaration fail the
    // same way as a missing name.
    val operation = _mptContext_.parser.named(insertIntoMenuQualifiedName)?.node as? OperationDeclaration
        ?: throw IllegalArgumentException("Can't find operation '$insertIntoMenuQualifiedName'")
    val type = _mptContext_.parser.typeForNamed(operation) as? OperationResolvedType
        ?: throw IllegalArgumentException("Can't type operation '$insertIntoMenuQualifiedName'")
    return OperationDeclarationValue(null, operation, type)
}
