/*
 * Renders a tree of gui nodes as Compose UI. GuiView builds the tree by running the presenter
 * operation against the holder's values, then GuiNodeView walks it recursively and maps each node
 * kind to a Compose element. The helper functions here turn each node's sizes, arrangement and
 * alignment into Compose modifiers and layout parameters. User actions such as button clicks, text
 * edits and dropdown picks go back through one callback, which launches the named operation with
 * its arguments against the holder.
 */
package com.sellefen.mpt.ui.view.gui

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.composables.icons.codicons.ChevronDown
import com.composables.icons.codicons.Codicons
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.DelegatedValueHolder
import com.sellefen.mpt.ui.plugin.PresenterFactory
import com.sellefen.mpt.ui.plugin.PresenterOptions
import com.sellefen.mpt.ui.plugin.ValueHolder
import com.sellefen.widget.icon.DrawIcon
import com.sellefen.widget.split.SplitLayout
import com.sellefen.widget.split.SplitLayoutState
import com.sellefen.widget.tool.loadable

import gui.Auto
import gui.BottomCenter
import gui.BottomEnd
import gui.BottomStart
import gui.Box
import gui.Button
import gui.Center
import gui.CenterEnd
import gui.CenterStart
import gui.Centered
import gui.Column
import gui.Data
import gui.DropDown
import gui.Fill
import gui.Fixed
import gui.Icon
import gui.Intrisic
import gui.Node
import gui.Row
import gui.Scrollable
import gui.Size
import gui.SpacedAround
import gui.SpacedBetween
import gui.SpacedBy
import gui.Spacer
import gui.Split
import gui.Text
import gui.TextField
import gui.TopCenter
import gui.TopEnd
import gui.TopStart
import gui.Weight
import gui.toNode

/**
 * Intrisic picks the intrinsic max or min width, and Fill passes its fraction through, so a
 * fraction of 0.5 takes half the available width. Auto leaves the modifier unchanged. Weight
 * cannot be applied here because Modifier.weight exists only inside a RowScope or ColumnScope.
 */
fun Modifier.width(size: Size): Modifier = when (size) {
    is Intrisic -> width(if (size.max) IntrinsicSize.Max else IntrinsicSize.Min)
    is Auto -> this
    is Fill -> fillMaxWidth(size.fraction.toFloat())
    is Fixed -> width(size.size.dp)
    // Weights are applied by the parent row scope
    is Weight -> this
}

/**
 * Mirrors width for the vertical axis. A Weight height takes effect only when the node is a direct
 * child of a Column, which passes Modifier.weight in separately.
 */
fun Modifier.height(size: Size): Modifier = when (size) {
    is Intrisic -> height(if (size.max) IntrinsicSize.Max else IntrinsicSize.Min)
    is Auto -> this
    is Fill -> fillMaxHeight(size.fraction.toFloat())
    is Fixed -> height(size.size.dp)
    // Weights are applied by the parent column scope
    is Weight -> this
}

/**
 * Padding is applied before the size, so a Fixed size is measured inside the padding. For example,
 * padding 4 with Fixed 100 occupies 108 dp in total, and Fill fills the space that remains after
 * padding.
 */
fun Modifier.toModifier(source: gui.Modifier): Modifier = padding(source.padding.dp).width(source.width).height(source.height)

/**
 * SpacedBy places a fixed gap of space dp between the children, while the other cases hand the
 * free space to Compose's own distribution.
 */
fun toVerticalArrangement(source: gui.Arrangement): Arrangement.Vertical = when(source){
    is SpacedBy -> Arrangement.spacedBy(source.space.dp)
    is Centered -> Arrangement.Center
    is SpacedAround -> Arrangement.SpaceAround
    is SpacedBetween -> Arrangement.SpaceBetween
}

/**
 * Keeps only the horizontal part of the nine-point alignment and drops the vertical part, so
 * BottomEnd becomes End. Column uses this because it can align its children only horizontally.
 */
