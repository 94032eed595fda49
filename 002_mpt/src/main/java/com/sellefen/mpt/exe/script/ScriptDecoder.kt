package com.sellefen.mpt.exe.script

import com.sellefen.mpt.model.parser.Declaration

/**
 * Decodes a script and retrieves declarations.
 *
 * @property readUses Reads `use` declarations.
 *
 * @property readDeclarations Reads all declarations from the source.
 *
 * @property readContent Returns the content of the script.
 */
interface ScriptDecoder {

    /**
     * Instances come from scriptDecoder, which picks the factory by the path's extension.
     */
    fun readUses(): List<String>
    fun readDeclarations(): List<Declaration>
    fun readContent(): String
}
