/*
 * Builds a lookup table from operation names, each prefixed "mpt::", to suspend handler functions
 * declared as extensions on EvaluationContext. Every handler has the same signature. It takes the
 * evaluation context, a syntax-tree node, the operation's declaration and a map of named argument
 * values, and it returns a Value. This code only binds names to handlers; what each operation does
 * is defined in its handler.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

/**
 * Each call builds and returns a new map, and nothing is cached between calls.
 */
fun initializationHostedOperations(): Map<String, suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> {
    // buildMap keeps entries in insertion order and returns a read-only map, so every registration
    // has to happen inside this block. When a key is put twice, only the last handler stored for
    // it remains.
    return buildMap {
        // A reference to an extension function such as EvaluationContext::mptCopy takes its
        // receiver as the first parameter, which is how it fits the function type that starts with
        // EvaluationContext. Each referenced handler must match the four parameters, the Value
        // result and the suspend modifier, or the put does not compile.
        put("mpt::copy", EvaluationContext::mptCopy)
        put("mpt::checksum", EvaluationContext::mptChecksum)
        put("mpt::string", EvaluationContext::mptString)
        put("mpt::path", EvaluationContext::mptPath)
        put("mpt::regex", EvaluationContext::mptRegex)
        put("mpt::int", EvaluationContext::mptInt)

        // Primitive types
        put("mpt::long", EvaluationContext::mptLong)
        put("mpt::real", EvaluationContext::mptReal)
        // Keys are matched exactly as written, case included, so mpt::asInt and mpt::int are
        // separate entries bound to different handlers.
        put("mpt::asInt", EvaluationContext::mptAsInt)
        put("mpt::asLong", EvaluationContext::mptAsLong)
        put("mpt::asReal", EvaluationContext::mptAsReal)

        // Enum introspection
        put("mpt::enumLiterals", EvaluationContext::mptEnumLiterals)

        // String length and list lookups
        put("mpt::stringLength", EvaluationContext::mptStringLength)
        // Here the key and the handler name differ: "mpt::listContainsString" is bound to
        // mptContainsString, so renaming either side must keep that pairing intact.
        put("mpt::listContainsString", EvaluationContext::mptContainsString)
        put("mpt::listContains", EvaluationContext::mptListContains)

        // String operations
        put("mpt::stringSubString", EvaluationContext::mptStringSubString)
        put("mpt::stringIndexOf", EvaluationContext::mptStringIndexOf)
        put("mpt::stringMatchAt", EvaluationContext::mptStringMatchAt)
        put("mpt::stringTrim", EvaluationContext::mptStringTrim)
        put("mpt::stringToLower", EvaluationContext::mptStringToLower)
        put("mpt::stringToUpper", EvaluationContext::mptStringToUpper)

        put("mpt::splitWith", EvaluationContext::mptSplitWith)

        put("mpt::stringIsBlank", EvaluationContext::mptStringIsBlank)

        put("mpt::stringBefore", EvaluationContext::mptStringBefore)
        put("mpt::stringAfter", EvaluationContext::mptStringAfter)

        // Map operations
        put("mpt::mapContainsKey", EvaluationContext::mptMapContainsKey)
        put("mpt::mapKeys", EvaluationContext::mptMapKeys)
        put("mpt::mapValues", EvaluationContext::mptMapValues)

        put("mpt::collectionSize", EvaluationContext::mptCollectionSize)

        put("mpt::indexOfElement", EvaluationContext::mptIndexOfElement)
        put("mpt::indexOfPredicate", EvaluationContext::mptIndexOfPredicate)


        put("mpt::filterNotNull", EvaluationContext::mptFilterNotNull)
        put("mpt::filterWithRegex", EvaluationContext::mptFilterWithRegex)

        put("mpt::joinToString", EvaluationContext::mptJoinToString)

        // Only function references are stored here; nothing in this block runs a handler, so a
        // registration has no effect until some caller looks the name up and invokes it.
        put("mpt::addToList", EvaluationContext::mptAddToList)
        put("mpt::addAllToList", EvaluationContext::mptAddAllToList)
        put("mpt::putAllToMap", EvaluationContext::mptPutAllToMap)

        put("mpt::removeFromList", EvaluationContext::mptRemoveFromList)
        put("mpt::removeFromMap", EvaluationContext::mptRemoveFromMap)
        put("mpt::removeAllFromList", EvaluationContext::mptRemoveAllFromList)
        put("mpt::removeAllFromMap", EvaluationContext::mptRemoveAllFromMap)
        put("mpt::removeAtFromList", EvaluationContext::mptRemoveAtFromList)

        put("mpt::textEquals", EvaluationContext::mptTextEquals)

        // String tests, replacement and regex operations
        put("mpt::stringStartsWith", EvaluationContext::mptStringStartsWith)
        put("mpt::stringEndsWith", EvaluationContext::mptStringEndsWith)
        put("mpt::stringContains", EvaluationContext::mptStringContains)
        put("mpt::stringReplace", EvaluationContext::mptStringReplace)
        put("mpt::matchesRegex", EvaluationContext::mptMatchesRegex)
        put("mpt::replacesWithRegex", EvaluationContext::mptReplacesWithRegex)
        put("mpt::splitWithRegex", EvaluationContext::mptSplitWithRegex)
        put("mpt::groupsWithRegex", EvaluationContext::mptGroupsWithRegex)

        // Environment / system
        put("mpt::getEnvVariable", EvaluationContext::mptGetEnvVariable)
        put("mpt::getPlatform", EvaluationContext::mptGetPlatform)
        put("mpt::getEpochSeconds", EvaluationContext::mptGetEpochSeconds)

        // Process / module path
        put("mpt::modulePath", EvaluationContext::mptModulePath)
        // "mpt::path" is already registered above with the same handler, so this put replaces that
        // entry with an identical reference and the map holds one entry for the key. Deleting
        // either line leaves the result unchanged, but if only one of them is changed, this later
        // line wins.
        put("mpt::path", EvaluationContext::mptPath)
        put("mpt::findFile", EvaluationContext::mptFindFile)
        put("mpt::exePaths", EvaluationContext::mptExePaths)

        // Path string manipulation
        put("mpt::isPathAbsolute", EvaluationContext::mptIsPathAbsolute)
        put("mpt::pathRelativeTo", EvaluationContext::mptPathRelativeTo)
        put("mpt::pathExtension", EvaluationContext::mptPathExtension)
        put("mpt::pathBasename", EvaluationContext::mptPathBasename)
        put("mpt::pathName", EvaluationContext::mptPathName)
        put("mpt::pathParent", EvaluationContext::mptPathParent)
        put("mpt::resolvePath", EvaluationContext::mptResolvePath)

        // Filesystem
        put("mpt::fileExists", EvaluationContext::mptFileExists)
        put("mpt::readText", EvaluationContext::mptReadText)

        // JSON / TOML
        put("mpt::fromJson", EvaluationContext::mptFromJson)
        put("mpt::fromToml", EvaluationContext::mptFromToml)

        // UUID
        put("mpt::newUuid", EvaluationContext::mptNewUuid)
        put("mpt::parseUuid", EvaluationContext::mptParseUuid)
        put("mpt::newUuidFrom", EvaluationContext::mptNewUuidFrom)
    }
}