fun toHorizontalAlignment(source: gui.Alignment): Alignment.Horizontal = when(source){
    is TopStart -> Alignment.Start
    is TopCenter -> Alignment.CenterHorizontally
    is TopEnd -> Alignment.End
    is gui.CenterStart -> Alignment.Start
    is gui.Center -> Alignment.CenterHorizontally
    is CenterEnd -> Alignment.End
    is BottomStart -> Alignment.Start
    is BottomCenter -> Alignment.CenterHorizontally
    is BottomEnd -> Alignment.End
}

/**
 * Same mapping as toVerticalArrangement, but typed for the horizontal axis that Row needs.
 */
fun toHorizontalArrangement(source: gui.Arrangement): Arrangement.Horizontal = when(source){
    is SpacedBy -> Arrangement.spacedBy(source.space.dp)
    is Centered -> Arrangement.Center
    is SpacedAround -> Arrangement.SpaceAround
    is SpacedBetween -> Arrangement.SpaceBetween
}

/**
 * Keeps only the vertical part of the alignment, so TopEnd becomes Top. Row uses this for its
 * children's cross-axis alignment.
 */
fun toVerticalAlignment(source: gui.Alignment): Alignment.Vertical = when(source){
    is TopStart -> Alignment.Top
    is TopCenter -> Alignment.Top
    is TopEnd -> Alignment.Top
    is CenterStart -> Alignment.CenterVertically
    is gui.Center -> Alignment.CenterVertically
    is CenterEnd -> Alignment.CenterVertically
    is BottomStart -> Alignment.Bottom
    is BottomCenter -> Alignment.Bottom
    is BottomEnd -> Alignment.Bottom
}

/**
 * Entry point that turns a presenter operation into a live UI. The node tree is rebuilt from
 * scratch on every key change, and GuiNodeView's key calls keep per-node state where node keys
 * match.
 */
@Composable
fun GuiView(app: MuiApp, holder: ValueHolder, presenter: OperationValue) {
    // Rebuilt whenever the app checksum or the held value changes
    val node by loadable("Build Gui", app, app.checksum(), holder.value.hashCode()) {
        // The operation receives the holder's values through HolderValuesLambda, and its result
        // value is converted into the root Node.
        app.runOperation(presenter, HolderValuesLambda(holder)).toNode()
    }
    // This single callback is passed unchanged down the whole tree. Button sends an empty argument
    // list, while text fields and dropdowns send one string value.
    val presenterOperation: (OperationValue, List<Value>) -> Unit = { op, args ->
        app.launchAnonymous("Gui Updater", block = PresenterOperationLambda(holder, op, args))
    }
    // Nothing is drawn while node is null.
    node?.let {
        GuiNodeView(app, holder, it, presenterOperation)
    }
}

/**
 * Recursive renderer for one node. The modifier parameter carries what the parent must add, such
 * as a weight or scroll modifier, and the node's own modifier is appended to it.
 */
