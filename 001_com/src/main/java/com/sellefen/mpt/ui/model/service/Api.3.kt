/*
 * Builds the handlers that expose the app's environments, resource sets and services to the script
 * runtime as typed values. Each function captures a MuiApp and returns a suspend lambda taking the
 * execution context, tree node, operation declaration and named arguments, though only the context
 * and arguments are ever read. Result types are built with the context's parser, so service and
 * project values follow that parser's type definitions. Services come either from the app's
 * registered list or, on request, from its recorded runs.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.stringListResolvedType
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.ast.TreeNode
import mui.FileSource
import mui.Project
import mui.ServiceDescription

fun muiGetEnvironments(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { context, _, _, _ ->
        val mptMap = app.services.environmentsMap.mapValues {
            it.value.toMpt(context.parser)
        }.toMutableMap<String, Value>()
        val type = mapResolvedType(Project.mptType(context.parser))
        MapValue(mptMap, type)
    }
}

fun muiGetResourceSets(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { context, _, _, _ ->
        val mptMap = app.resourceSets.mapValues {
            // Each resource set becomes its script value, and the map is declared as holding
            // paths.
            it.value.value
        }.toMutableMap<String, Value>()
        val type = mapResolvedType(pathResolvedType)
        MapValue(mptMap, type)
    }
}

fun muiGetServicesCategories(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { _, _, _, _ ->
        val categories = app.services.services.flatMap { service -> service.presentation.categories }.toSet()
        val mptList = categories.map {
            it.value
        }.toMutableList<Value>()
        ListValue(mptList, stringListResolvedType)
    }
}

fun muiGetServices(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { context, _, _, arguments ->
        val onlyWithResults = arguments.asBoolean("onlyWithResults")
        val serviceType = ServiceDescription.mptType(context.parser)
        if (onlyWithResults) {
            // Services of the runs, most recent first, keeping only the first of equivalent ones
            val services =
                app.serviceRuns.reversed().map { it.service }.fold(emptyList<ServiceDescription>()) { acc, s ->
                    if (acc.none { serviceDescription -> serviceDescription.isEquivalent(s) }) {
                        acc + s
                    } else {
                        acc
                    }
                }
            services.value(listResolvedType(serviceType)) { it.toMpt(context.parser) }
        } else {
            // With the flag off, every registered service is returned in registration order,
            // including those that never ran.
            app.services.services.value(listResolvedType(serviceType)) { it.toMpt(context.parser) }
        }
    }
}

fun muiGetServicesForCategory(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { context, _, _, arguments ->
        val category = arguments.asString("category")
        val mptList = mutableListOf<Value>()
        app.services.services.forEach { service ->
            if (service.presentation.categories.contains(category)) {
                mptList.add(service.toMpt(context.parser))
            }
        }
        ListValue(mptList, listResolvedType(ServiceDescription.mptType(context.parser)))
    }
}

fun muiGetServicesForExtension(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value {
    return { context, _, _, arguments ->
        val extension = arguments.asString("extension")
        val mptList = mutableListOf<Value>()
        // Services that are not file-sourced are skipped whatever the extension.
        app.services.services.filter { it.source is FileSource }.forEach { service ->
            val extensions = service.source.extensions
            // A null extension list counts as matching every extension.
            if (extensions == null || extensions.contains(extension)) {
                mptList.add(service.toMpt(context.parser))
            }
        }
        ListValue(mptList, listResolvedType(ServiceDescription.mptType(context.parser)))
    }
}
