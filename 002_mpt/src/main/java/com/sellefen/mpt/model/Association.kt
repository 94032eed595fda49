/*
 * Pairs call arguments with declared parameters, with the pairs in argument order. A named
 * argument finds its parameter by name anywhere in the list. An unnamed argument takes the next
 * parameter in declaration order that no named argument has claimed. Parameters still unreached
 * and unclaimed are added at the end with a null argument. Two helpers then drop pairs that lack
 * one or both sides.
 */
package com.sellefen.mpt.model

import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.type.TypeWithName

/**
 * Resolves each parameter's type and name in this context before matching.
 */
fun <A : NameableArgument> MptParserContext.associateParametersAndArguments(parameters: List<FieldOrParameter>, arguments : List<A>): List<Pair<TypeWithName?, A?>> {
    return associateArguments(parameters.map { it.typeWithName(this) }, arguments)
}

fun <A : NameableArgument> associateArguments(parameters: List<TypeWithName>, arguments : List<A>): List<Pair<TypeWithName?, A?>> {
    if (parameters.isEmpty() && arguments.isEmpty()) {
        return emptyList()
    }

    // With no parameters, every argument is paired with null, named or not.
    if (parameters.isEmpty()) {
        return arguments.map { null to it }
    }

    if (arguments.isEmpty()) {
        return parameters.map { it to null }
    }

    val list : MutableList<Pair<TypeWithName?, A?>> = mutableListOf()
    val matchedParametersByName : MutableSet<TypeWithName> = mutableSetOf()
    var arguments0 = arguments.iterator()
    var parameters0 = parameters.iterator()

    while (arguments0.hasNext()) {
        val argument = arguments0.next()
        val name = argument.argumentName

        if (name != null) {
            // A name that matches no parameter still gives a pair, with a null parameter. If
            // several parameters share a name, the first one wins.
            val parameter = parameters.firstOrNull { it.name == name }

            if (parameter != null) {
                matchedParametersByName.add(parameter)
            }

            list.add(parameter to argument)
        } else {
            var parameter : TypeWithName? = null

            // Positional argument: take the next parameter not already matched by name
            if (parameters0.hasNext()) {
                parameter = parameters0.next()

                // Skips parameters already claimed by name. For parameters a, b, c and arguments
                // (a=1), 2, the iterator passes a, so 2 gets b.
                while (parameters0.hasNext()) {
                    if (parameter in matchedParametersByName) {
                        parameter = parameters0.next()
                    } else {
                        break
                    }
                }

                // If the iterator ran out while on a claimed parameter, the argument gets null
                // rather than a second copy of that parameter.
                if (parameter in matchedParametersByName) parameter = null
            }

            list.add(parameter to argument)
        }
    }

    // Continuing the example, c is appended here as (c, null).
    while (parameters0.hasNext()) {
        val parameter = parameters0.next()

        if (parameter !in matchedParametersByName) {
            list.add(parameter to null)
        }
    }

    return list
}

fun <P, A> List<Pair<P?, A?>>.filterBothNotNull() : List<Pair<P, A>> {
    return mapNotNull {
        val (first, second) = it

        if (first == null || second == null) {
            null
        } else {
            first to second
        }
    }
}

/**
 * Keeps null arguments, so every resolved parameter appears, paired with its value or with null.
 */
fun <P, A> List<Pair<P?, A?>>.filterFirstNotNull() : List<Pair<P, A?>> {
    return mapNotNull {
        val (first, second) = it
        if (first == null) null else first to second
    }
}
