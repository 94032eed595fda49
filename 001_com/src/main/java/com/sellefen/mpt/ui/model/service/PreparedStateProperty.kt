/*
 * Connects a prepared state held in the app's state map to a typed Kotlin delegate and a Compose
 * MutableState. Reads look up the raw Value by the annotation key, decode it with get, and cache
 * the result under a mutex. Writes encode with set and run the prepared setter inside an anonymous
 * app run. Both paths block the calling thread through runBlocking.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.runtime.MutableState
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.ui.model.MuiApp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreparedStateProperty<T : Any?>(
    val prepared: PreparedState,
    val app: MuiApp,
    val get: (Value)->T,
    val set: (T)->Value,
): ReadWriteProperty<Any, T>, MutableState<T> {
    val hasChanged: Boolean get() = prepared.hasChanged
    private var lastGet: Value? = null
    private var lastCodedGet: T? = null
    private val getMutex = Mutex()
    fun simpleGetValue(): T {
        return runBlocking {
            // The key must already be in app.states and hold a Value, otherwise the !! or the cast
            // throws.
            val g = app.states[prepared.annotation.key]!! as Value
            getMutex.withLock {
                // Decode again only when nothing is cached yet or the raw value differs from the cached one
                if(lastCodedGet == null || (lastGet != null && !lastGet!!.isEqualTo(g))) {
                    // If get returns null, lastCodedGet stays null, so such values are decoded
                    // again on every read.
                    lastGet = g
                    lastCodedGet = get(g)
                }
                @Suppress("UNCHECKED_CAST")
                return@runBlocking lastCodedGet as T
            }
        }
    }

    override operator fun getValue(thisRef: Any, property: KProperty<*>): T = simpleGetValue()
    fun simpleSetValue(value: T) {
        runBlocking {
            app.runAnonymous("Setter " + prepared.annotation.setter.operation) { context ->
                prepared.setter(context, context.stack.currentNode, prepared.annotation.setter.operation, mapOf("c" to set(value), "initial" to false.value))
            }
        }
    }
    override operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) = simpleSetValue(value)
    override var value: T
        get() = simpleGetValue()
        set(value) {
            simpleSetValue(value)
        }

    override fun component1(): T = simpleGetValue()
    /**
     * Returning the setter lets destructuring work as it does with Compose state.
     */
    override fun component2(): (T) -> Unit = ::simpleSetValue
}
