/*
 * Singleton one-argument function that hands an MptParser to readExpression, so that call can be
 * passed around as a value.
 */
package com.sellefen.mpt.model.parser

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Class.forName runs when the object is first used and throws if ParserKt cannot be loaded.
 */
internal object ReadExpressionFunction : FunctionReferenceImpl(1, Class.forName("com.sellefen.mpt.model.parser.ParserKt"), "readExpression" , "readExpression(Lcom/sellefen/mpt/model/parser/MptParser;)Lcom/sellefen/mpt/model/parser/Expression;", 1), Function1<MptParser, Expression> {
	override fun invoke(p1: MptParser): Expression {
		return readExpression(p1);
	}
}
