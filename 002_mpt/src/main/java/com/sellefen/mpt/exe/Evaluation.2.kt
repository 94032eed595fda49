/*
 * Evaluates binary operator expressions by switching on the operator's text and passing each case
 * to operations of the value classes. Each branch evaluates the left operand first. Most branches
 * check the left operand's runtime class before the right one is evaluated, so a type error on the
 * left stops evaluation before the right side runs. Arithmetic and ordering need numbers on both
 * sides, while '+' also accepts strings and both '+' and '-' accept lists and maps. For '+' and
 * '-', the left operand's class chooses the case. 'or', 'and' and '?:' skip the right operand when
 * the left one decides the result, while '==' and '!=' check no classes at all.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.NumberValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.AbstractBinaryExpression

// Evaluates a binary operator expression: evaluates its operands, checks their
// types and applies the operator. Compound assignment operators ("+=", ...)
// evaluate like their plain counterparts.
suspend fun EvaluationContext.evaluateBinaryExpression(expression: AbstractBinaryExpression): Value {

    // Dispatches on the raw operator text, so each compound form such as '*=' shares its branch
    // with the plain operator. The words 'or' and 'and' are matched as spelled.
    when(expression.operator.content) {
        "*","*="->{
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            // executionFail is used where control cannot go on. The compiler smart-casts left to
            // NumberValue after this check, which only compiles if that call never returns
            // normally.
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            // The right operand is evaluated only after the left one passed its check. Any effects
            // of evaluating the right side therefore do not happen when the left value is of the
            // wrong class.
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            return left.multiply(right)
        }
        "/","/="->{
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            // A zero right operand is not checked for here; what division by zero yields is
            // decided by NumberValue.divide.
            return left.divide(right)
        }
        "%","%="->{
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            // modulo gets the same two checked numbers, and as with divide, a zero right operand
            // is passed straight through.
            return left.modulo(right)
        }
        "+", "+="->{
            // Only the left operand is evaluated before branching. Its runtime class alone chooses
            // string concatenation, list append, map merge or numeric addition, and the right
            // operand must then fit that choice.
            val left = evaluate(expression.left)
            return when(left) {
                is StringValue -> {
                    // the left operand's value is reused, already known to be a string
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    // No implicit conversion is made: 'a' + 1 fails here, naming the right
                    // expression, because the right side must itself be a StringValue.
                    if (right !is StringValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${StringValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    left.concat(right)
                }
                is ListValue -> {
                    val right = evaluate(expression.right)
                    // A list right operand is spliced in element by element, while any other value
                    // becomes one new element, so [1,2] + [3] and [1,2] + 3 both give [1,2,3]. A
                    // new mutable list is built each time, and the result keeps the left list's
                    // type.
                    if(right is ListValue) {
                        ListValue((left.value + right.value).toMutableList(), left.type)
                    } else {
                        ListValue((left.value + right).toMutableList(), left.type)
                    }
                }
                is MapValue -> {
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    if (right !is MapValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${MapValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    // LinkedHashMap keeps left's key order and appends right's new keys after it.
                    // On a shared key right's value wins but the key keeps its place, so {a:1,b:2}
                    // + {b:5,c:3} gives {a:1,b:5,c:3}.
                    val result: MutableMap<String, Value> = LinkedHashMap()
                    result.putAll(left.value)
                    result.putAll(right.value)
                    MapValue(result, left.type)
                }
                is NumberValue -> {
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    if (right !is NumberValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    left.plus(right)
                }
                else -> {
                    executionFail(
                        "'${expression.shortenText()}' expecting number or collection was ${left::class.simpleName}",
                        expression
                    )
                }
            }
        }
        "-","-="->{
            // '-' has no string case, so a StringValue left operand falls to the else branch and
            // fails.
            val left = evaluate(expression.left)
            return when(left){
                is ListValue ->{
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    if (right !is ListValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${ListValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    // Kotlin's List minus removes every element of left that equals, by the
                    // elements' equals, some element of right, with all occurrences included:
                    // [1,2,2,3] - [2] gives [1,3].
                    ListValue((left.value - right.value).toMutableList(), left.type)
                }
                is MapValue ->{
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    if (right !is MapValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${MapValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    val result: MutableMap<String, Value> = LinkedHashMap()
                    // Only the keys of the right map matter and its values are ignored, so
                    // {a:1,b:2} - {b:9} gives {a:1}, kept in left's order.
                    left.value.forEach { (key, value) ->
                        if (!right.value.containsKey(key)) {
                            result[key] = value
                        }
                    }
                    MapValue(result, left.type)
                }
                is NumberValue ->{
                    val rightExpression = expression.right
                    val right = evaluate(rightExpression)
                    if (right !is NumberValue) {
                        executionFail(
                            "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                            rightExpression
                        )
                    }
                    left.minus(right)
                }
                else ->{
                    executionFail(
                        "'${expression.shortenText()}' expecting number or collection was ${left::class.simpleName}",
                        expression
                    )
                }
            }
        }
        "<" -> {
            // The ordering operators accept only numbers; no string or list comparison exists
            // here.
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            // left < right goes through NumberValue's compareTo operator, and the outcome is
            // wrapped in a new BooleanValue.
            return BooleanValue(left < right)
        }
        "<=" -> {
            // Same checks as '<'; only the compareTo test differs, as it does for '>' and '>='
            // below.
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            return BooleanValue(left <= right)
        }
        ">" -> {
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            return BooleanValue(left > right)
        }
        ">=" -> {
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is NumberValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is NumberValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${NumberValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            return BooleanValue(left >= right)
        }
        "==" -> {
            // Both sides are always evaluated and no class is checked. Comparing values of
            // different classes is therefore left to isEqualTo instead of failing here.
            val left = evaluate(expression.left)
            val right = evaluate(expression.right)
            return BooleanValue(left.isEqualTo(right))
        }
        "!=" -> {
            val left = evaluate(expression.left)
            val right = evaluate(expression.right)
            // Exactly the negation of '==', so the two operators always give opposite answers for
            // the same pair.
            return BooleanValue(!left.isEqualTo(right))
        }
        "?:" -> {
            // The right operand runs only when left is a NullValue. For example null ?: 5 gives 5,
            // while for 3 ?: f() the call f() is never evaluated.
            val left = evaluate(expression.left)
            if (left is NullValue) {
                return evaluate(expression.right)
            }
            // A non-null left value is not returned as is. It is passed through assignedTo with
            // the type that left.type.newNullable(false) yields, so the result's type is derived
            // from left's own type.
            return left.assignedTo(left.type.newNullable(false))
        }
        "or" -> {
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is BooleanValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            // Short circuit: a true left returns that same object and the right operand is never
            // evaluated. Its class is then never checked either, so true or 5 yields true.
            if (left.value) {
                return left
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is BooleanValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            // With left false the result carries right's value, built as a copy of left holding
            // right.value, so false or true gives true.
            return left.copy(right.value)
        }
        "and" -> {
            val leftExpression = expression.left
            val left = evaluate(leftExpression)
            if (left !is BooleanValue) {
                executionFail(
                    "'${leftExpression.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${left::class.simpleName}",
                    leftExpression
                )
            }
            // Mirror of 'or': a false left is returned untouched and the right operand is skipped.
            if (!left.value) {
                return left
            }
            val rightExpression = expression.right
            val right = evaluate(rightExpression)
            if (right !is BooleanValue) {
                executionFail(
                    "'${rightExpression.shortenText()}' expecting ${BooleanValue::class.simpleName} was ${right::class.simpleName}",
                    rightExpression
                )
            }
            // Left is true at this point, so the outcome is right's value: true and false gives
            // false.
            return left.copy(right.value)
        }
        "="-> {
            // The left operand is not evaluated in this branch; only the right-hand value is
            // produced and returned.
            return evaluate(expression.right)
        }

        else -> executionFail(
            "Unsupported binary operator '${expression.operator.shortenText()}'",
            expression
        )
    }
}
