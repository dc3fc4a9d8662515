/*
 * Draws rounded translucent "glass" panes in Compose. GlassSurface uses the haze glass effect when
 * LocalGlassSource supplies a source and the device runs API 33 or later. Otherwise it hands off
 * to WallpaperGlassSurface, which records its own window position and size and uses them to crop
 * the blurred bitmap from LocalBackdrop. On API 33 and later that crop also passes through the
 * AGSL lens shader, attached as a graphicsLayer RenderEffect. Either way the pane casts a shadow,
 * clips to its shape, adds a gradient rim and draws the caller's content last, tinted by
 * tintOverride or a per-tone color.
 */
package com.talritix.launcher.design.components

import android.graphics.RenderEffect
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.talritix.launcher.design.theme.Glass
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.LocalIFoldColors
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.glass.GlassReducedMotionPolicy
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.SurfaceProfile
import dev.chrisbanes.haze.glass.hazeGlass

/**
 * Finds the signed distance d to a rounded rectangle the size of the layer, with the radius capped
 * at half the shorter side. t rises from 0 at edgePx inside the edge to 1 at the edge, then is
 * squared; with edgePx 10 and d -5, t is 0.5 and then 0.25. The normal comes from central
 * differences on d and falls back to (0,-1) where the gradient vanishes. The sample point moves
 * against the normal by bendPx·t and is clamped to the layer. Edges facing the upper-left light
 * gain a highlight, opposite edges darken, the tint is blended in by its alpha, and the output is
 * always opaque.
 */
internal const val LENS_AGSL = """
uniform shader content;
uniform float2 size;
uniform float radius;
uniform float bendPx;
uniform float edgePx;
uniform float4 tint;

float sdRoundRect(float2 p, float2 b, float r) {
  float2 q = abs(p) - b + r;
  return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

half4 main(float2 coord) {
  float2 half_ = size * 0.5;
  float2 p = coord - half_;
  float r = min(radius, min(half_.x, half_.y));
  float d = sdRoundRect(p, half_, r);
  float t = clamp(1.0 + d / edgePx, 0.0, 1.0);
  t = t * t;
  float e = 1.0;
  float2 n = float2(
      sdRoundRect(p + float2(e, 0.0), half_, r) - sdRoundRect(p - float2(e, 0.0), half_, r),
      sdRoundRect(p + float2(0.0, e), half_, r) - sdRoundRect(p - float2(0.0, e), half_, r));
  float nl = length(n);
  n = nl > 0.0001 ? n / nl : float2(0.0, -1.0);
  float2 samplePos = coord - n * bendPx * t;
  samplePos = clamp(samplePos, float2(0.0), size);
  half4 c = content.eval(samplePos);
  float2 light = normalize(float2(-0.55, -0.83));
  float spec = pow(max(dot(n, light), 0.0), 3.0) * t;
  float shade = pow(max(dot(n, -light), 0.0), 2.0) * t;
  float3 rgb = mix(float3(c.rgb), tint.rgb, tint.a);
  rgb += float3(spec * 0.16);
  rgb -= float3(shade * 0.06);
  return half4(half3(rgb), 1.0);
}
"""

/**
 * Colors are ARGB with alpha in the first byte, so Dock is a faint white while the other tones are
 * dark tints of differing opacity.
 */
private fun glassTint(tone: GlassTone): Color = when (tone) {
    GlassTone.Regular -> Color(0x9912141C)
    GlassTone.Clear   -> Color(0x6610121C)
    GlassTone.Dark    -> Color(0x8012141C)
    GlassTone.Dock    -> Color(0x26FFFFFF)
}

