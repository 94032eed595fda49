package com.sellefen.mpt.model.documentation

/**
 * One section of a declaration's documentation: the text under a `# name` header, or the text
 * before any header when [name] is [uncategorized].
 */
data class DocumentationCategory(val name: String, val content: String)
