/*
 * Defines how a Value is shown in the UI: a presenter gives an options type, builds options from a
 * value and draws itself as a composable.
 */
package com.sellefen.mpt.ui.plugin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.ui.model.MuiApp

interface Presenter {

    /**
     * The getter builds a new, empty structure type on every access.
     */
    val optionsType get() = StructuredResolvedType(null, emptyList())

    /**
     * A StructureValue is returned as it is; any other value, including the default NullValue,
     * gives an empty structure of optionsType.
     */
    fun optionsFrom(source: Value = NullValue) = if (source is StructureValue) source
    else StructureValue(
        fields = emptyList(),
        type = optionsType
    )

    @Composable
    fun View(holder: ValueHolder, options: PresenterOptions, app: MuiApp)

    fun lazyView(
        scope: LazyListScope,
        holder: ValueHolder,
        options: PresenterOptions,
        app: MuiApp
    ) {

        // By default the whole View goes into one lazy item; implementations can override this to
        // add several items.
        scope.item {
            View(
                holder = holder,
                options = options,
                app = app
            )
        }
    }
}
