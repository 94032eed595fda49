package com.sellefen.mpt.ui.view

import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** Draws the icons of [content] in the theme's primary colour. */
@Composable
fun BlueIcon(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.primary, content = content)

/** Draws the icons of [content] in the theme's error colour. */
@Composable
fun RedIcon(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.error, content = content)
