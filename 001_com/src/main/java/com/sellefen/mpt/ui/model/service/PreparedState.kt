/*
 * Exposes one application state value, stored in app.states under annotation.key, as getter,
 * setter, changed and commit operations. The constructor ensures the key holds a value of the
 * default's type. register then maps each operation's qualified name to one of these lambdas.
 * Setter calls store the value, raise the change flag and can start a save timer and setter
 * listeners. saveBlock runs the saver and clears the flag.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ast.TreeNode
import com.sellefen.widget.tool.LazyTimer
import kotlin.time.Duration.Companion.seconds
import mui.State

class PreparedState(val annotation: State, val app: MuiApp) {
	/**
	 * Compose state, so UI reading hasChanged recomposes when a setter sets it or saveBlock clears
	 * it.
	 */
	private var stateChanged by mutableStateOf(false)

	val hasChanged: Boolean
		get() = stateChanged

	val getter: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _: ExecutionContext, _: TreeNode, _: OperationDeclaration, _: Map<String, Value> ->
		app.states[annotation.key]!!.deepCopy()
	}

	/**
	 * Only built when a saver exists, so saveBlock runs through the timer only for saved states.
	 */
	val saverTimer = if (annotation.saver != null)
		LazyTimer(app.newScope(), 1.seconds, this::saveBlock)
	else
		null

	val setter: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context: ExecutionContext, _: TreeNode, _: OperationDeclaration, arguments: Map<String, Value> ->
		val param = arguments.keys.firstOrNull() ?: context.executionFail(
			"No parameter for value provided in setter ${annotation.setter.label()}",
			annotation.setter.operation
		)
		val value = arguments[param] ?: context.executionFail(
			"No value provided for setter ${annotation.setter.label()}",
			annotation.setter.operation
		)
		val initial = arguments.asBoolean("initial")

		app.states[annotation.key] = value
		stateChanged = !initial

		if (annotation.automaticSave)
			saverTimer?.start()


		val onSet = app.services.onStateSets[annotation.setter.operation.qualifiedName]
		if (onSet != null && onSet.isNotEmpty()) {
			app.runAnonymous("Listeners on ${annotation.setter.operation.qualifiedName}") { c ->
				val values = listOf(value)
				onSet.forEach {
					it._operation.runWithValues(c, c.stack.currentNode, values)
				}
				NullValue
			}
		}

		NullValue
	}

	val changed: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _: ExecutionContext, _: TreeNode, _: OperationDeclaration, _: Map<String, Value> -> stateChanged.value }


	suspend fun saveBlock() {
		if (annotation.saver != null) {
			app.runOperation(annotation.saver) {
				listOf(app.states[annotation.key]!!)
			}
			stateChanged = false
		}
	}

	val commiter: suspend (ExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _: ExecutionContext, _: TreeNode, _: OperationDeclaration, _: Map<String, Value> ->
		saveBlock()
		NullValue
	}

	/**
	 * Converts an existing value to the default's type, else stores a deepCopy of the default, so
	 * the getter's !! has a value.
	 */
	init {
		val value = app.states[annotation.key]
		app.states[annotation.key] = value?.assignedTo(annotation.default.type) ?: annotation.default.deepCopy()
	}

	/**
	 * Changed and commit operations are registered only when the annotation declares them.
	 */
	fun register(operations: MutableMap<String, suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value?>) {
		operations[annotation.getter.operation.qualifiedName] = getter
		operations[annotation.setter.operation.qualifiedName] = setter
		annotation.changed?.operation?.qualifiedName?.let {
			operations[it] = changed
		}
		annotation.commiter?.operation?.qualifiedName?.let {
			operations[it] = commiter
		}
	}
}
