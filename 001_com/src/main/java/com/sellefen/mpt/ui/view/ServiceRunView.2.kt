/*
 * Shows a bordered panel of details for one service run. Each row has a label at weight 0.25
 * beside a value at weight 1. The first row is the run's source model in a small box that scrolls
 * both ways. Next comes one row for each extra input, then one row for each operation argument.
 * Text values are passed through foldAppVariables with the app's resource sets before they are
 * shown.
 */
package com.sellefen.mpt.ui.view

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterBothNotNull
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.util.foldAppVariables
import kotlin.math.min

/**
 * All colours and text styles come from app.theme, and the app's resource sets are used to fold
 * variables in the displayed values.
 */
@Suppress("FunctionName")
@Composable
fun ServiceRunDetailsView(run: ServiceRun, app: MuiApp)
{
    Column(
        modifier = Modifier
            .border(1.dp, app.theme.colors.primary, RoundedCornerShape(5.dp))
            .padding(5.dp)
    )
    {
        Row(
            modifier = Modifier.fillMaxWidth().padding(5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "source",
                modifier = Modifier.weight(0.25f),
                textAlign = TextAlign.Left,
                style = app.theme.text
            )
            // Show at most two lines of the source model before scrolling
            val boxHeight = 18.dp * min(run.source.model.size, 2)
            // The height is 18dp times the smaller of the model size and 2. An empty model gives
            // 0dp, so the box takes no height. One entry gives 18dp. Five entries give 36dp, and
            // the remaining entries are reached by scrolling vertically.
            Box(Modifier.weight(1f).height(boxHeight).background(app.theme.colors.backgroundMedium)) {
                // Each scroll state is passed both to the scrolling content and to its scrollbar
                // adapter. Because the content and the bar share one state object, the bar's thumb
                // follows the content's position.
                val horizontalState = rememberScrollState()
                val verticalState = rememberLazyListState()
                // The horizontalScroll modifier is applied to the LazyColumn itself. That lets
                // lines wider than the box move sideways together as one block.
                LazyColumn(Modifier.fillMaxWidth().horizontalScroll(horizontalState), verticalState) {
                    serviceRunDetailItems(run, app)
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter2(verticalState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
                // The bar is aligned to the bottom start and stops 12dp short of the end edge. The
                // vertical bar is aligned CenterEnd and fills the height, so this gap leaves room
                // for it at that edge.
                HorizontalScrollbar(
                    adapter = rememberScrollbarAdapter2(horizontalState),
                    modifier = Modifier.align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(end = 12.dp)
                )
            }
        }

        // The labels count from one, so the input at index 0 is labelled "extra 1".
        run.extraInputs.forEachIndexed { index, value ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(5.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "extra ${index + 1}",
                    modifier = Modifier.weight(0.25f),
                    textAlign = TextAlign.Left,
                    style = app.theme.text
                )
                // The folded result is turned into a string with toString, whereas argument values
                // below use label() before folding.
                Text(
                    text = value.foldAppVariables(app.resourceSets).toString(),
                    modifier = Modifier
                        .weight(1f)
                        .background(app.theme.colors.backgroundMedium)
                        .padding(2.dp),
                    textAlign = TextAlign.Left,
                    style = app.theme.text
                )
            }
        }

        // associateArguments pairs the operation type's parameters with the run's arguments.
        // filterBothNotNull drops any pair where either side is null. Parameters named "source" or
        // "target" are left out; source already has its own scrollable row above.
        associateArguments(run.service.op.type.parameters, run.arguments)
            .filterBothNotNull()
            .filter { (parameter, _) -> parameter.name != "source" && parameter.name != "target" }
            .forEach { (parameter, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = parameter.name,
                        modifier = Modifier.weight(0.25f),
                        textAlign = TextAlign.Left,
                        style = app.theme.text
                    )
                    // A NullValue argument is shown as the placeholder "<default value used>"
                    // rather than its label.
                    Text(
                        text = if (value is NullValue) "<default value used>"
                               else value.label().foldAppVariables(app.resourceSets),
                        modifier = Modifier
                            .weight(1f)
                            .background(app.theme.colors.backgroundMedium)
                            .padding(2.dp),
                        textAlign = TextAlign.Left,
                        style = app.theme.text
                    )
                }
            }
    }
}
