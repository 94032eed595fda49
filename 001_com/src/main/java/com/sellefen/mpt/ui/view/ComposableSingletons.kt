/*
 * Holds icon composables for the service run view as fixed lambda values inside nested objects.
 * Callers therefore pass the same lambda instance on every use instead of building a new one each
 * time. Two icons are 16dp glyphs with content descriptions.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.composables.icons.codicons.Codicons
import com.composables.icons.codicons.DiffSingle
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Check
import com.composables.icons.fontawesome.solid.Play

object ComposableSingletons {
    object ServiceRunViewKt {
        internal val activeProjectIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = FontAwesome.Solid.Check,
                contentDescription = "Active Project",
                modifier = Modifier.size(16.dp)
            )
        }
        internal val contentChangedIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = Codicons.DiffSingle,
                contentDescription = "Content Changed",
                modifier = Modifier.size(16.dp)
            )
        }
        /**
         * The RowScope receiver lets this fill row-scoped content slots. Padding after the 24dp
         * size leaves a 16dp glyph.
         */
        internal val rerunButtonIcon: @Composable (RowScope.() -> Unit) = {
            Icon(FontAwesome.Solid.Play, "Re-Run", modifier = Modifier.size(24.dp).padding(4.dp))
        }
    }
}
