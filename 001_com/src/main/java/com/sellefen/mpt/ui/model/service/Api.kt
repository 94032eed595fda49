/*
 * Wraps each service state in a PreparedState for the app, picks out the project and settings
 * states, derives a theme from the settings' font size, and builds a table from operation
 * qualified names to hosted implementations. Property initializers and the init block run in
 * order, so preparedState exists before the init block uses it and before resolveApi runs.
 * resolveApi takes the Hosted-bodied operation declarations, warns about or reports names that
 * have no match, and fills the table from the hosted builders and the prepared states. callback
 * then dispatches each call through that table.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.mptModuleName
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ast.TreeNode
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.theme.Theme
import kotlin.reflect.KFunction1
import mui.Project
import mui.Settings
import mui.getGeneralSettingsQualifiedName
import mui.getProjectQualifiedName
import mui.toProject
import mui.toSettings

class Api(
    val services: Services,
    val app: MuiApp,
    val hosted: Map<String, KFunction1<MuiApp, suspend (
        MptExecutionContext,
        TreeNode,
        OperationDeclaration,
        Map<String, Value>
    ) -> Value?>> = internalApi
) {
    /**
     * Built first because the init block searches this list for the project and settings states,
     * and resolveApi passes the map it builds to each entry.
     */
    val preparedState = services.states.map {
        PreparedState(it, app)
    }

    val project: PreparedStateProperty<Project>
    val settings: PreparedStateProperty<Settings>
    private val themeState: State<Theme>
    val operations: Map<String, suspend (
        MptExecutionContext,
        TreeNode,
        OperationDeclaration,
        Map<String, Value>
    ) -> Value?>
    val callback: suspend (
        MptExecutionContext,
        TreeNode,
        OperationDeclaration,
        Map<String, Value>
    ) -> Value?

    init {
        // The state is matched on its getter operation's qualified name, and construction throws
        // if there is no match; toProject and toMpt are the conversions the property is given.
        project = PreparedStateProperty(
            preparedState.firstOrNull {
                it.annotation.getter.operation.qualifiedName == getProjectQualifiedName
            } ?: throw IllegalStateException("Can't initialize project"),
            app,
            { state -> state.toProject() }
        ) { state -> state.toMpt(services.mpt)}

        settings = PreparedStateProperty(
            preparedState.firstOrNull {
                it.annotation.getter.operation.qualifiedName == getGeneralSettingsQualifiedName
            } ?: throw IllegalStateException("Can't initialize settings"),
            app,
            { state -> state.toSettings() }
        ) { state -> state.toMpt(services.mpt)}

        // The theme is rebuilt from settings' font size in sp; derivedStateOf recomputes it only
        // when the snapshot state it reads changes.
        themeState = derivedStateOf { Theme(textStyle = TextStyle(fontSize = settings.value.view.fontSize.sp)) }

        operations = resolveApi()
        // A missing table entry and an implementation that returns null both end in executionFail.
        // For example, a name absent from operations fails with "Operation <name> isn't
        // implemented".
        callback = { context, source, function, arguments ->
            val result = operations.get(function.qualifiedName)?.invoke(
                context,
                source,
                function,
                arguments
            )
            if (result != null) {
                result
            } else {
                context.executionFail("Operation ${function.qualifiedName} isn't implemented", source)
            }
        }
    }

    val theme: Theme get() = themeState.value

    fun resolveApi(): Map<String, suspend (
        MptExecutionContext,
        TreeNode,
        OperationDeclaration,
        Map<String, Value>
    ) -> Value?> {
        // Drops the unit named mptModuleName and units with a null model, then keeps only
        // operations whose body is Hosted.
        val operationsToResolve = services.mpt.sortedParsedUnits
            .asSequence()
            .filter { it.name != mptModuleName }
            .mapNotNull { it.model as Module? }
            .flatMap { it.declarations }
            .filterIsInstance<OperationDeclaration>()
            .filter { it.body is Hosted }
            .toList()

        (hosted.keys - operationsToResolve.map { it.qualifiedName }.toSet()).forEach {
            // A warning for each hosted key that no collected declaration uses, taken as the set
            // difference of the keys and the declared names.
            app.notification(NotificationLevel.Warning, "Implementation for $it has no declaration")
        }

        // Operations backed by a state are implemented by the prepared states
        operationsToResolve
            .filter {
                // An operation is reported only when it has no hosted builder and no service state
                // uses it as getter, setter, commiter or changed. Reporting does not stop
                // resolution.
                !hosted.containsKey(it.qualifiedName) && services
                    .states
                    .find { state ->
                        state.getter.operation.qualifiedName == it.qualifiedName ||
                         state.setter.operation.qualifiedName == it.qualifiedName ||
                        state.commiter?.operation?.qualifiedName == it.qualifiedName ||
                        state.changed?.operation?.qualifiedName == it.qualifiedName
                    } == null
            }
            .forEach {
                app.handleError(ParsingError(
                    it.position,
                    it.endPosition,
                    "No implementation for operation ${it.qualifiedName}",
                    phase = "Hosted"
                ))
            }

        return buildMap {
            operationsToResolve.forEach {
                val builder = hosted[it.qualifiedName]
                if (builder != null) {
                    // Each builder is called once with app, and the returned function becomes the
                    // table entry.
                    put(it.qualifiedName, builder(app))
                }
            }
            // Each prepared state gets the map under construction, after all hosted entries have
            // been added.
            preparedState.forEach { it.register(this) }
        }
    }
}
