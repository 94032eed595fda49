/*
 * Lets plugins offer languages by file name; getFor asks each registered factory in order and
 * falls back to None.
 */
package com.sellefen.mpt.ui.model.code

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.ui.model.MuiApp

interface LanguageFactory {

    fun initialize(mpt: MptParserContext) {}

    fun accept(fileName: String): Language?

    companion object {
        fun getFor(fileName: String, app: MuiApp): Language {
            return app.services.plugins.languagesFactories.firstNotNullOfOrNull {
                it.accept(fileName)
            } ?: None
        }
    }

}
