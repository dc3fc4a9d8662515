/*
 * Compose building blocks for grouped settings screens. Group stacks the caller's rows inside one
 * rounded card that can have an uppercase header and a footer. Row draws one settings line with an
 * optional tinted icon tile, a title, an optional value and either a trailing slot or a chevron,
 * then a separator. ToggleRow builds on Row by showing an IosSwitch and making the whole row
 * toggleable. SegmentedRow pads SegmentedControl. Colors come from LocalIFoldColors, and the
 * switch reads LocalGlassReduceMotion to pick its animation.
 */
package com.talritix.launcher.settings

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.components.LocalGlassReduceMotion
import com.talritix.launcher.design.components.SegmentedControl
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape

/** === Shared iOS settings atoms ============================================
 *  Grouped inset sections, rows, switches. */

@Composable
internal fun Group(
    header: String? = null,
    footer: String? = null,
    content: @Composable () -> Unit,
) {
    val c = LocalIFoldColors.current
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The header is shifted 16dp so it lines up with the row titles inside the card.
        if (header != null) Text(header.uppercase(), Modifier.padding(start = 16.dp, bottom = 6.dp), c.labelSecondary, fontSize = 13.sp)
        // Clipping comes before the background so the fill follows the squircle corners; each
        // row's bottom separator splits the stacked content.
        Column(
            Modifier.fillMaxWidth()
                .clip(SquircleShape(Radii.settingsGroup))
                .background(c.groupedCell),
        ) {
            content()
        }
        if (footer != null) Text(footer, Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp), c.labelSecondary, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

@Composable
internal fun Row(
    title: String,
    icon: ImageVector? = null,
    iconColor: Color = IosColors.Gray,
    value: String? = null,
    chevron: Boolean = true,
    destructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalIFoldColors.current
    Column {
        // The first positional argument is a Modifier, not a String, so this call resolves to the
        // Compose layout Row rather than this function.
        Row(
            modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
                .padding(start = 16.dp, end = 12.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp start padding plus the 29dp tile plus the 14dp spacer come to 59dp, which
            // is the separator inset used below when an icon is present.
            if (icon != null) {
                Box(
                    Modifier.size(29.dp).clip(SquircleShape(7.dp)).background(iconColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
                }
                Spacer(Modifier.width(14.dp))
            }
            // Weight 1f gives the title all leftover width, which pushes the value and trailing
            // content to the end.
            Text(title, Modifier.weight(1f), if (destructive) IosColors.Red else c.label, fontSize = 17.sp)
            if (value != null) {
                Text(value, Modifier.widthIn(max = 160.dp), c.labelSecondary, fontSize = 15.sp)
                Spacer(Modifier.width(6.dp))
            }
            when {
                // A trailing slot takes precedence over the chevron. The chevron also needs
                // onClick, so chevron = true with no onClick draws nothing.
                trailing != null -> trailing()
                chevron -> if (onClick != null) Icon(IosSymbols.chevronRight, null, tint = c.labelSecondary.copy(alpha = 0.6f))
            }
        }
        // hairline inset under the row
        Box(Modifier.fillMaxWidth().padding(start = if (icon != null) 59.dp else 16.dp).height(0.5.dp).background(c.separator))
    }
}

@Composable
internal fun ToggleRow(
    title: String,
    checked: Boolean,
    icon: ImageVector? = null,
    iconColor: Color = IosColors.Gray,
    onChange: (Boolean) -> Unit,
) {
    // The switch gets no onChange and only draws state. The toggle is set on the row's modifier,
    // so tapping anywhere on the row flips it, and Row adds no clickable because onClick is null.
    Row(
        title = title, icon = icon, iconColor = iconColor, chevron = false,
        trailing = { IosSwitch(checked) },
        modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange),
    )
}

@Composable
internal fun IosSwitch(checked: Boolean, modifier: Modifier = Modifier, onChange: ((Boolean) -> Unit)? = null) {
    val reduced = LocalGlassReduceMotion.current
    // The thumb offset is 0dp off and 20dp on. It springs, or jumps at once when reduced motion is
    // set.
    val thumbX by animateDpAsState(
        if (checked) 20.dp else 0.dp,
        if (reduced) snap() else spring(stiffness = 900f),
        label = "switch",
    )
    // The 44dp-tall outer box gives a taller touch area than the 31dp track. It is only toggleable
    // when onChange is passed.
    Box(modifier.size(width = 51.dp, height = 44.dp).then(if (onChange != null) Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange) else Modifier), contentAlignment = Alignment.Center) {
        // The 2dp padding leaves an inner area of 47 by 27dp. The 27dp thumb therefore travels 47
        // − 27 = 20dp, matching the on offset.
        Box(
            Modifier.size(width = 51.dp, height = 31.dp)
                .clip(CircleShape)
                .background(if (checked) IosColors.Green else Color(0x3D787880))
                .padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier.offset(x = thumbX).size(27.dp).shadow(2.dp, CircleShape).clip(CircleShape).background(Color.White),
            )
        }
    }
}

@Composable
internal fun SegmentedRow(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The control gets 12dp of padding so it sits inset within its group card.
    SegmentedControl(options, selected, Modifier.padding(12.dp), onSelect = onSelect)
}
