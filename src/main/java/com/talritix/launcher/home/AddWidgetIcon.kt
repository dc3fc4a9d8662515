/*
 * Supplies composable content that draws a white 22dp plus symbol, described as "Add widget",
 * centered inside its parent box.
 */
package com.talritix.launcher.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.talritix.launcher.design.theme.IosSymbols

/**
 * The BoxScope receiver is what makes Modifier.align available, so callers must invoke this inside
 * a Box.
 */
internal val addWidgetIcon: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = IosSymbols.add,
        contentDescription = "Add widget",
        modifier = Modifier.align(Alignment.Center).size(22.dp),
        tint = Color.White,
    )
}
