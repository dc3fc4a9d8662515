package com.talritix.launcher.design.components

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/** iOS-style press feedback, drawn by a [PressNode] with the given highlight and focus colours. */
internal data class IosPressIndication(val highlight: Color, val focus: Color) : IndicationNodeFactory {
    /**
     * Each call builds a fresh PressNode. Being a data class, factories with equal colours compare
     * equal.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        PressNode(interactionSource, highlight, focus)
}
