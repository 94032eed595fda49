/*
 * Turns an option's raw string into an okio Path by running the wrapped option's own value
 * transform first, then parsing the result as a path.
 */
package com.sellefen.mpt.ui

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

import okio.Path
import okio.Path.Companion.toPath

class MuiStartPathTransform(
    private val option: OptionWithValues<String, String, String>
) : (OptionCallTransformContext, String) -> Path {
    override fun invoke(context: OptionCallTransformContext, it: String): Path {
        try {
            return it
                .let { str -> option.transformValue(context, str) }
                .toPath()
        } catch (err: UsageError) {
            // Keeps any existing name; otherwise uses the context name if it is not empty, else
            // the longest option name, so --output wins over -o.
            err.paramName = err.paramName ?: context.name.ifEmpty { null } ?: context.option.names.maxByOrNull { it.length }
            throw err
        } catch (err: Exception) {
            // Any other exception becomes an option failure carrying its message.
            return context.fail(err.message.orEmpty())
        }
    }
}
