/*
 * Gathers the parts of a module under construction. Each annotation, use or element passed to its
 * own method goes into a typed list and also, in call order, into one node list that the class
 * exposes through MutableList. The inherited list operations act only on that node list. A null
 * argument adds nothing and makes the method return false.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

/**
 * Defines the common properties for all module builders as:
 * name, documentation, annotations, uses and elements
 *
 */
abstract class AbstractModuleBuilder<T : Module>(

    /**
     * the name
     */
    override val name: String,

    /**
     * the documentation string
     */
    val documentation: String

) : ModuleBuilder<T>, MutableList<Node> {

    /**
     * Backing store for every MutableList member below; holds the nodes in the order the
     * annotation, use and element calls added them.
     */
    private val delegate = mutableListOf<Node>()

    /**
     * the annotation list
     */
    protected val annotationList = mutableListOf<AnnotationUsage>()

    /**
     * the use list
     */
    protected val useList = mutableListOf<Use>()

    /**
     * the elements list
     */
    protected val elementList = mutableListOf<ModuleElement>()

    /**
     * builds the annotation
     */
    fun annotation(value: AnnotationUsage?): Boolean {
        // Adding to both the typed list and the node list keeps them matching; a later direct add,
        // set or remove changes only the node list, so the two can then differ.
        value?.let {
            annotationList += value
            add(value)
        }
        return value != null
    }

    /**
     * builds the use
     */
    fun use(value: Use?): Boolean {
        value?.let {
            useList += value
            add(value)
        }
        // For example, use(null) leaves both lists unchanged and returns false.
        return value != null
    }

    /**
     * builds the element
     */
    fun element(value: ModuleElement?): Boolean {
        value?.let {
            elementList += value
            add(value)
        }
        return value != null
    }

    override fun add(element: Node): Boolean = delegate.add(element)

    override fun add(index: Int, element: Node) = delegate.add(index, element)

    override fun remove(element: Node): Boolean = delegate.remove(element)

    override fun addAll(elements: Collection<Node>): Boolean = delegate.addAll(elements)

    override fun addAll(index: Int, elements: Collection<Node>): Boolean = delegate.addAll(index, elements)

    override fun removeAll(elements: Collection<Node>): Boolean = delegate.removeAll(elements)

    override fun retainAll(elements: Collection<Node>): Boolean = delegate.retainAll(elements)

    /**
     * Empties only the node list; annotationList, useList and elementList keep their entries.
     */
    override fun clear() = delegate.clear()

    override fun set(index: Int, element: Node): Node = delegate.set(index, element)

    override fun removeAt(index: Int): Node  = delegate.removeAt(index)

    override fun listIterator(): MutableListIterator<Node> = delegate.listIterator()

    override fun listIterator(index: Int): MutableListIterator<Node> = delegate.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<Node> = delegate.subList(fromIndex, toIndex)

    override val size: Int get() = delegate.size

    override fun isEmpty(): Boolean = delegate.isEmpty()

    override fun contains(element: Node): Boolean = delegate.contains(element)

    override fun iterator(): MutableIterator<Node> = delegate.iterator()

    override fun containsAll(elements: Collection<Node>): Boolean = delegate.containsAll(elements)

    override fun get(index: Int): Node = delegate.get(index)

    override fun indexOf(element: Node): Int = delegate.indexOf(element)

    override fun lastIndexOf(element: Node): Int = delegate.lastIndexOf(element)
}
