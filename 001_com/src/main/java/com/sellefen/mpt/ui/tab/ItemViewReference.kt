/*
 * Exposes the ItemView composable as a function value taking an item, a list of items and the app.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.runtime.Composable

import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.item.ItemView

import mui.Item

val itemViewReference: @Composable (Item, List<Item>, MuiApp) -> Unit = ::ItemView
