package com.sellefen.widget.icon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.composables.icons.fontawesome.solid.Bars
import com.composables.icons.fontawesome.solid.Cogs
import com.composables.icons.fontawesome.solid.ExclamationTriangle
import com.composables.icons.fontawesome.solid.FileArchive
import com.composables.icons.fontawesome.solid.FilePdf
import com.composables.icons.fontawesome.solid.Image
import com.composables.icons.fontawesome.solid.InfoCircle
import com.composables.icons.fontawesome.solid.Paragraph
import com.composables.icons.fontawesome.solid.ProjectDiagram
import com.composables.icons.fontawesome.solid.Search
import com.composables.icons.fontawesome.solid.Stream
import com.composables.icons.fontawesome.solid.Vials
import com.composables.icons.fontawesome.regular.FileAlt
import com.composables.icons.fontawesome.FontAwesome
import com.sellefen.widget.App
import okio.Path

/*
 * Icon paths: "<fontawesome>/Solid/Name" and "<fontawesome>/Regular/Name" name an icon of the
 * table below, "<mui>/..." the program's own art, any other path an image or SVG file.
 */

private const val FONTAWESOME = "<fontawesome>"
private const val MUI = "<mui>"

/** The fontawesome icons the program names. */
private val fontAwesome: Map<String, ImageVector> = mapOf(
    "Solid/Bars" to FontAwesome.Solid.Bars,
    "Solid/Cogs" to FontAwesome.Solid.Cogs,
    "Solid/ExclamationTriangle" to FontAwesome.Solid.ExclamationTriangle,
    "Solid/FileArchive" to FontAwesome.Solid.FileArchive,
    "Solid/FilePdf" to FontAwesome.Solid.FilePdf,
    "Solid/Image" to FontAwesome.Solid.Image,
    "Solid/InfoCircle" to FontAwesome.Solid.InfoCircle,
    "Solid/Paragraph" to FontAwesome.Solid.Paragraph,
    "Solid/ProjectDiagram" to FontAwesome.Solid.ProjectDiagram,
    "Solid/Search" to FontAwesome.Solid.Search,
    "Solid/Stream" to FontAwesome.Solid.Stream,
    "Solid/Vials" to FontAwesome.Solid.Vials,
    "Regular/FileAlt" to FontAwesome.Regular.FileAlt,
)

/** Every icon path of the table, e.g. "<fontawesome>/Solid/Bars". */
val allIcons: List<String> = fontAwesome.keys.map { "$FONTAWESOME/$it" }

/** Missing art: a plain filled square. */
private val placeholderVector: ImageVector = ImageVector.Builder("Placeholder", 24.dp, 24.dp, 24f, 24f)
    .addPath(PathData {
        moveTo(4f, 4f)
        lineTo(20f, 4f)
        lineTo(20f, 20f)
        lineTo(4f, 20f)
        close()
    }, fill = SolidColor(Color.Black))
    .build()

/** Missing art: one solid shape in one colour. */
private class ShapePainter(private val color: Color, private val round: Boolean) : Painter() {
    override val intrinsicSize = Size(24f, 24f)

    override fun DrawScope.onDraw() {
        if (round) drawCircle(color) else drawRect(color)
    }
}

val aadl: Painter = ShapePainter(Color(0xFF3949AB), round = false)

val aadlProject: Painter = ShapePainter(Color(0xFF3949AB), round = true)

private val Path.firstSegment: String? get() = segments.firstOrNull()

/** The vector of a "<fontawesome>/..." path (placeholder when the name is unknown), null otherwise. */
private fun vectorFor(path: Path): ImageVector? =
    if (path.firstSegment == FONTAWESOME) fontAwesome[path.segments.drop(1).joinToString("/")] ?: placeholderVector
    else null

/** The program's own art for a "<mui>/..." path, null otherwise. */
private fun programArt(path: Path): Painter? =
    if (path.firstSegment != MUI) null
    else when (path.segments.drop(1).joinToString("/")) {
        "AADL/AADL" -> aadl
        else -> aadlProject
    }

/**
 * An icon drawn into a bitmap of [size] pixels in [color] (vectors only; files keep their colours).
 */
data class ComposedIcon(val path: Path, val size: Int = 32, val color: Color = Color.Black)

fun ComposedIcon.buildIcon(app: App): ImageBitmap {
    val bitmap = ImageBitmap(size, size)
    val canvas = Canvas(bitmap)
    val vector = vectorFor(path)
    if (vector != null) {
        canvas.scale(size / vector.viewportWidth, size / vector.viewportHeight)
        drawGroup(canvas, vector.root, Paint().apply { color = this@buildIcon.color })
    } else {
        val image = app.cachedBitmap(path)
        canvas.drawImageRect(image, IntOffset.Zero, IntSize(image.width, image.height), IntOffset.Zero, IntSize(size, size), Paint())
    }
    return bitmap
}

private fun drawGroup(canvas: Canvas, group: VectorGroup, paint: Paint) {
    canvas.save()
    canvas.translate(group.translationX, group.translationY)
    for (node in group) {
        when (node) {
            is VectorGroup -> drawGroup(canvas, node, paint)
            is VectorPath -> {
                val outline = PathParser().addPathNodes(node.pathData).toPath()
                outline.fillType = node.pathFillType
                paint.alpha = node.fillAlpha
                canvas.drawPath(outline, paint)
            }
        }
    }
    canvas.restore()
}

/** A painter for the icon at [path]; vectors are drawn through the app's icon cache. */
fun painter(path: Path, app: App): Painter =
    programArt(path)
        ?: if (vectorFor(path) != null) BitmapPainter(app.cachedBitmap(ComposedIcon(path)))
        else BitmapPainter(app.cachedBitmap(path))

/**
 * Draws the icon at [icon], by default one text line high. [tint] colours vectors and files alike;
 * vectors otherwise take the content colour.
 */
@Composable
fun DrawIcon(icon: Path, app: App, modifier: Modifier = Modifier, tint: Color? = null) {
    val sized = modifier.size((app.theme.textHeight * 1.2f).dp)
    val vector = remember(icon) { vectorFor(icon) }
    if (vector != null) {
        Icon(vector, icon.name, sized, tint ?: LocalContentColor.current.copy(alpha = LocalContentAlpha.current))
    } else {
        val painter = remember(icon, app) { painter(icon, app) }
        Image(painter, icon.name, sized, colorFilter = tint?.let { ColorFilter.tint(it) })
    }
}
