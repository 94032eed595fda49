/*
 * Singleton Function1 that forwards the parser to readComparisonExpression and returns the
 * Expression it reads.
 */
package com.sellefen.mpt.model.parser

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and descriptor given to FunctionReferenceImpl describe readComparisonExpression, which
 * is the function invoke calls.
 */
internal object ReadBooleanExpressionFunction : FunctionReferenceImpl(1, Class.forName("com.sellefen.mpt.model.parser.ParserKt"), "readComparisonExpression" , "readComparisonExpression(Lcom/sellefen/mpt/model/parser/MptParser;)Lcom/sellefen/mpt/model/parser/Expression;", 1), Function1<MptParser, Expression> {
	override fun invoke(p1: MptParser): Expression {
		return readComparisonExpression(p1);
	}
}
