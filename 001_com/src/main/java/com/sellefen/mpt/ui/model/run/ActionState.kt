/*
 * Holds an action's visibility, enablement and extra paths; by default it is shown and enabled.
 */
package com.sellefen.mpt.ui.model.run

import okio.Path

data class ActionState(
    val visible: Boolean = true,
    val enable: Boolean = true,
    val extra: List<Path> = emptyList(),
)
