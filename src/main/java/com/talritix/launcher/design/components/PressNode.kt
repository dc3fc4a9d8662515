/*
 * Keeps the set of active press, focus and hover interactions reported by the source while the
 * node is attached, and requests a redraw after each change. Drawing reads those sets. A press
 * gives a full-strength highlight, a hover alone gives a half-strength one, and focus adds a
 * rounded border kept inside the bounds. Detaching clears all the sets.
 */
package com.talritix.launcher.design.components

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Draw-only node that tracks the interactions of [source] and paints a
 * highlight overlay while pressed or hovered, plus a rounded border while
 * focused. It does not consume any input events.
 */
internal class PressNode(
    private val source: InteractionSource,
    private val highlight: Color,
    private val focus: Color,
) : Modifier.Node(), DrawModifierNode {

    /**
     * Sets are used instead of flags so that overlapping interactions, such as two fingers
     * pressing, stay active until each one's own Release or Cancel removes it.
     */
    private val presses = mutableSetOf<PressInteraction.Press>()
    private val focuses = mutableSetOf<FocusInteraction.Focus>()
    private val hovers = mutableSetOf<HoverInteraction.Enter>()

    override fun onAttach() {
        // The node's coroutineScope is cancelled on detach, so collection runs only while the node
        // is attached.
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press ->
                        presses.add(interaction)
                    is PressInteraction.Release ->
                        presses.remove(interaction.press)
                    is PressInteraction.Cancel ->
                        presses.remove(interaction.press)
                    is FocusInteraction.Focus -> focuses.add(interaction)
                    is FocusInteraction.Unfocus -> focuses.remove(interaction.focus)
                    is HoverInteraction.Enter -> hovers.add(interaction)
                    is HoverInteraction.Exit -> hovers.remove(interaction.enter)
                }
                // Draw reads plain sets rather than snapshot state, so without this call the
                // overlay would not update.
                invalidateDraw()
            }
        }
    }

    override fun onDetach() {
        // A Release sent while detached is never collected, so without clearing, the node would
        // stay highlighted after it is attached again.
        presses.clear()
        focuses.clear()
        hovers.clear()
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val isPressed = presses.isNotEmpty()
        val isHovered = hovers.isNotEmpty()
        if (isPressed || isHovered) {
            // Pressed and hovered together gives alpha 1. Hovered alone gives 0.5.
            drawRect(
                color = highlight,
                alpha = if (isPressed) 1f else 0.5f,
            )
        }
        if (focuses.isNotEmpty()) {
            // At density 2 the stroke is 4px. For 100x40 bounds the rectangle starts at (2,2) and
            // is 96x36, so the centred stroke spans 0 to 100 and 0 to 40.
            val strokePx = 2.dp.toPx()
            // Inset by half the stroke so the border stays inside the bounds.
            drawRoundRect(
                color = focus,
                topLeft = Offset(strokePx / 2f, strokePx / 2f),
                size = Size(
                    width = (size.width - strokePx).coerceAtLeast(0f),
                    height = (size.height - strokePx).coerceAtLeast(0f),
                ),
                cornerRadius = CornerRadius(10.dp.toPx()),
                style = Stroke(width = strokePx),
            )
        }
    }
}
