/*
 * Scans the parsed model once, at construction, for annotated declarations and constants, and
 * keeps them as ready-to-use registries: shortcuts, states, services, actions, resource sets, menu
 * and tree contributors, presenters, lifecycle hooks and plugins. The suspend build methods each
 * start from a list value and pass it through matching contributor operations inside an anonymous
 * run, then convert the final list into UI objects. Every such run goes through run, which handles
 * prepare, start, error reporting and close. Property order matters: state defaults are applied
 * while the object is still being built, and resourceSetsMap must exist before environmentsMap and
 * pluginJars are computed. The cache handler and the memoized test map are shared by all calls.
 */
package com.sellefen.mpt.ui.model.service

import com.sellefen.mpt.exe.EventFlag
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExecutionEvent
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.cache.CacheHandler
import com.sellefen.mpt.exe.cache.FileCacheHandler
import com.sellefen.mpt.exe.cache.MemoryCacheHandler
import com.sellefen.mpt.exe.cache.NoCacheHandler
import com.sellefen.mpt.exe.test.TestDescription
import com.sellefen.mpt.exe.test.listTestOperations
import com.sellefen.mpt.exe.test.loadAllTestFiles
import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.ui.model.CacheMethod
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.MuiConfiguration
import com.sellefen.mpt.ui.model.item.label
import com.sellefen.mpt.ui.model.run.AnonymousRun
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.plugin.PluginService
import com.sellefen.mpt.ui.tab.ServicesTab
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.staticVariables
import com.sellefen.mpt.ui.view.gui.GuiPresenterFactory
import com.sellefen.parser.ast.TreeNode
import com.sellefen.utilities.FS
import com.sellefen.utilities.isDirectory
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import mui.Action
import mui.ContextualMenuContributor
import mui.InteractiveService
import mui.Item
import mui.ItemChildrenContributor
import mui.MenuBar
import mui.MenuBarContributor
import mui.MenuElement
import mui.OnExit
import mui.OnSetState
import mui.OnStart
import mui.OnWindowFocus
import mui.PluginJar
import mui.Presenter
import mui.SearchService
import mui.Service
import mui.ServicesTabContributor
import mui.ServicesTabDescription
import mui.Shortcut
import mui.State
import mui.TreeRoot
import mui.hiddenCategory
import mui.insertIntoMenuOperation
import mui.toActionDescription
import mui.toContextualMenuContributor
import mui.toItem
import mui.toItemChildrenContributor
import mui.toMenuBarContributor
import mui.toMenuElement
import mui.toOnExit
import mui.toOnSetState
import mui.toOnStart
import mui.toOnWindowFocus
import mui.toPluginJar
import mui.toPresenter
import mui.toSearchDescription
import mui.toServiceDescription
import mui.toServicesTabContributor
import mui.toServicesTabDescription
import mui.toShortcutDescription
import mui.toState
import mui.toTreeRoot
import okio.Path

/**
 * All properties below are initializers, so they run once, top to bottom, in the constructor; a
 * later property may read an earlier one but not the reverse.
 */
class Services(val muiConfiguration: MuiConfiguration, val mpt: MptParserContext) {

    /**
     * Construction time in whole seconds since the Unix epoch.
     */
    val timestamp: Long = Clock.System.now().epochSeconds

