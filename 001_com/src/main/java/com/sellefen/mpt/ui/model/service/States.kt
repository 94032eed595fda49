/*
 * Gives a State a string key: the label of its getter, cast to Value.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.value.Value
import mui.State

val State.key: String get() = (getter as Value).label()
