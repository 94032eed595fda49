/*
 * Provides host operation handlers for the script runtime, plus two helpers. Each handler is a
 * suspend lambda that takes the execution context, the tree node, the declaration and the named
 * arguments, returns a Value, and captures the MuiApp it was built with. Some handlers change app
 * state, such as runs or the service cache, and post a notification. One builds a cartesian
 * product of lists. One renders a value through its presenter into a PNG file and uses the helper
 * that writes an ImageBitmap as PNG. The last helper turns an editor tab into an Editor script
 * value.
 */
package com.sellefen.mpt.ui.model.service

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.hosted.parseUuid
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asDouble
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.unresolved
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.toModelMpt
import com.sellefen.mpt.ui.plugin.PresenterFactory
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.mpt.ui.util.cartesianProduct
import com.sellefen.parser.ast.TreeNode
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.tab.Tab

import java.awt.EventQueue
import java.util.concurrent.Executor

import kotlin.io.path.outputStream
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import mui.Editor
import mui.toServiceResult

import okio.Path

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Ignores every argument, clears all stored runs and always returns NullValue.
 */
fun muiClearResults(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, _ ->
    app.clearRuns()
    app.notification(NotificationLevel.Info, "Results were cleared")

    NullValue
}

/**
 * Parses the uuid from the result argument and removes the first run that matches it. If no run
 * matches, nothing is removed and no notification appears, but the handler still returns
 * NullValue.
 */
fun muiClearResult(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val serviceRun = arguments["result"]?.toServiceResult()
        ?: context.executionFail("No argument result")

    val uuid = parseUuid(serviceRun.uuid)

    app.serviceRuns.find { it.uuid == uuid }?.let {
        app.removeRun(it)
        app.notification(NotificationLevel.Info, "Result '${serviceRun.label}' was cleared")
    }

    NullValue
}

fun muiClearCache(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, _ ->
    app.services.clearCache()
    app.notification(NotificationLevel.Info, "Cache was cleared")

    NullValue
}

/**
 * Expects sources to be a list of lists. The outer type argument T gives the type of each
 * combination, and its own T gives the element type; either falls back to unresolved when absent.
 * For example, [[1,2],[3]] yields 2 combinations of 2 elements each. A missing argument throws
 * IllegalArgumentException here rather than going through context.executionFail.
 */
fun muiCartesianProduct(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { _, _, _, arguments ->
    val sources = arguments["sources"] ?: throw IllegalArgumentException("No argument sources")

    val listType = sources.type.argumentTypes["T"] ?: unresolved
    val rType = listType.argumentTypes["T"] ?: unresolved

    cartesianProduct(sources.asValueList.map { it.asValueList }).value(
        listType
    ) { z -> z.value(rType){ it } }
}

/**
 * The starting size is maxWidth by 10,000, scaled by density. For example, maxWidth 400 at density
 * 1.5 gives 600 by 15,000 pixels as the first bound handed to the renderer.
 */
fun muiValueToPng(app: MuiApp): suspend (MptExecutionContext, TreeNode, OperationDeclaration, Map<String, Value>) -> Value = { context, _, _, arguments ->
    val value = arguments["value"] ?: NullValue
    val options = arguments["options"] ?: NullValue
    val densityValue = arguments.asDouble("density")
    val density = Density(densityValue.toFloat())
    val output = arguments.asPath("target")
    val width = arguments.asInt("maxWidth")

    val presenter = PresenterFactory.getFor(value, app)

    val options1 = presenter.optionsFrom(options)

    val currentSize = IntSize(
        (width * densityValue).toInt(),
        (10_000 * densityValue).toInt()
    )

    // Sizes packed as renderUntilStable expects: width in the high 32 bits, height in the low ones.
    val current = Ref.LongRef().apply { element = currentSize.width.toLong().shl(32) or currentSize.height.toLong() }
    val lastImage = Ref.ObjectRef<Image?>()
    val attempt = Ref.IntRef()

    // Rendering runs on the AWT event thread and repeats until the rendered size settles
    withContext(Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()) {
        // attempt, current and lastImage are Ref holders, so values that renderUntilStable sets
        // inside the dispatcher block can still be read after withContext returns.
        renderUntilStable(attempt, Ref.LongRef(), current, density, lastImage, value, context, presenter, options1, app)
    }

    if (attempt.element > 5) {
        // Even after this warning, the image from the last attempt is still saved.
        app.notification(
            NotificationLevel.Warning,
            "Render stabilization failed after 5 attempts, using current size"
        )
    }

    lastImage.element!!.toComposeImageBitmap().saveToPng(output)

    output.value
}

/**
 * Encodes the bitmap as PNG through Skia and writes the bytes to the given okio path, converted to
 * a NIO path.
 */
fun ImageBitmap.saveToPng(file: Path) {
    file.toNioPath().outputStream().use { wr ->
        val imageSave =
            Image.makeFromBitmap(this.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)

        // If encoding yields null, the function returns without writing, but use still closes the
        // already opened stream.
        wr.write(imageSave?.bytes ?: return)
    }
}

/**
 * A null tab maps to NullValue. A ModelTab carries its path, its converted model and its item. Any
 * other tab keeps only its uuid and title, with the other fields set to null.
 */
fun Tab<MuiApp>?.toEditor(app: MuiApp, parser: MptParserContext): Value {
    return when (this) {
        null -> NullValue
        is ModelTab -> Editor(
            uuid = uuid.toString(),
            title = name(app),
            path = path,
            model = model.toModelMpt(parser),
            item = item
        ).toMpt(parser)

        else -> Editor(
            uuid = uuid.toString(),
            title = name(app),
            path = null,
            model = null,
            item = null
        ).toMpt(parser)
    }
}
