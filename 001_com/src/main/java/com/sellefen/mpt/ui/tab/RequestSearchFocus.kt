/*
 * Moves focus to the component the given focus requester is attached to.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.ui.focus.FocusRequester

suspend fun requestSearchFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