    val hiddenCategory: String = hiddenCategory(mpt)
    val cache: CacheHandler = when(muiConfiguration.mpt.cache) {
        CacheMethod.Memory -> MemoryCacheHandler(mpt)
        // For File caching, the "cache" subdirectory of the temporary directory is created on
        // first use and then passed to the handler.
        CacheMethod.File   -> muiConfiguration.actualTmpDirectory.resolve("cache").let {
            if(!it.isDirectory) FS.createDirectories(it)
            FileCacheHandler(mpt, it)
        }
        CacheMethod.None   -> NoCacheHandler
    }
    /**
     * A shortcut is kept only if its key is exactly one character and the declaration evaluates to
     * an OperationValue; otherwise the lambda returns null for it, so "ab" or "" keys yield no
     * pair.
     */
    val operationShortcuts = mpt.findDeclarations(Shortcut.mptName) { (d, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            val se = v.toShortcutDescription()
            val op = mpt.valueForDeclaration(d) as? OperationValue
            if(op != null && se.key.length == 1) se to op else null }
    /**
     * The casts and the non-null assertion on "default" mean a state annotation that is not a
     * structure, or that has no default, throws during construction.
     */
    val states             = mpt.findFileAnnotations(State.mptName).filterNotNull().map { (a, v) ->
        (a as AnnotationDeclaration)
        (v as StructureValue)
        val init = v.valueAt("default")!!
        // The default is applied at construction time, blocking the constructing thread until
        // updateStateValue finishes.
        runBlocking { updateStateValue(a, init) }
        val saver = v.valueAt("saver") as? OperationValue
        v.toState(value = init, saver = saver)
    }.toList()
    /**
     * Handlers are grouped by their setter's qualified name, so several handlers on one setter
     * share one list entry.
     */
    val onStateSets = mpt.findDeclarations(OnSetState.mptName) { (d, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toOnSetState(d.toValue(mpt)) }
        .groupBy { it.setter.operation.qualifiedName }
    val services           = mpt.findAnnotatedConstants(arrayOf(Service.mptName, InteractiveService.mptName)) { _, s -> s.toServiceDescription() }
    /**
     * Only services whose presentation shortcut has a one-character key are paired; a missing
     * shortcut or missing key drops the service from this list only.
     */
    val serviceShortcuts   = services.mapNotNull { s ->
        s.presentation.shortcut?.takeIf { it.key?.length == 1 }?.let { it to s }
    }
    val searchServices     = mpt.findAnnotatedConstants(arrayOf(SearchService.mptName   )) { _, s -> s.toSearchDescription() }
    /**
     * Each action is paired with the first of its type's argument types; an action type with no
     * arguments makes next() throw during construction.
     */
    val actions            = mpt.findAnnotatedConstants(arrayOf(Action.mptName          )) { _, s -> s }
                                .map   { it.toActionDescription() to it.type.argumentTypes.values.iterator().next() }
    /**
     * Later puts overwrite earlier keys, so a configured resource set named APPUSER or TMP
     * replaces the computed directory, and both replace any static variable of the same name.
     */
    private val baseResourceSets = buildMap<String, Path> {
        putAll(staticVariables)
        put("APPUSER", muiConfiguration.actualAppUserDirectory)
        put("TMP"    , muiConfiguration.actualTmpDirectory)
        putAll(muiConfiguration.actualResourceSets)
    }
    val resourceSetsMap    = mpt.findResourceSets(baseResourceSets)
    /**
     * Environments are resolved against the resource sets already found, which is why
     * resourceSetsMap is declared first.
     */
    val environmentsMap    = mpt.findEnvironments(resourceSetsMap)
    val menuBarContributors         = mpt.findDeclarations(MenuBarContributor.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toMenuBarContributor(op.toValue(mpt)) }
        .sortedWith { l, r -> dependencyOrder(l._operation to l.after, r._operation to r.after) }
    /**
     * Missing annotation fields fall back to NullValue for reference and position and to false for
     * both separator flags.
     */
    val menuBarAnnotations          = mpt.findAnnotatedConstants(arrayOf(MenuBar.mptName)) { a, c -> MenuBarAnnotation(c, reference = a.valueAt("reference") ?: NullValue, position = a.valueAt("position") ?: NullValue,
                                                    separatorBefore = a.valueAt("separatorBefore") ?: BooleanValue(false), separatorAfter = a.valueAt("separatorAfter") ?: BooleanValue(false)) }
    val contextualMenuContributors  = mpt.findDeclarations(ContextualMenuContributor.mptName) { (op, u, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            val tType = mpt.parser.typeForTypeExpression(u.typeArguments.first()) as StructuredResolvedType
            v.toContextualMenuContributor(op.toValue(mpt), tType = tType) }
        .sortedWith { l, r -> dependencyOrder(l._operation to l.after, r._operation to r.after) }
    val treeRoots                   = mpt.findDeclarations(TreeRoot.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            val type = mpt.typeForNamed(op) as OperationResolvedType
            // Unlike the other contributors, tree roots wrap the declaration itself in an
            // OperationDeclarationValue with its resolved operation type.
            v.toTreeRoot(OperationDeclarationValue(op, op, type)) }
    /**
     * Returns an empty list when no root names this view.
     */
    fun treeRootsFor(viewId: String) = treeRoots.filter { it.view == viewId }
    val itemChildrenContributors    = mpt.findDeclarations(ItemChildrenContributor.mptName) { (op, u, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            val tType = mpt.parser.typeForTypeExpression(u.typeArguments.first()) as StructuredResolvedType
            v.toItemChildrenContributor(op.toValue(mpt), tType = tType) }
        .sortedWith { l, r -> dependencyOrder(l._operation to l.after, r._operation to r.after) }
    val servicesTabsContributors    = mpt.findDeclarations(ServicesTabContributor.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toServicesTabContributor(op.toValue(mpt)) }
        .sortedWith { l, r -> dependencyOrder(l._operation to l.after, r._operation to r.after) }
    val guiPresenter                = GuiPresenterFactory(mpt.findDeclarations(Presenter.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toPresenter(op.toValue(mpt)) })
    val onWindowsFocus              = mpt.findDeclarations(OnWindowFocus.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toOnWindowFocus(op.toValue(mpt)) }
    val onStart                     = mpt.findDeclarations(OnStart.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toOnStart(op.toValue(mpt)) }
    val onExit                      = mpt.findDeclarations(OnExit.mptName) { (op, _, v): Triple<OperationDeclaration, AnnotationUsage, StructureValue> ->
            v.toOnExit(op.toValue(mpt)) }
    val pluginJars                  = mpt.findDeclarations(PluginJar.mptName) { (p, _, v): Triple<Declaration, AnnotationUsage, StructureValue> ->
            v.toPluginJar(mpt.valueForDeclaration(p)!!.asPath.expandAppVariables(resourceSetsMap)) }
    val plugins                     = PluginService(mpt, pluginJars)
    /**
     * Runs in two phases: each contributor receives the list built so far and returns the next
     * one, then each MenuBar annotation is inserted into that result. Example: with contributors A
     * then B, if A throws, the error is reported and B receives the initial empty list.
     */
    suspend fun  buildMenuBarFromContributors(app: MuiApp): List<MenuElement> = runAnonymous(app, "Building menubar") { c ->
        var eol: Value = ListValue(mutableListOf(), listResolvedType(MenuElement.mptType(mpt)))
        // a failing contributor is reported and leaves the menu as it was
        for(m in menuBarContributors) {
            val prev = eol
            try   { eol = m._operation.runWithValues(c, c.stack.currentNode, listOf(prev)) }
            catch (e: CancellationException) { throw e }
            catch (t: Throwable) {
                app.handleError(t)
                eol = prev
            }
        }
        for(m in menuBarAnnotations) {
            // If an insertion fails, eol keeps the list from before that annotation, because the
            // assignment never happens.
            try {
                eol = insertIntoMenuOperation(mpt).runWithValues(c, c.stack.currentNode,
                        listOf(eol, m.menu, m.position, m.reference, m.separatorBefore, m.separatorAfter))
            }
            catch (e: CancellationException) { throw e }
            catch (t: Throwable) { app.handleError(t) }
        }
        eol
    }.asValueList.map { it.toMenuElement() }
    /**
     * Null until collectTests first finishes; after that the same map is returned and the shown
     * code never resets it.
     */
    private var testsState          : Map<String, List<TestDescription>>? = null
    /**
     * Memoized: the first call walks the modules and stores the result, later calls return it
     * without reloading test files.
     */
    suspend fun collectTests(): Map<String, List<TestDescription>> {
        testsState?.let { return it }
        // Only parsed units that have a model and whose file is named module.mpt count as modules;
        // their unit name becomes the map key.
        val modulePaths = mpt.sortedParsedUnits.filter { it.model != null && it.path.name == "module.mpt" }
            .map { it.name to it.path }
        val tests = buildMap<String, List<TestDescription>> {
            modulePaths.forEach { (name, path) ->
                mpt.loadAllTestFiles(path)?.let { testFiles ->
                    put(name, buildList {
                        testFiles.forEach { testFile ->
                            addAll(mpt.listTestOperations(testFile))
                        }
                    })
                }
            }
        }
        testsState = tests
        return tests
    }
    suspend fun  buildContextualMenuFromContributors(app: MuiApp, treePath: List<Item>, item: Item): List<MenuElement> = runAnonymous(app, "Building contextual menu") { c ->
        val context   = c.parser
        var eol: Value = ListValue(mutableListOf(), listResolvedType(MenuElement.mptType(mpt)))
        val mptItem   = item.toMpt(context)
        val mptQName  = mptItem.type.qualifiedName
        val mptPath   = treePath.value(Item.mptType(context)) { it.toMpt(context) }
        // Only contributors whose target type has exactly the item's qualified type name run. They
        // are not wrapped in try, so one failure ends the whole block and run reports it.
        contextualMenuContributors.filter { (it.tType as? StructuredResolvedType)?.qualifiedName == mptQName }.forEach {
            eol = it._operation.runWithValues(c, c.stack.currentNode, listOf(eol, mptPath, mptItem))
        }
        eol
    }.asValueList.map { it.toMenuElement() }
    suspend fun  buildItemChildren(app: MuiApp, treePath: List<Item>, item: Item, useContributors: Boolean = true): List<Item> = runAnonymous(app,
                                  "Build children for '${(treePath + item).joinToString("/"){ it.label(app).text }}'") { c ->
        var eol: Value = ListValue(com.sellefen.mpt.ui.model.item.baseChildren(item, c).map { it.toMpt(c.parser) }.toMutableList(), listResolvedType(Item.mptType(mpt)))
        val mptItem = item.toMpt(c.parser)
        val qName = mptItem.type.qualifiedName
        val mptTreePath = treePath.value(Item.mptType(c.parser)) { it.toMpt(c.parser) }

        if (useContributors) {
            itemChildrenContributors.filter { (it.tType as? StructuredResolvedType)?.qualifiedName == qName }
                .forEach { contributor ->
                    eol = contributor._operation.runWithValues(c, c.stack.currentNode, listOf(eol, mptTreePath, mptItem))
                }
        } else {
            // Without contributors, the base children are ignored and the item's own "children"
            // field is used; a missing or non-list field gives an empty list.
            eol = (mptItem.valueAt("children") as? ListValue) ?: ListValue(mutableListOf(),
                listResolvedType(Item.mptType(mpt)))
        }
        eol
    }.asValueList.map { it.toItem() }
    suspend fun  buildServicesTabs(app: MuiApp): List<ServicesTab> = runAnonymous(app, "Building Services tabs") { c ->
        var eol: Value = ListValue(mutableListOf(), listResolvedType(ServicesTabDescription.mptType(mpt)))
        // Same chaining and failure rule as the menu bar: a failing contributor is reported and
        // the next one gets the previous list.
        for(m in servicesTabsContributors) {
            val prev = eol
            try   { eol = m._operation.runWithValues(c, c.stack.currentNode, listOf(prev)) }
            catch (e: CancellationException) { throw e }
            catch (t: Throwable) {
                app.handleError(t)
                eol = prev
            }
        }
        eol
    }.asValueList.map { ServicesTab(it.toServicesTabDescription()) }
    suspend fun  runStartOperations(app: MuiApp, reload: Boolean) {
        // No run is started when there are no start handlers; each handler gets the reload flag as
        // its single argument.
        if(onStart.isNotEmpty()) runAnonymous(app, "OnStart Events") { c ->
            onStart.forEach   { it._operation.runWithValues(c, c.stack.currentNode, listOf(reload.value)) }
            NullValue
        }
    }
    /**
     * With no handlers, exit is allowed. Otherwise every handler runs, since map does not stop
     * early, and the result is true only if all return true; e.g. true, false, true runs all three
     * and gives false.
     */
    suspend fun  runExitOperations(app: MuiApp): Boolean = when    {
        onExit.isEmpty() -> true
        else             -> runAnonymous(app, "OnExit Events") { c ->
                                onExit.map { it._operation.runWithValues(c, c.stack.currentNode, emptyList()).asBoolean }.all { it }.value
                            }.asBoolean
    }
    /**
     * A false prepare skips start and gives NullValue, as does a null start result. Any Exception
     * other than cancellation is reported and also gives NullValue, while close runs in every
     * case, including cancellation.
     */
    suspend fun  run(mptRun: MptRun): Value {
        try   { return when { mptRun.prepare() -> mptRun.start() ?: NullValue ; else -> NullValue  } }
        catch (ce: CancellationException)    { throw ce }
        catch (e : Exception)                { mptRun.app.handleError(e) ; return NullValue }
        finally                              { mptRun.close() }
    }
    /**
     * Wraps a labelled block in an AnonymousRun so it gets the same error handling and close as
     * run.
     */
    private suspend fun  runAnonymous(app: MuiApp, label: String, block: suspend (MptExecutionContext) -> Value): Value =
                                                       run(AnonymousRun(app, label, block = block))
    /**
     * The defaults give a fresh scope from the app, its notification logger, an event consumer
     * that ignores all events, and the shared cache; the app's API callback is cast to the hosted
     * callback signature.
     */
    fun  createExecutionContext(app                    : MuiApp,
                                scope                  : CoroutineScope               = app.newScope(),
                                logger                 : Logger                       = app.notificationLogger,
                                eventConsumer          : suspend (EventFlag, () -> ExecutionEvent) -> Unit = { _, _ -> },
                                cacheHandler           : CacheHandler                 = cache): MptExecutionContext =
        MptExecutionContext(scope, mpt, logger, cacheHandler = cacheHandler, eventConsumer = eventConsumer,
            hostedCallback = app.api.callback as suspend (context: ExecutionContext, source: TreeNode, operation: OperationDeclaration, arguments: Map<String, Value>) -> Value)
    /**
     * Clears the shared cache, which affects every context created with the default cache handler.
     */
    fun  clearCache(): Unit { cache.clear() }
}
