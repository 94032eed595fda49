package com.sellefen.widget.tool

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.sellefen.widget.App
import com.sellefen.widget.NotificationLevel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] in the background and gives its result, null until the first run ends. The block
 * runs again whenever one of [keys] changes; the last result stays shown meanwhile. A failure is
 * reported to the app under [label] and leaves the state as it was.
 */
@Composable
fun <T> loadable(label: String, app: App, vararg keys: Any?, block: suspend CoroutineScope.() -> T): State<T?> {
    val state = remember(label) { mutableStateOf<T?>(null) }
    LaunchedEffect(label, *keys) { load(label, app, state, block) }
    return state
}

/** Runs [block] once, when first composed, and gives its result (null until then). */
@Composable
fun <T> initialize(label: String, app: App, block: suspend CoroutineScope.() -> T): State<T?> {
    val state = remember(label) { mutableStateOf<T?>(null) }
    LaunchedEffect(label) { load(label, app, state, block) }
    return state
}

private suspend fun <T> CoroutineScope.load(label: String, app: App, state: MutableState<T?>, block: suspend CoroutineScope.() -> T) {
    try {
        state.value = block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        app.notification(NotificationLevel.Error, "$label failed: ${t.message ?: t}", t)
    }
}
