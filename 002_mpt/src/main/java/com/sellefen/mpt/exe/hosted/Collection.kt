/*
 * Implements the host side of the script language's string, list and map operations. Each function
 * is a suspend extension on EvaluationContext that takes the calling node, the operation
 * declaration and the named arguments, and reads its inputs with the as* helpers. Pure operations
 * wrap a Kotlin standard-library result with value or stringValue. The mutating ones call add, put
 * or remove on the list or map read from the arguments and mostly return NullValue. Indices go
 * straight to the standard library, so out-of-range values throw there rather than producing a
 * script error.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.CollectionValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asIntOrNull
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asStringList
import com.sellefen.mpt.exe.value.asValue
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.asValueMap
import com.sellefen.mpt.exe.value.stringValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.parser.ast.TreeNode

suspend fun EvaluationContext.mptStringLength(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // Length counts UTF-16 code units, as Kotlin String.length does.
    val value = arguments.asString("value")

    return value.length.value
}

suspend fun EvaluationContext.mptContainsString(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val values = arguments.asStringList("values")
    val value = arguments.asString("item")
    val ignoreCase = arguments.asBoolean("ignoreCase")

    // The case-insensitive branch compares every element with equals(ignoreCase = true); the other
    // branch uses plain string equality.
    return if(ignoreCase) {
        values.any {
            it.equals(value, ignoreCase = true)
        }
    }
    else {
        values.contains(value)
    }.value
}

suspend fun EvaluationContext.mptListContains(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val value = arguments.asValue("item")

    // Elements are compared through isEqualTo rather than Kotlin ==; an empty list gives false.
    return list.any { it.isEqualTo(value) }.value
}

suspend fun EvaluationContext.mptStringSubString(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val start = arguments.asInt("start")
    val end = arguments.asIntOrNull("end")

    // When end is absent the substring runs to the end of the source, e.g. "hello", start 1, end 3
    // gives "el". A start after end or outside the string throws.
    val ret: String = end?.let {
        src.substring(start, it)
    } ?: run {
        src.substring(start)
    }

    return ret.value
}

suspend fun EvaluationContext.mptStringIndexOf(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val term = arguments.asString("sub")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    val fromIndex = arguments.asInt("fromIndex")

    val ret = src.indexOf(string = term, startIndex = fromIndex, ignoreCase = ignoreCase)

    // A miss (-1) becomes NullValue instead of a number, e.g. "abcabc", sub "c", fromIndex 3 gives
    // 5, and sub "x" gives null.
    return if(ret >= 0) ret.value else NullValue
}

suspend fun EvaluationContext.mptStringMatchAt(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val term = arguments.asString("sub")
    val index = arguments.asInt("fromIndex")
    val ignoreCase = arguments.asBoolean("ignoreCase")

    // Compare the part of the source starting at index that is as long as the term
    return src.substring(index, (index + term.length).coerceAtMost(src.length)).equals(
        other = term,
        ignoreCase = ignoreCase
    ).value
}

suspend fun EvaluationContext.mptStringTrim(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val chars = arguments.asString("chars")

    // chars is used as a set of characters stripped from both ends, e.g. "--a-b--" with "-" gives
    // "a-b"; an empty chars leaves the source unchanged.
    return src.trim {
        chars.contains(it)
    }.value
}

suspend fun EvaluationContext.mptStringToLower(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val firstOnly = arguments.asBoolean("first")

    // With first set, only the first character is lowercased and the rest is kept; the empty check
    // guards src[0].
    val ret = if(firstOnly) {
        if (src.isNotEmpty()) {
            src[0].toString().lowercase() + src.substring(1)
        } else {
            src
        }
    }
    else {
        src.lowercase()
    }

    return ret.value
}

suspend fun EvaluationContext.mptStringToUpper(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val firstOnly = arguments.asBoolean("first")

    // Mirrors the lowercase variant: only the first character changes when first is set, and an
    // empty string is returned as is.
    val ret = if(firstOnly) {
        if (src.isNotEmpty()) {
            src[0].toString().uppercase() + src.substring(1)
        } else {
            src
        }
    }
    else {
        src.uppercase()
    }

    return ret.value
}

suspend fun EvaluationContext.mptSplitWith(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val str = arguments.asString("value")
    val separator = arguments.asString("separator")
    val ignoreCase = arguments.asBoolean("ignoreCase")
    val limit = arguments.asInt("limit")

    // A limit of 0 means no limit, a positive limit caps the number of parts, and a negative limit
    // throws. For example "a,b,c" with "," and limit 2 gives ["a", "b,c"].
    return str.split(
        separator,
        ignoreCase = ignoreCase,
        limit = limit
    ).stringValue
}

suspend fun EvaluationContext.mptStringIsBlank(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val str = arguments.asString("source")

    // True for an empty string or one made only of whitespace.
    return str.isBlank().value
}

suspend fun EvaluationContext.mptStringBefore(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val term = arguments.asString("sub")
    val ignoreCase = arguments.asBoolean("ignoreCase")

    val idx = src.indexOf(
        string = term,
        ignoreCase = ignoreCase
    )

    // Splits at the first occurrence: "key=value" with "=" gives "key". When the term is missing,
    // the whole source is returned, not an empty string.
    val ret = if(idx < 0) {
        src
    }

    else {
        src.substring(0, idx)
    }

    return ret.value
}

suspend fun EvaluationContext.mptStringAfter(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val src = arguments.asString("source")
    val term = arguments.asString("sub")
    val ignoreCase = arguments.asBoolean("ignoreCase")

    val idx = src.indexOf(
        string = term,
        ignoreCase = ignoreCase
    )

    // The result starts after the end of the first match: "key=value" with "=" gives "value". As
    // in the before operation, a missing term returns the whole source.
    val ret = if(idx < 0) {
        src
    }

    else {
        src.substring(idx + term.length)
    }

    return ret.value
}

suspend fun EvaluationContext.mptMapContainsKey(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    val key = arguments.asString("key")

    // Map keys are strings, so the key argument is read as a string.
    return map.containsKey(key).value
}

suspend fun EvaluationContext.mptMapKeys(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    return map.keys.stringValue
}

suspend fun EvaluationContext.mptMapValues(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    // The list is typed with the call's Element type argument, falling back to unresolved when
    // none is bound.
    return map.values
        .toList()
        .value(this.argumentType("Element")?.let { it } ?: unresolved)
}

suspend fun EvaluationContext.mptCollectionSize(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // Any argument that is not a CollectionValue, including null, gives size 0 instead of an
    // error.
    val collection = arguments.asValue("collection") as? CollectionValue

    return (collection?.size ?: 0).value
}

suspend fun EvaluationContext.mptIndexOfElement(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val element = arguments.asValue("toSearch")

    // Returns -1 when nothing matches, unlike the string index operation, which returns null.
    return list.indexOfFirst {
        it.isEqualTo(element)
    }.value
}

suspend fun EvaluationContext.mptIndexOfPredicate(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val predicate = arguments.asOperation("predicate")


    // The predicate runs on one element at a time in list order, with the caller's node as source.
    // The first true result ends the search with that index; if none is true, the result is -1.
    list.forEachIndexed { i: Int, value: Value ->
        if(predicate.runWithValues(this, source, listOf(value)).asBoolean){
            return i.value
        }
    }

    return (-1).value
}

suspend fun EvaluationContext.mptFilterNotNull(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // Only a ListValue is accepted; anything else or a missing argument throws.
    val collection = arguments["source"] as? ListValue
        ?: throw IllegalArgumentException("No argument source")

    val value = collection.value.filterNot {
        it is NullValue
    }.toMutableList()

    // copy keeps the other properties of the original ListValue and swaps in the filtered list,
    // leaving the input list's contents as they were.
    return collection.copy(value = value)
}

suspend fun EvaluationContext.mptFilterWithRegex(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val collection = arguments.asStringList("source")
    val regex = arguments.asString("filter").toRegex()

    val fullMatch = arguments.asBoolean("entire")
    val exclude = arguments.asBoolean("inverted")

    // Comparing with exclude acts as an exclusive or: with inverted set, the kept strings are
    // exactly those that do not match. entire needs the whole string to match, e.g. regex "a." on
    // "abc" fails with entire but passes a contains match.
    return if(fullMatch) {
        collection
            .filter { (regex.matchEntire(it) != null) != exclude}
            .stringValue
    }

    else {
        collection
            .filter {
                regex.containsMatchIn(it) != exclude
            }.stringValue
    }
}

suspend fun EvaluationContext.mptJoinToString(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val collection = arguments["source"] as? ListValue
        ?: throw IllegalArgumentException("No argument source")
    val separator = arguments.asString("separator")
    val prefix = arguments.asString("prefix")
    val postfix = arguments.asString("postfix")
    val limit = arguments.asInt("limit")
    val truncated = arguments.asString("truncated")

    // A negative limit joins every element. Otherwise, after limit elements the truncated text is
    // appended, e.g. [a, b, c] with ", " and limit 2 and "..." gives "a, b, ...".
    return collection.value.joinToString(
        separator = separator,
        prefix = prefix,
        postfix = postfix,
        limit = limit,
        truncated = truncated,
    ) {
        it.asString
    }.value
}

suspend fun EvaluationContext.mptAddToList(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val element = arguments.asValue("element")
    // A missing or non-integer atIndex appends at the end; an index beyond the size throws.
    val index = arguments["atIndex"]?.asIntOrNull

    if(index != null) {
        list.add(index, element)
    }

    else {
        list.add(element)
    }

    return NullValue
}


suspend fun EvaluationContext.mptAddAllToList(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val elements= arguments.asValueList("elements")
    // As for a single element, the elements are inserted at atIndex when it is given and appended
    // otherwise.
    val index = arguments["atIndex"]?.asIntOrNull

    if(index != null) {
        list.addAll(index, elements)
    }

    else {
        list.addAll(elements)
    }

    return NullValue
}

suspend fun EvaluationContext.mptPutAllToMap(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    val elements = arguments.asValueMap("elements")

    // Keys already in the map are overwritten by the incoming values.
    map.putAll(elements)

    return NullValue
}

suspend fun EvaluationContext.mptRemoveFromList(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val element = arguments.asValue("toRemove")

    // Only the first element equal under isEqualTo is removed; the result tells whether one was
    // found.
    val index = list.indexOfFirst {
        it.isEqualTo(element)
    }

    if(index >= 0) {
        list.removeAt(index)
    }

    return (index >= 0).value
}

suspend fun EvaluationContext.mptRemoveFromMap(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    val key = arguments.asString("toRemove")

    // Removing a key that is not present does nothing.
    map.remove(key)

    return NullValue
}

suspend fun EvaluationContext.mptRemoveAllFromList(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    val elements = arguments.asValueList("toRemove")

    // Uses the list's own removeAll, so membership follows the Value classes' equals and every
    // matching occurrence is removed.
    list.removeAll(elements)

    return NullValue
}

suspend fun EvaluationContext.mptRemoveAllFromMap(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val map = arguments.asValueMap("map")
    val elements = arguments.asStringList("toRemove")

    // Keys not in the map are skipped silently.
    for (element in elements) {
        map.remove(element)
    }

    return NullValue
}

suspend fun EvaluationContext.mptRemoveAtFromList(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val list = arguments.asValueList("list")
    // Without atIndex the last element is removed. On an empty list lastIndex is -1, so removeAt
    // throws.
    val index = arguments["atIndex"]?.asIntOrNull
        ?: list.lastIndex

    // Returns the removed element itself rather than NullValue.
    return list.removeAt(index)
}
