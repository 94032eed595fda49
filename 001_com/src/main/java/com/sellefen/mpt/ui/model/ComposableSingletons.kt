/*
 * Holds two reusable composable lambdas that draw the FontAwesome copy icon with the content
 * description "Copy content". The second one also sizes the icon to 24 dp and pads it by 4 dp.
 */
package com.sellefen.mpt.ui.model

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Copy

internal object ComposableSingletons {
    // Not named NotificationKt: the Compose compiler generates ComposableSingletons$NotificationKt for notification.kt.
    object NotificationIcons {
        /**
         * Both lambdas have a RowScope receiver, so they can only run inside a RowScope. JvmStatic
         * exposes them as static fields.
         */
        @JvmStatic
        var `lambda-880097892`: @Composable() (RowScope.() -> Unit) = @Composable { Icon(FontAwesome.Solid.Copy, "Copy content"); }
        @JvmStatic
        var `lambda-637635127`: @Composable() (RowScope.() -> Unit) = @Composable { Icon(FontAwesome.Solid.Copy, "Copy content", Modifier.size(24.dp).padding(4.dp)); }
    }
}
