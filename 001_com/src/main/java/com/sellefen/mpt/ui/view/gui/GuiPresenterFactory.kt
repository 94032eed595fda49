package com.sellefen.mpt.ui.view.gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.ui.plugin.PresenterFactory

import mui.Presenter

class GuiPresenterFactory(
    val sources : List<Presenter>
) : PresenterFactory {
    // Keyed by the qualified name of the structured type taken by each operation's first parameter
    val presenters: Map<String, Presenter> = buildMap {
        // Skips sources whose first parameter is absent or not structured. A later source with the
        // same name replaces an earlier one.
        sources.forEach { put((it._operation.type.parameters.firstOrNull()?.type as? StructuredResolvedType)?.qualifiedName ?: return@forEach, it) }
    }

    override fun accept(source: Value): GuiPresenter? {
        // Null when the value has no qualified name or no presenter is registered for it.
        return GuiPresenter(presenter = presenters[source.qualifiedName ?: return null] ?: return null)
    }
}
