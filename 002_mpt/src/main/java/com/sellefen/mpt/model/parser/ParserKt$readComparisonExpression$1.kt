/*
 * Singleton Function1 that lets readCalculusExpression be passed as a value, forwarding the parser
 * and returning its Expression.
 */
package com.sellefen.mpt.model.parser

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Class.forName resolves ParserKt when the object initialises; a missing class makes that
 * initialisation fail.
 */
internal object ReadCalculusExpressionFunction : FunctionReferenceImpl(1, Class.forName("com.sellefen.mpt.model.parser.ParserKt"), "readCalculusExpression" , "readCalculusExpression(Lcom/sellefen/mpt/model/parser/MptParser;)Lcom/sellefen/mpt/model/parser/Expression;", 1), Function1<MptParser, Expression> {
	override fun invoke(p1: MptParser): Expression {
		return readCalculusExpression(p1);
	}
}
