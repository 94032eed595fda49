package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode

/**
 * Registry of hosted operations keyed by qualified name. Each handler receives the evaluation
 * context, the calling node, the operation's declaration and the argument values by name, and
 * returns a Value. Every call builds a new map.
 */
fun initializationHostedOperations(): Map<String, suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value> {
    // buildMap keeps insertion order. A key put twice keeps its first position and takes the later
    // value.
    return buildMap {
        put("mpt::copy", ::mptCopy)
        put("mpt::checksum", ::mptChecksum)
        put("mpt::string", ::mptString)
        // "mpt::path" is put again in the process and module path group with the same function, so
        // the map holds one entry for it either way.
        put("mpt::path", ::mptPath)
        put("mpt::regex", ::mptRegex)
        put("mpt::int", ::mptInt)

        // Primitive types
        put("mpt::long", ::mptLong)
        put("mpt::real", ::mptReal)
        put("mpt::asInt", ::mptAsInt)
        put("mpt::asLong", ::mptAsLong)
        put("mpt::asReal", ::mptAsReal)

        // Enum introspection
        put("mpt::enumLiterals", ::mptEnumLiterals)

        // String length and list lookups
        put("mpt::stringLength", ::mptStringLength)
        // The key and the function name differ here. Lookups go by the key only.
        put("mpt::listContainsString", ::mptContainsString)
        put("mpt::listContains", ::mptListContains)

        // String operations
        put("mpt::stringSubString", ::mptStringSubString)
        put("mpt::stringIndexOf", ::mptStringIndexOf)
        put("mpt::stringMatchAt", ::mptStringMatchAt)
        put("mpt::stringTrim", ::mptStringTrim)
        put("mpt::stringToLower", ::mptStringToLower)
        put("mpt::stringToUpper", ::mptStringToUpper)

        put("mpt::splitWith", ::mptSplitWith)

        put("mpt::stringIsBlank", ::mptStringIsBlank)

        put("mpt::stringBefore", ::mptStringBefore)
        put("mpt::stringAfter", ::mptStringAfter)

        // Map operations
        put("mpt::mapContainsKey", ::mptMapContainsKey)
        put("mpt::mapKeys", ::mptMapKeys)
        put("mpt::mapValues", ::mptMapValues)

        put("mpt::collectionSize", ::mptCollectionSize)

        put("mpt::indexOfElement", ::mptIndexOfElement)
        put("mpt::indexOfPredicate", ::mptIndexOfPredicate)


        put("mpt::filterNotNull", ::mptFilterNotNull)
        put("mpt::filterWithRegex", ::mptFilterWithRegex)

        put("mpt::joinToString", ::mptJoinToString)

        put("mpt::addToList", ::mptAddToList)
        put("mpt::addAllToList", ::mptAddAllToList)
        put("mpt::putAllToMap", ::mptPutAllToMap)

        put("mpt::removeFromList", ::mptRemoveFromList)
        put("mpt::removeFromMap", ::mptRemoveFromMap)
        put("mpt::removeAllFromList", ::mptRemoveAllFromList)
        put("mpt::removeAllFromMap", ::mptRemoveAllFromMap)
        put("mpt::removeAtFromList", ::mptRemoveAtFromList)

        put("mpt::textEquals", ::mptTextEquals)

        // String tests, replacement and regex operations
        put("mpt::stringStartsWith", ::mptStringStartsWith)
        put("mpt::stringEndsWith", ::mptStringEndsWith)
        put("mpt::stringContains", ::mptStringContains)
        put("mpt::stringReplace", ::mptStringReplace)
        put("mpt::matchesRegex", ::mptMatchesRegex)
        put("mpt::replacesWithRegex", ::mptReplacesWithRegex)
        put("mpt::splitWithRegex", ::mptSplitWithRegex)
        put("mpt::groupsWithRegex", ::mptGroupsWithRegex)

        // Environment / system
        put("mpt::getEnvVariable", ::mptGetEnvVariable)
        put("mpt::getPlatform", ::mptGetPlatform)
        put("mpt::getEpochSeconds", ::mptGetEpochSeconds)

        // Process / module path
        put("mpt::modulePath", ::mptModulePath)
        // This put only replaces the earlier "mpt::path" entry with the same reference, so the map
        // does not change.
        put("mpt::path", ::mptPath)
        put("mpt::findFile", ::mptFindFile)
        put("mpt::exePaths", ::mptExePaths)

        // Path string manipulation
        put("mpt::isPathAbsolute", ::mptIsPathAbsolute)
        put("mpt::pathRelativeTo", ::mptPathRelativeTo)
        put("mpt::pathExtension", ::mptPathExtension)
        put("mpt::pathBasename", ::mptPathBasename)
        put("mpt::pathName", ::mptPathName)
        put("mpt::pathParent", ::mptPathParent)
        put("mpt::resolvePath", ::mptResolvePath)

        // Filesystem
        put("mpt::fileExists", ::mptFileExists)
        put("mpt::readText", ::mptReadText)

        // JSON / TOML
        put("mpt::fromJson", ::mptFromJson)
        put("mpt::fromToml", ::mptFromToml)

        // UUID
        put("mpt::newUuid", ::mptNewUuid)
        put("mpt::parseUuid", ::mptParseUuid)
        put("mpt::newUuidFrom", ::mptNewUuidFrom)
    }
}
