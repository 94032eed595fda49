/*
 * Singleton Function1 forwarding the parser to readComparisonExpression, the same target that
 * ReadBooleanExpressionFunction calls.
 */
package com.sellefen.mpt.model.parser

import kotlin.jvm.internal.FunctionReferenceImpl

internal object ReadComparisonExpressionSelfFunction : FunctionReferenceImpl(1, Class.forName("com.sellefen.mpt.model.parser.ParserKt"), "readComparisonExpression" , "readComparisonExpression(Lcom/sellefen/mpt/model/parser/MptParser;)Lcom/sellefen/mpt/model/parser/Expression;", 1), Function1<MptParser, Expression> {
	/**
	 * The Expression comes straight from readComparisonExpression, with nothing checked or changed
	 * here.
	 */
	override fun invoke(p1: MptParser): Expression {
		return readComparisonExpression(p1);
	}
}
