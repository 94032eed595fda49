/*
 * Maps run states between Kotlin and the interpreter's mui::RunState enum, whose values travel as
 * strings carrying that enum type.
 */
package mui

import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.EnumResolvedType

enum class RunState(val text: String) {
    Idle("idle"),
    Ready("ready"),
    Running("running"),
    Cancelled("cancelled"),
    Success("Success"),
    Error("error");

    fun toMpt(_mptContext_: MptParserContext): StringValue {
        return StringValue(text, mptType(_mptContext_))
    }

    companion object {
        val mptName = "mui::RunState"

        fun mptType(_mptContext_: MptParserContext): EnumResolvedType {
            // The cast throws ClassCastException if the name resolves to a type that is not an
            // enum.
            return _mptContext_.typeForNamed(mptName) as EnumResolvedType
        }
    }
}

fun Value.toRunState(): RunState {
    val entryName = this.asString
    // Matching compares text exactly, case included; a string with no matching entry throws a
    // plain Throwable.
    return RunState.entries.find { it.text == entryName } ?: throw Throwable("RunState entry not found: $entryName")
}
