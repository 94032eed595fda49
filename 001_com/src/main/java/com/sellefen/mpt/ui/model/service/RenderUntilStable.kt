package com.sellefen.mpt.ui.model.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.plugin.DelegatedValueHolder
import com.sellefen.mpt.ui.plugin.Presenter
import com.sellefen.mpt.ui.plugin.PresenterOptions
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.jetbrains.skia.Image

// Sizes are packed like IntSize: width in the high 32 bits, height in the low 32 bits.
// The scene is re-created until the measured content size matches the scene size
// (or the attempt count exceeds the limit).
internal suspend fun renderUntilStable(
    count: Ref.IntRef,
    size: Ref.LongRef,
    current: Ref.LongRef,
    density: Density,
    render: Ref.ObjectRef<Image?>,
    value: Value,
    context: MptExecutionContext,
    presenter: Presenter,
    actualOptions: StructureValue,
    app: MuiApp
) {
    while(true) {
        count.element += 1
        // Adopt the size measured during the previous pass.
        size.element = current.element
        val scene = ImageComposeScene(size.element.shr(32).toInt(), size.element.toInt(), density = density) {
            val modifier =
                Modifier
                    .background(Color.White)
                    .widthIn(
                        min = Dp.Unspecified,
                        max = size.element.shr(32).toInt().dp
                    )
                    .height(IntrinsicSize.Max)
                    .onGloballyPositioned {
                        // Floor each side at 10 so the next scene is never zero-sized; 0x300 packs
                        // as (10 shl 32) or 300.
                        val width = 10.coerceAtLeast(it.size.width).toLong()
                        val height = 10.coerceAtLeast(it.size.height).toLong()
                        current.element = (width.shl(32) or height)
                    }
            Box(
                modifier,
                Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                val getter = remember(value) { { value } }
                // Writes are discarded because the rendered image is never edited.
                val setter = remember { { _: Value -> } }
                presenter.View(
                    DelegatedValueHolder(getter, setter, context),
                    PresenterOptions(actualOptions, false),
                    app
                )
            }
        }
        try {
            render.element = scene.render()

            // Let pending invalidations settle, re-rendering at most three more times. Content that loads
            // asynchronously (a gui presenter) measures only the 10x10 floor until it is built, so keep
            // re-rendering meanwhile, for about two seconds at most, before sizing from it.
            var invalidationCount = 0
            while ((scene.hasInvalidations() && invalidationCount < 3) || (current.element == (10L shl 32 or 10L) && invalidationCount < 200)) {
                delay(10.milliseconds)
                render.element = scene.render()
                invalidationCount++
            }
        } finally {
            // Each pass builds a new scene, so close this one before looping.
            scene.close()
        }
        // toInt() keeps the low 32 bits, so this compares width and height separately.
        if (size.element.shr(32).toInt() != current.element.shr(32).toInt() || size.element.toInt() != current.element.toInt()) {
            // Stop after the pass where count reaches 6 and keep that render even if the sizes
            // differ.
            if (count.element <= 5) {
                continue
            }
        }
        break
    }
}