@Composable
fun GuiNodeView(
    app: MuiApp,
    updater: ValueHolder,
    node: Node,
    presenter: (OperationValue, List<Value>) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keep the composition state attached to the node identity
    key(node.key) {
        // Parent-supplied modifiers come first, so a weight or scroll from the parent wraps the
        // node's own padding and size.
        val newModifier = modifier.toModifier(node.modifier)
        when (node) {
            is Data -> {
                // The presenter is chosen once per data value and kept across recomposition and
                // saved-state restore. A different data value selects a new presenter.
                val presenter = rememberSaveable(node.data) {
                    PresenterFactory.getFor(node.data, app)
                }
                // When the node has no options, NullValue is passed to optionsFrom.
                val options = rememberSaveable(node.data) {
                    PresenterOptions(
                        presenter.optionsFrom(node.options ?: NullValue),
                        true
                    )
                }
                // The holder reads node.data through a lambda and shares the outer updater's
                // context. Its second lambda does nothing.
                val holder = remember(node.data) {
                    DelegatedValueHolder({ node.data }, { }, updater.context)
                }
                presenter.View(holder, options, app)
            }

            is Text -> androidx.compose.material.Text(text = node.text, modifier = newModifier, style = app.theme.text)
            is Icon -> {
                // The default icon size is 1.4 times the theme text height, so a text height of 20
                // gives 28 dp. Node width and height override each axis separately.
                val size = (app.theme.textHeight * 1.4).dp
                val width = node.width?.dp ?: size
                val height = node.height?.dp ?: size
                DrawIcon(node.icon, app, newModifier.width(width).height(height))
            }

            is Row -> androidx.compose.foundation.layout.Row(
                modifier = newModifier,
                horizontalArrangement = toHorizontalArrangement(node.arrangement),
                verticalAlignment = toVerticalAlignment(node.alignment)
            ) {
                // Only a Weight width is turned into Modifier.weight here. Any other width is
                // applied by the child's own toModifier call, so it is never applied twice.
                node.children.forEach {
                    key(it.key) {
                        GuiNodeView(
                            app, updater, it, presenter, when(val w = it.modifier.width){
                                is Weight -> Modifier.weight(w.weight.toFloat())
                                else -> Modifier
                            }
                        )
                    }
                }
            }

            is Column -> androidx.compose.foundation.layout.Column(
                modifier = newModifier,
                verticalArrangement = toVerticalArrangement(node.arrangement),
                horizontalAlignment = toHorizontalAlignment(node.alignment)
            ) {
                // Same as Row, but on the height axis, because a Column distributes weights
                // vertically.
                node.children.forEach {
                    key(it.key) {
                        GuiNodeView(
                            app, updater, it, presenter, when(val h = it.modifier.height){
                                is Weight -> Modifier.weight(h.weight.toFloat())
                                else -> Modifier
                            }
                        )
                    }
                }
            }

            is gui.Box -> androidx.compose.foundation.layout.Box(newModifier) {
                // Box children are stacked on top of each other and get no extra parent modifier.
                node.children.forEach {
                    key(it.key) {
                        GuiNodeView(app, updater, it, presenter)
                    }
                }
            }

            is Scrollable -> androidx.compose.foundation.layout.Box(newModifier) {
                // Each axis keeps its own scroll state, and remember preserves the scroll
                // positions across recompositions.
                val stateHorizontal = rememberScrollState()
                val stateVertical = rememberScrollState()

                // The scroll modifiers go to the child, so the child's content scrolls in both
                // directions while the outer Box with newModifier acts as the viewport.
                val innerModifier = Modifier
                    .verticalScroll(stateVertical)
                    .horizontalScroll(stateHorizontal)

                // The child is composed before the scrollbars, so the scrollbars are drawn on top
                // of its content.
                GuiNodeView(app, updater, node.child, presenter, innerModifier)

                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(stateVertical),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
                // The 12 dp end padding keeps the horizontal bar from running under the vertical
                // bar in the bottom-right corner.
                HorizontalScrollbar(
                    adapter = rememberScrollbarAdapter(stateHorizontal),
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
                )
            }

            is gui.Button -> TextButton(
                onClick = { presenter(node.onClick, emptyList()) },
                modifier = newModifier,
                enabled = node.enabled && updater.available,
                colors = app.theme.colors.primaryButton()
            ) {
                // While the updater is unavailable, the button is also disabled and shows a
                // spinner instead of its child. The spinner is twice the font size, with the sp
                // number reused as dp, so 14 sp gives 28 dp.
                if (!updater.available) {
                    val size = app.theme.text.fontSize.value.dp
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterVertically).size(size * 2F),
                        color = app.theme.colors.material.primary
                    )
                } else {
                    GuiNodeView(app, updater, node.child, presenter)
                }
            }

            is gui.TextField -> {
                // Local state holds the full TextFieldValue, including cursor and selection,
                // because the node carries only the text.
                var textFieldValue by rememberSaveable { mutableStateOf(TextFieldValue(node.text)) }
                LaunchedEffect(node.text) {
                    // When node.text changes from outside, only the text is replaced and the
                    // current selection is kept, so an external update does not reset the cursor.
                    textFieldValue = textFieldValue.copy(text = node.text)
                }
                // Every keystroke sends the new text to onChange as a value, and only then updates
                // the local state so the field shows the edit at once.
                BasicTextField(
                    value = textFieldValue,
                    onValueChange = {
                        presenter(node.onChange, listOf(it.text.getValue()))
                        textFieldValue = it
                    },
                    modifier = newModifier.background(app.theme.colors.backgroundMedium)
                )
            }

            is Spacer -> androidx.compose.foundation.layout.Spacer(newModifier)
            is gui.DropDown -> {
                // The measured width of the whole row in dp, used to shift the menu to the row's
                // left edge.
                var width by rememberSaveable { mutableStateOf(0.dp) }
                var expanded by rememberSaveable { mutableStateOf(false) }
                // Pixels per dp. For example, a row of 300 px at density 2 gives a width of 150
                // dp.
                val density = LocalDensity.current.density

                androidx.compose.foundation.layout.Row(
                    newModifier.onPlaced { width = (it.size.width / density).dp },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // An editable dropdown shows a text field that syncs with node.value in the
                    // same way as TextField. Otherwise it shows the value as plain text.
                    if (node.editable) {
                        var textFieldValue by rememberSaveable { mutableStateOf(TextFieldValue(node.value)) }
                        LaunchedEffect(node.value) {
                            textFieldValue = textFieldValue.copy(text = node.value)
                        }
                        BasicTextField(
                            value = textFieldValue,
                            onValueChange = {
                                presenter(node.onChange, listOf(it.text.getValue()))
                                textFieldValue = it
                            },
                            modifier = Modifier.background(app.theme.colors.backgroundMedium)
                        )
                    } else {
                        androidx.compose.material.Text(
                            text = node.value,
                            modifier = Modifier
                        )
                    }
                    // Clicking the chevron toggles the menu, and a dismiss request closes it.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.clickable { expanded = !expanded }
                    ) {
                        androidx.compose.material.Icon(
                            imageVector = Codicons.ChevronDown,
                            contentDescription = "Select",
                            modifier = Modifier.size(app.theme.textHeight.dp)
                        )
                        // Shift the menu back by the measured row width so it opens under the field
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = {
                                expanded = false
                            },
                            offset = DpOffset(-width, 0.dp)
                        ) {
                            // Each entry is a plain string. Picking one sends it to onChange as a
                            // value and closes the menu, but the displayed value changes only when
                            // a rebuilt node brings a new value.
                            node.values.forEach {
                                // Each item is the theme text height plus 8 dp tall.
                                DropdownMenuItem(
                                    onClick = {
                                        presenter(node.onChange, listOf(it.getValue()))
                                        expanded = false
                                    },
                                    modifier = Modifier.height(8.dp + app.theme.textHeight.dp)
                                ) {
                                    // softWrap off with maxLines 1 keeps each option on a single
                                    // line.
                                    androidx.compose.material.Text(
                                        text = it,
                                        modifier = Modifier.wrapContentWidth(),
                                        softWrap = false,
                                        maxLines = 1,
                                        style = app.theme.text
                                    )
                                }
                            }
                        }
                    }
                }
            }

            is gui.Split -> {
                // With 3 children and no weights, each child starts with a weight of 1/3.
                val size = node.children.size
                // Without explicit weights every child gets an equal share
                val weights = node.weights?.map { it.toFloat() } ?: List(size) { 1F / size }
                // The state is built on the first composition and again when the child count
                // changes. Later changes to the orientation or weights of the node do not reset
                // it, so dragged positions persist.
                val splitLayout = rememberSaveable(size) {
                    SplitLayoutState(
                        if (node.vertical) Orientation.Vertical else Orientation.Horizontal,
                        size,
                        weights
                    )
                }
                // SplitLayout calls the content lambda with a child index, which selects the
                // matching child node to render.
                SplitLayout(app.theme, splitLayout, newModifier) {
                    GuiNodeView(app, updater, node.children[it], presenter)
                }
            }

        }
    }
}