@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = SquircleShape(26.dp),
    cornerRadius: Dp = 26.dp,
    tone: GlassTone = GlassTone.Regular,
    elevation: Dp = Glass.shadowElevation,
    tintOverride: Color? = null,
    fallbackColor: Color? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val source = LocalGlassSource.current
    // Without a haze source, or below API 33, sample the captured wallpaper backdrop instead.
    if (source == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        WallpaperGlassSurface(modifier, shape, cornerRadius, tone, elevation, tintOverride, fallbackColor, content)
        return
    }

    val reduceMotion = LocalGlassReduceMotion.current
    val tint = tintOverride ?: glassTint(tone)
    // Keyed on source, so the Sources wrapper is rebuilt only when the provided source changes.
    val hazeInput = remember(source) { HazeInput.Sources(source) }
    // Rebuilt only when tone, cornerRadius or tint change. The haze layer takes its corner shape
    // from cornerRadius, not from the shape parameter that the outer clip uses.
    val hazeStyle = remember(tone, cornerRadius, tint) {
        val base = when (tone) {
            GlassTone.Clear -> GlassStyle.clear
            else -> GlassStyle.regular
        }
        base.then {
            shape(RoundedCornerShape(cornerRadius))
            surfaceProfile(SurfaceProfile.Squircle)
            // Dock gets a grey backing and the other tones a dark blue-grey one; the next lines
            // weaken aberration, white point and specular for Dock.
            backgroundColor(Color(if (tone == GlassTone.Dock) 0xFF808080 else 0xFF202436))
            this.tint(tint)
            lightPosition(Alignment.TopStart)
            chromaticAberrationStrength(if (tone == GlassTone.Dock) 0.008f else 0.025f)
            whitePoint(if (tone == GlassTone.Dock) 0f else -0.12f)
            specularIntensity(if (tone == GlassTone.Dock) 0.25f else if (tone == GlassTone.Clear) 0.45f else 0.34f)
            // Per tone, blur is Dock 9dp, Clear 18dp and otherwise 14dp; displacement is Dock
            // 12dp, Clear 3dp and otherwise 16dp.
            optics(
                refractionStrength = 0.65f,
                refractionHeightFraction = 0.28f,
                blurRadius = if (tone == GlassTone.Dock) 9.dp else if (tone == GlassTone.Clear) 18.dp else 14.dp,
                depth = 1.0f,
                refractionDisplacement = if (tone == GlassTone.Dock) 12.dp else if (tone == GlassTone.Clear) 3.dp else 16.dp,
            )
        }
    }

    // The shadow comes before the clip with clip = false, so it is drawn outside the clipped area
    // rather than cut off by it.
    Box(
        modifier
            .shadow(elevation, shape, clip = false, ambientColor = Color(0x24000000), spotColor = Color(0x40000000))
            .clip(shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Fills the parent and is drawn first, so the rim and content sit on top of the glass.
        Box(
            Modifier
                .matchParentSize()
                .hazeGlass(
                    source = hazeInput,
                    style = hazeStyle,
                    reducedMotionPolicy = if (reduceMotion) {
                        // Reduced is forced when LocalGlassReduceMotion is set; otherwise the
                        // library follows the system setting.
                        GlassReducedMotionPolicy.Reduced
                    } else {
                        GlassReducedMotionPolicy.System
                    },
                ),
        )

        Box(
            Modifier.matchParentSize().border(
                Glass.rimWidth,
                Brush.linearGradient(
                    listOf(Color(0x55FFFFFF), Color(0x0DFFFFFF), Color(0x26FFFFFF)),
                ),
                shape,
            ),
        )
        // Content comes after the glass and rim layers, so it draws above both.
        content()
    }
}

/**
 * Fallback glass used without a haze source or below Android 13: samples the captured
 * wallpaper backdrop behind the pane and adds the lens effect, tint, rim and shadow.
 */
