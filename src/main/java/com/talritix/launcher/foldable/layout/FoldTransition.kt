package com.talritix.launcher.foldable.layout

import android.graphics.BlendMode
import android.graphics.LinearGradient
import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.pow

/** Animates a viewport change by blurring and shading the content along a moving gradient.

The blur strength, level count, edge curve, shading and duration are read from the
`fold-optics.json` asset. Tabletop transitions run along the vertical axis, all others
along the horizontal one. With reduced motion, or once the animation has settled, the
content is drawn without any effect. */
@Composable
fun FoldTransition(
    viewport: HomeViewport,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val progress = remember { Animatable(1f) }
    var previous by remember { mutableStateOf(viewport) }
    var opening by remember { mutableStateOf(false) }
    var horizontalFold by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Read once and kept for the life of this composition. Any getDouble or getInt below throws if
    // its key is absent.
    val profile = remember {
        context.assets.open("fold-optics.json").bufferedReader().use {
            JSONObject(it.readText())
        }
    }
    val density = LocalDensity.current
    val radius = with(density) { profile.getDouble("blurDp").toFloat().dp.toPx() }
    val levels = profile.getInt("levels")
    val edgePower = profile.getDouble("edgePower").toFloat()

    val shadeStart = profile.getDouble("shadeStart").toFloat()
    val shadeMultiplier = profile.getDouble("shadeMultiplier").toFloat()
    // Caps the shade alpha so the content never darkens below minBrightness.
    val maxShade = 1f - profile.getDouble("minBrightness").toFloat()
    // One blur per level, growing linearly up to the full radius.
    val blurs = remember(radius, levels) {
        (1..levels).map { level ->
            val sigma = level * radius / levels
            // With a radius of 24 px and 3 levels, the sigmas are 8, 16 and 24.
            RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.CLAMP)
        }
    }
    // Identity seed for the fold, so the unblurred content lies under every level. With zero
    // levels it is the whole effect.
    val sharp = remember { RenderEffect.createOffsetEffect(0f, 0f) }
    LaunchedEffect(viewport, reduceMotion) {
        // Compared before previous is overwritten below; swapping these lines would make changed
        // always false.
        val changed = previous != viewport
        horizontalFold =
            viewport == HomeViewport.Tabletop || previous == HomeViewport.Tabletop
        previous = viewport
        if (reduceMotion) {
            progress.snapTo(1f)
        } else if (changed) {
            opening = viewport != HomeViewport.Cover
            // Only a settled animation restarts from 0; a change arriving mid-flight continues
            // from the current value, so the content does not jump back to fully blurred.
            if (progress.value == 1f) progress.snapTo(0f)
            progress.animateTo(
                1f,
                tween(profile.getInt("resolveMs"), easing = LinearEasing),
            )
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("fold-transition")
            .semantics {
                stateDescription =
                    if (reduceMotion || progress.value == 1f) "Settled"
                    else if (opening) "Opening" else "Closing"
            },
    ) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                val p = progress.value
                if (reduceMotion || p >= 1f) {
                    renderEffect = null
                    return@graphicsLayer
                }
                // Inverted smoothstep: motion is 1 at p = 0, 0.5 at p = 0.5 and 0 at p = 1.
                val motion = 1f - p * p * (3f - 2f * p)
                val extent = if (horizontalFold) size.height else size.width
                // Each level masks its blur with a gradient and is layered over the previous result.
                val stops = FloatArray(33) { it / 32f }
                renderEffect = (1..levels).fold(sharp) { composed, level ->
                    val colors = IntArray(stops.size) { index ->
                        val position = stops[index]
                        // When opening, the effect sits in the first half and peaks at the start
                        // edge: position 0.25 gives 0.5, and from 0.5 on it gives 0. When
                        // closing, it grows toward the far edge.
                        val ramp = if (opening) (1f - 2f * position).coerceIn(0f, 1f) else position
                        val strength = ramp.pow(edgePower)
                        // Level k is fully opaque once motion * strength * levels reaches k, so
                        // levels fill in one after another. With 3 levels and motion * strength =
                        // 0.5, the product is 1.5, giving level 1 full, level 2 half and level 3
                        // none.
                        val levelAlpha = (motion * strength * levels - (level - 1))
                            .coerceIn(0f, 1f)
                        ((255f * levelAlpha).toInt() shl 24) or 0xFFFFFF
                    }
                    val mask = RenderEffect.createShaderEffect(
                        LinearGradient(
                            0f, 0f,
                            if (horizontalFold) 0f else extent,
                            if (horizontalFold) extent else 0f,
                            colors, stops, Shader.TileMode.CLAMP,
                        ),
                    )
                    // SRC_IN keeps the blurred content only where the mask has alpha.
                    val levelEffect = RenderEffect.createBlendModeEffect(
                        mask,
                        blurs[level - 1],
                        BlendMode.SRC_IN,
                    )
                    RenderEffect.createBlendModeEffect(
                        composed,
                        levelEffect,
                        BlendMode.SRC_OVER,
                    )
                }.asComposeRenderEffect()
            },
            content = content,
        )
        Canvas(Modifier.fillMaxSize()) {
            val p = progress.value
            if (!reduceMotion && p < 1f) {
                val motion = 1f - p * p * (3f - 2f * p)
                val stops = Array(21) {
                    val position = it / 20f
                    val ramp = (if (opening) (1f - 2f * position).coerceIn(0f, 1f) else position)
                    // Zero until ramp reaches shadeStart, then linear up to 1. With shadeStart
                    // 0.5, a ramp of 0.75 gives 0.5.
                    val seam = ((ramp - shadeStart) / (1f - shadeStart)).coerceIn(0f, 1f)
                    val shade = seam.pow(edgePower) * motion * shadeMultiplier
                    position to Color.Black.copy(alpha = shade.coerceAtMost(maxShade))
                }
                val end = if (horizontalFold) Offset(0f, size.height) else Offset(size.width, 0f)
                drawRect(Brush.linearGradient(*stops, start = Offset.Zero, end = end))
            }
        }
    }
}
