package com.sellefen.parser.ast

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Collects the nodes of a tree node in source order, then builds it. The node-valued properties of
 * a builder, declared with property() or optional(), add the node they are given to the children
 * as well.
 */
interface Builder : MutableList<Node> {
    fun build(): TreeNode
}

/**
 * A builder property that must be set before it is read.
 */
fun <T> property(): ReadWriteProperty<Builder, T> = BuilderProperty(true)

/**
 * A builder property that reads null until it is set.
 */
fun <T> optional(): ReadWriteProperty<Builder, T?> = BuilderProperty(false)

private class BuilderProperty<T>(private val required: Boolean) : ReadWriteProperty<Builder, T> {
    private var value: T? = null
    private var set = false

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Builder, property: KProperty<*>): T {
        if (required && !set) throw IllegalStateException("'${property.name}' isn't set")
        return value as T
    }

    override fun setValue(thisRef: Builder, property: KProperty<*>, value: T) {
        this.value = value
        set = true
        if (value is Node) thisRef.add(value)
    }
}