@Composable
private fun WallpaperGlassSurface(
    modifier: Modifier,
    shape: Shape,
    cornerRadius: Dp,
    tone: GlassTone,
    elevation: Dp,
    tintOverride: Color?,
    fallbackColor: Color?,
    content: @Composable BoxScope.() -> Unit,
) {
    // Only used for the glassRim color below.
    val c = LocalIFoldColors.current
    val backdrop = LocalBackdrop.current
    // Both values are state read inside drawBehind, so a new position or size triggers a redraw.
    // Until the first layout they are zero, and the backdrop crop draws nothing.
    var windowPos by remember { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val tint = tintOverride ?: glassTint(tone)
    // Clear uses a fixed white rim; every other tone takes the rim color from the theme.
    val rim = when (tone) {
        GlassTone.Clear -> Color(0x66FFFFFF)
        else -> c.glassRim
    }
    Box(
        modifier
            .onGloballyPositioned {
                // Window coordinates are what drawBackdropCrop maps into the backdrop bitmap.
                windowPos = it.positionInWindow()
                size = it.size
            }
            .shadow(elevation, shape, clip = false, ambientColor = Color(0x33000000), spotColor = Color(0x55000000))
            .clip(shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Backdrop sheet: blurred wallpaper crop or fallback color, with the lens effect on API 33+.
        Box(
            Modifier
                .matchParentSize()
                .lensEffect(cornerRadius, tint)
                .drawBehind {
                    // A non-null fallbackColor replaces the wallpaper crop entirely.
                    if (fallbackColor != null) drawRect(fallbackColor) else drawBackdropCrop(backdrop, windowPos, size)
                    // Below API 33 there is no lens shader, so the tint is drawn directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        drawRect(tint)
                    }
                },
        )

        // Glass edge and internal light response.
        Box(
            Modifier.matchParentSize()
                .border(
                    Glass.rimWidth,
                    Brush.linearGradient(
                        listOf(rim, rim.copy(alpha = rim.alpha * 0.35f), rim.copy(alpha = 0.08f)),
                    ),
                    shape,
                )
                .drawBehind {
                    // Adds a faint highlight near the top and slight darkening at the bottom over
                    // the backdrop sheet.
                    drawRect(
                        Brush.verticalGradient(
                            0.00f to Color(0x14FFFFFF),   // top highlight
                            0.18f to Color(0x00FFFFFF),
                            0.85f to Color(0x00000000),
                            1.00f to Color(0x0A000000),   // subtle lower-edge depth
                        ),
                    )
                },
        )
        content()
    }
}

/**
 * Crop the blurred backdrop at this glass surface's window position + size and draw
 * it stretched to fill.
 */
private fun DrawScope.drawBackdropCrop(backdrop: Backdrop, windowPos: Offset, size: IntSize) {
    val bmp = backdrop.blurred
    // When no blurred bitmap is available, a translucent dark fill stands in for the backdrop.
    if (bmp == null) {
        drawRect(Color(0x66202436)); return
    }
    // Skips drawing before layout has reported a size.
    if (size.width == 0 || size.height == 0) return
    // Passes the pane's window rectangle through backdrop.sourceRect and treats the result as
    // pixel coordinates in the bitmap.
    val srcRect = backdrop.sourceRect(Rect(windowPos, Size(size.width.toFloat(), size.height.toFloat())))
    // The clamps keep the crop inside the bitmap with at least one pixel per side. With a
    // 1080-wide bitmap, left 1000 and width 200 give sx 1000 and sw 80; a left of -50 becomes 0.
    val sx = srcRect.left.toInt().coerceIn(0, bmp.width - 1)
    val sy = srcRect.top.toInt().coerceIn(0, bmp.height - 1)
    val sw = (srcRect.right - srcRect.left).toInt().coerceIn(1, bmp.width - sx)
    val sh = (srcRect.bottom - srcRect.top).toInt().coerceIn(1, bmp.height - sy)
    // The cropped region is scaled to the pane's full size, so a clamped crop appears stretched.
    drawImage(
        image = bmp,
        srcOffset = IntOffset(sx, sy),
        srcSize = IntSize(sw, sh),
        dstOffset = IntOffset.Zero,
        dstSize = size,
    )
}

/**
 * Below API 33 the modifier is returned unchanged, and callers draw the tint themselves.
 */
fun Modifier.lensEffect(cornerRadius: Dp, tint: Color): Modifier {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return this
    return this.then(Modifier.lensModifier(cornerRadius, tint))
}

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private fun Modifier.lensModifier(cornerRadius: Dp, tint: Color): Modifier = this.graphicsLayer {
    val shader = LensShaderCache.get().shader
    shader.setFloatUniform("size", size.width, size.height)
    shader.setFloatUniform("radius", cornerRadius.toPx())
    // Bend and edge widths scale with screen density.
    shader.setFloatUniform("bendPx", density * Glass.refractPx / 2.75f)
    // At density 2.75 these equal Glass.refractPx and Glass.edgeBandPx; at density 3.5 they are
    // about 1.27 times larger.
    shader.setFloatUniform("edgePx", density * Glass.edgeBandPx / 2.75f)
    // Components are floats from 0 to 1, and alpha sets how strongly the shader mixes the tint
    // over the sampled content.
    shader.setFloatUniform("tint", tint.red, tint.green, tint.blue, tint.alpha)
    // "content" names the shader uniform that receives this layer's rendered pixels.
    renderEffect = RenderEffect.createRuntimeShaderEffect(shader, "content").asComposeRenderEffect()
}
